/*
 * Acts as a launcher rather than a dialog. On first creation it asks the target fragment's
 * preference for a picker intent, starts it from that fragment, then dismisses itself at once.
 */
package com.evvivio.android.support.preference;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;

/**
 * Shows no dialog of its own: it starts the system ringtone picker for a
 * {@link RingtonePreference} from the target fragment, which gets the result with request code
 * 12321, and then removes itself.
 */
public class RingtonePrefDialog extends DialogFragment {
    private static final String ARG_KEY = "key";

    public static RingtonePrefDialog newInstance(String key) {
        final RingtonePrefDialog fragment = new RingtonePrefDialog();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With showsDialog off, no dialog window is ever created for this fragment.
        setShowsDialog(false);
        final Fragment target = getTargetFragment();
        // The picker starts only when there is no saved state, so a fragment recreated after a
        // configuration change does not open it again. The target must implement
        // DialogPreference.TargetFragment for the key lookup.
        if (savedInstanceState == null && target instanceof DialogPreference.TargetFragment) {
            final Preference preference = ((DialogPreference.TargetFragment) target).findPreference(getArguments().getString(ARG_KEY));
            if (preference instanceof RingtonePreference) {
                // Starting from the target makes the picker's result go to that fragment's
                // onActivityResult.
                target.startActivityForResult(((RingtonePreference) preference).createPickerIntent(), 12321);
            }
        }
        // Runs on every path, including when no picker was started, so the fragment never lingers.
        dismissAllowingStateLoss();
    }
}
