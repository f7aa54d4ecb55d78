/*
 * Applies the title and summary declared in XML to a wrapped preference, looking in the app
 * namespace before the android one.
 */
package com.evvivio.android.support.preference;

import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.Preference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

/**
 * Reads the title and summary of a preference from its XML attributes, in the app or the android
 * namespace.
 */
public class PreferenceAttributes {
    /**
     * The preference the texts go to; it is set once in the constructor.
     */
    private final Preference preference;

    public PreferenceAttributes(Preference preference) {
        this.preference = preference;
    }

    public void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = preference.getContext().obtainStyledAttributes(attrs, R.styleable.Preference, defStyleAttr, defStyleRes);
        CharSequence title = TypedArrayUtils.getText(a, R.styleable.Preference_title, R.styleable.Preference_android_title);
        CharSequence summary = TypedArrayUtils.getText(a, R.styleable.Preference_summary, R.styleable.Preference_android_summary);
        // Both texts are taken out before the array is recycled, since it can't be read
        // afterwards.
        a.recycle();
        // Attributes that are absent leave the current values alone.
        if (title != null) {
            preference.setTitle(title);
        }
        if (summary != null) {
            preference.setSummary(summary);
        }
    }
}
