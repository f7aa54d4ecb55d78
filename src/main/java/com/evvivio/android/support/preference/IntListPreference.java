/*
 * Keeps list values as strings for the dialog but stores them as ints. persistString parses the
 * string before writing an int, getPersistedString formats the stored int back, and
 * callChangeListener hands listeners an Integer.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List preference whose entry values are integers, stored as an int in the shared preferences.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    /**
     * @return the index of the entry whose value is the given number, or -1
     */
    public int findIndexOfIntValue(Integer value) {
        final CharSequence[] values = getEntryValues();
        if (value != null && values != null) {
            // Scanning from the end returns the last match when values repeat; with entry values
            // 0, 5, 10 and value 5 the result is 1. Matching compares text, so an entry written 05
            // never matches 5.
            for (int i = values.length - 1; i >= 0; i--) {
                if (Integer.toString(value).equals(values[i].toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public CharSequence[] getEntryNames() {
        return getEntries();
    }

    /**
     * The change listener gets the chosen value as an Integer, the type AppPreferences reads.
     */
    @Override
    public boolean callChangeListener(Object newValue) {
        // Integer.valueOf throws NumberFormatException for a string that isn't a whole number;
        // other objects pass through unchanged.
        return super.callChangeListener(newValue instanceof String ? Integer.valueOf((String) newValue) : newValue);
    }

    @Override
    protected boolean persistString(String value) {
        // A null value persists nothing and returns false; a non-numeric string makes parseInt
        // throw NumberFormatException.
        return value != null && persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Without a stored key the caller's default comes back, rather than the 0 passed to
        // getPersistedInt below.
        if (!shouldPersist() || getSharedPreferences() == null || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return Integer.toString(getPersistedInt(0));
    }
}
