/*
 * Creates the support library's multi-choice dialog for the preference with the given key, passing
 * the key in the arguments under ARG_KEY, where the superclass looks for it.
 */
package com.evvivio.android.support.preference;

import android.os.Bundle;
import android.support.v7.preference.MultiSelectListPreferenceDialogFragmentCompat;

/**
 * Multi-choice dialog of a {@link MultiSelectListPreference}.
 */
public class MultiSelectListPrefDialog extends MultiSelectListPreferenceDialogFragmentCompat {

    public static MultiSelectListPrefDialog newInstance(String key) {
        final MultiSelectListPrefDialog fragment = new MultiSelectListPrefDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }
}
