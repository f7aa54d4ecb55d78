/*
 * Subclasses the support library's preference category without adding behaviour. Every constructor
 * hands its arguments to the matching superclass constructor, so XML inflation and styling work as
 * for the support class.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Preference category of the support library.
 */
public class PreferenceCategory extends android.support.v7.preference.PreferenceCategory {

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context) {
        super(context);
    }
}
