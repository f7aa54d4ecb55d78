/*
 * Declares a view-backed row that can update, refresh and take an alarm time.
 */
package com.melretia.ui;

import android.view.View;

import org.joda.time.DateTime;

public interface AlarmRow {
    void update(boolean immediate, boolean forceUpdate);
	void refresh();
	View getView();
	void setAlarmTime(DateTime withZone);
}
