/*
 * Subclasses the support library's list preference without changing its behaviour. Each
 * constructor passes its arguments straight to the matching superclass constructor, so XML
 * inflation and styles work exactly as for the support class.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * String-valued list preference of the support library, shown with {@link ListPrefDialog}.
 */
public class ListPreference extends android.support.v7.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context) {
        super(context);
    }
}
