/*
 * Shows a seek bar from 0 to max, filled from the preference's current value on bind. On a
 * positive close it passes the chosen progress to the change listener before setValue stores it.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Dialog with a seek bar for a {@link SeekBarDialogPreference}; the value is kept only when the
 * dialog is closed with the positive button.
 */
public class SeekBarPrefDialog extends PreferenceDialogFragmentCompat {
    private SeekBar seekBar;

    public static SeekBarPrefDialog newInstance(String key) {
        final SeekBarPrefDialog fragment = new SeekBarPrefDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    private SeekBarDialogPreference getSeekBarPreference() {
        return (SeekBarDialogPreference) getPreference();
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // Kept in a field because onBindDialogView and onDialogClosed read it after this view is
        // built.
        seekBar = new SeekBar(context);
        final FrameLayout container = new FrameLayout(context);
        container.addView(seekBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The max is set before the progress because the seek bar clamps progress to its current
        // max. With max 200 and value 150, setting the progress first would clamp it to the
        // default max of 100.
        seekBar.setMax(getSeekBarPreference().getMax());
        seekBar.setProgress(getSeekBarPreference().getValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final int value = seekBar.getProgress();
            // The listener sees the raw progress as an Integer and can veto it; only an accepted
            // value reaches setValue.
            if (getSeekBarPreference().callChangeListener(value)) {
                getSeekBarPreference().setValue(value);
            }
        }
    }
}
