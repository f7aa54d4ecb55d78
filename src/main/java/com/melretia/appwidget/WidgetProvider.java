/*
 * Lets callers fetch the WidgetState a component holds, as WidgetConfigFragment does.
 */
package com.melretia.appwidget;

import com.melretia.model.WidgetState;

public interface WidgetProvider {
    public WidgetState getWidget();
}
