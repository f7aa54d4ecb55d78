/*
 * Builds the support library's single-choice list dialog for a preference key. The key goes under
 * ARG_KEY so the superclass can find the preference through its target fragment.
 */
package com.evvivio.android.support.preference;

import android.os.Bundle;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;

/**
 * Single-choice dialog of a {@link ListPreference}.
 */
public class ListPrefDialog extends ListPreferenceDialogFragmentCompat {

    public static ListPrefDialog newInstance(String key) {
        final ListPrefDialog fragment = new ListPrefDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }
}
