/*
 * Edits a text preference in a dialog: the preference builds the EditText, and the dialog loads
 * the stored text into it on bind. The edited text is written back only on a positive close that
 * the change listener accepts.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Dialog that edits the text of an {@link EditTextPreference} in the EditText the preference
 * creates.
 */
public class EditTextPrefDialog extends PreferenceDialogFragmentCompat {
    private EditText editText;

    /**
     * The key is stored under the superclass's ARG_KEY, which the superclass reads to look up the
     * preference from the target fragment.
     */
    public static EditTextPrefDialog newInstance(String key) {
        final EditTextPrefDialog fragment = new EditTextPrefDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    private EditTextPreference getEditTextPreference() {
        return (EditTextPreference) getPreference();
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // editText is kept for onBindDialogView and onDialogClosed, so those can run only after
        // this method has built the view.
        editText = getEditTextPreference().createEditText(context);
        final FrameLayout container = new FrameLayout(context);
        container.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        editText.setText(getEditTextPreference().getText());
    }

    @Override
    protected boolean needInputMethod() {
        // Returning true asks the dialog to show the soft keyboard for the text field.
        return true;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final String value = editText.getText().toString();
            // A false return from the change listener vetoes the edit, leaving the stored text
            // unchanged.
            if (getEditTextPreference().callChangeListener(value)) {
                getEditTextPreference().setText(value);
            }
        }
    }
}
