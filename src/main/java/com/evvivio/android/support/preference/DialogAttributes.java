/*
 * Copies the dialog texts declared in XML onto a wrapped preference, but only when that preference
 * is a DialogPreference; any other preference is left untouched. Each text is looked up first in
 * the app namespace, then in the android namespace.
 */
package com.evvivio.android.support.preference;

import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

/**
 * Reads the dialog title, message and button texts of a dialog preference from its XML
 * attributes. Without a dialog title, the preference title is used.
 */
public class DialogAttributes {
    /**
     * The preference whose dialog texts are set; it is fixed at construction.
     */
    private final Preference preference;

    public DialogAttributes(Preference preference) {
        this.preference = preference;
    }

    public void initAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        if (!(preference instanceof DialogPreference)) {
            return;
        }
        final DialogPreference dialogPreference = (DialogPreference) preference;
        TypedArray a = preference.getContext().obtainStyledAttributes(attrs, R.styleable.DialogPreference, defStyleAttr, defStyleRes);
        // TypedArrayUtils.getText returns the app-namespace value when present, else the android
        // one, else null.
        CharSequence dialogTitle = TypedArrayUtils.getText(a, R.styleable.DialogPreference_dialogTitle, R.styleable.DialogPreference_android_dialogTitle);
        CharSequence dialogMessage = TypedArrayUtils.getText(a, R.styleable.DialogPreference_dialogMessage, R.styleable.DialogPreference_android_dialogMessage);
        CharSequence positive = TypedArrayUtils.getText(a, R.styleable.DialogPreference_positiveButtonText, R.styleable.DialogPreference_android_positiveButtonText);
        CharSequence negative = TypedArrayUtils.getText(a, R.styleable.DialogPreference_negativeButtonText, R.styleable.DialogPreference_android_negativeButtonText);
        // All four values are read before the array is recycled, since a recycled TypedArray must
        // not be read again.
        a.recycle();
        // The fallback copies the title as it is right now, so a title set on the preference later
        // does not change the dialog title.
        dialogPreference.setDialogTitle(dialogTitle != null ? dialogTitle : preference.getTitle());
        // These null checks keep any message or button text the preference already had when the
        // attribute is absent.
        if (dialogMessage != null) {
            dialogPreference.setDialogMessage(dialogMessage);
        }
        if (positive != null) {
            dialogPreference.setPositiveButtonText(positive);
        }
        if (negative != null) {
            dialogPreference.setNegativeButtonText(negative);
        }
    }
}
