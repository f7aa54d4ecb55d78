/*
 * Keeps an int clamped to the range 0 to max, in memory and in storage; max comes from XML once.
 * Every change, including the initial value, goes through setValue, so the clamp, persistence and
 * change notice always happen together.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Integer preference from 0 to android:max (100 by default), edited in a dialog with a seek bar,
 * see {@link SeekBarPrefDialog}.
 */
public class SeekBarDialogPreference extends DialogPreference {
    private int value;
    private int max;

    public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max}, defStyleAttr, defStyleRes);
        max = a.getInt(0, 100);
        a.recycle();
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.preference.R.attr.dialogPreferenceStyle, 0);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Clamps before storing: with max 100, 150 becomes 100 and -5 becomes 0.
        this.value = Math.max(0, Math.min(value, max));
        persistInt(this.value);
        notifyChanged();
    }

    public int getMax() {
        return max;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Loads the stored int, or the XML default (0 when there is none), then clamps it through
        // setValue.
        setValue(getPersistedInt(defaultValue == null ? 0 : (Integer) defaultValue));
    }
}
