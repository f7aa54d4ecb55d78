/*
 * Extends the support library's seek bar preference with setSummaryText, which sets the summary
 * from a plain string. The caller decides what text to show for a value, and the constructors just
 * pass through.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Seek bar preference of the support library whose summary shows a text for the value.
 */
public class SeekBarPreference extends android.support.v7.preference.SeekBarPreference {

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context) {
        super(context);
    }

    public void setSummaryText(String text) {
        setSummary(text);
    }
}
