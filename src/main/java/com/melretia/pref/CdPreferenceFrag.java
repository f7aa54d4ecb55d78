/*
 * A preference screen that builds its settings list from four XML resources, binds chosen keys to
 * the AppPreferences store, and opens its own dialog fragments for the custom preference types. In
 * onCreatePreferences it replaces the superclass's private preference manager with a new one
 * through a reflected field, then loads and binds preferences against that manager and passes it
 * to AppPreferences. A ringtone-picker result (request code 12321) stores or clears the default
 * alarm. Another RESULT_OK result carrying a "theme" extra saves that theme on a background thread
 * and sends a session message. As a PageHost it reports its page id and filters the events routed
 * to it.
 */
package com.melretia.pref;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;

import com.evvivio.android.support.preference.EditTextPrefDialog;
import com.evvivio.android.support.preference.EditTextPreference;
import com.evvivio.android.support.preference.ListPrefDialog;
import com.evvivio.android.support.preference.ListPreference;
import com.evvivio.android.support.preference.MultiSelectListPrefDialog;
import com.evvivio.android.support.preference.MultiSelectListPreference;
import com.evvivio.android.support.preference.RingtonePrefDialog;
import com.evvivio.android.support.preference.RingtonePreference;
import com.evvivio.android.support.preference.SeekBarDialogPreference;
import com.evvivio.android.support.preference.SeekBarPrefDialog;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.SessionUtil;
import com.melretia.BackPage;
import com.melretia.DebugUtils;
import com.melretia.PageHost;
import com.melretia.model.EventNames;
import com.melretia.presenter.R;

import java.lang.reflect.Field;

public class CdPreferenceFrag extends PreferenceFragmentCompat implements PageHost {
    private static final String TAG = CdPreferenceFrag.class.getSimpleName();

    /**
     * Reflected handle on PreferenceFragmentCompat's private mPreferenceManager. It is null if the
     * lookup throws NoSuchFieldException, because the catch only prints the stack trace.
     */
    private static final Field preferenceManagerField;

    static {
        Field field = null;
        try {
            field = PreferenceFragmentCompat.class.getDeclaredField("mPreferenceManager");
            // The field is private to the superclass, so without setAccessible the later set()
            // call would throw IllegalAccessException.
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        preferenceManagerField = field;
    }

    /**
     * Tag used both to show dialogs and to look for one already showing, so
     * onDisplayPreferenceDialog can refuse to open a second one.
     */
    public final String dialogTag = "android.support.v7.preference.PreferenceFragment.DIALOG";
    /**
     * Attached to the host activity in onActivityCreated.
     */
    BackPage presenter = new BackPage();


    public CdPreferenceFrag() {
    }

    public static CdPreferenceFrag newInstance(String rootKey) {
        Bundle args = new Bundle();
        // The superclass reads this argument and passes it to onCreatePreferences as rootKey.
        args.putString(ARG_PREFERENCE_ROOT, rootKey);

        CdPreferenceFrag fragment = new CdPreferenceFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // The ringtone request is handled entirely here and returns before super, so the
        // superclass never sees it. resultCode is not checked; only a non-null data intent is
        // needed. A null picked URI removes the default_alarm key instead of storing a value.
        if (requestCode == 12321 && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null)
                AppPreferences.getInstance().putString(AppPreferences.StringPref.default_alarm, uri.toString());
            else
                AppPreferences.getInstance().removeKey(AppPreferences.StringPref.default_alarm.name());
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request that returns RESULT_OK is treated as a theme choice when its extras
        // carry a "theme" string; results without that extra change nothing.
        if (resultCode == Activity.RESULT_OK) {
            final String themeName = data.getExtras().getString("theme");
            if (themeName != null) {

                DebugUtils.assertWithMessage(themeName != null && !themeName.isEmpty(), "is it called in occasions other than theme? %s", new Object[]{data.getExtras()});
                // The preference write and session message 249 run on BackgroundHandler, not on
                // the thread delivering the result. The assertion inside flags saving a theme that
                // is already stored in default1.
                com.evvivio.util.BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugUtils.assertWithMessage(!themeName.equals(AppPreferences.getInstance().getString(AppPreferences.StringPref.default1)), "no need to save here %s", new Object[]{themeName});
                        AppPreferences.getInstance().putString(AppPreferences.StringPref.default1, themeName);
                        SessionUtil.sendSessionMessage(249, null, 0L);
                    }
                });
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getPageId() {
        // The page id is the resource id of the first XML loaded in onCreatePreferences.
        return R.xml.pref_alert;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void handleMessage2(int eventId, Message message) {
        // events this page ignores
        switch (eventId) {
            case 14:
            case 25:
            case 242:
            case 250:
            case 253:
            case 267:
                break;
            default:
                DebugUtils.logCrashFormat("todo: ⌘H%s: %s, %s", new Object[]{eventId, EventNames.eventName(eventId), message});
                break;
        }

    }

    @Override
    public void refreshPage() {

    }

    // Replaces the superclass's private preference manager via reflection
    @SuppressWarnings("ConstantConditions")
    private void setPreferenceManager(PreferenceManager manager) {
        try {
            // If the set fails, the stack trace is printed and the superclass keeps its previous
            // manager.
            preferenceManagerField.set(this, manager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Clears this fragment as the dialog listener on the superclass's original manager before
        // that manager is replaced, so the old manager no longer routes dialog requests here.
        getPreferenceManager().setOnDisplayPreferenceDialogListener(null);

        // getPreferenceContext runs while the original manager is still installed, so the new
        // manager is built on the original manager's context.
        final PreferenceManager preferenceManager = new PreferenceManager(getPreferenceContext());
        setPreferenceManager(preferenceManager);
        preferenceManager.setOnDisplayPreferenceDialogListener(this);
        AppPreferences appPrefs = AppPreferences.getInstance();
        // findPreference only sees preferences already added to the screen, so each bindPreference
        // call must come after the resource that declares its key.
        addPreferencesFromResource(R.xml.pref_alert);
        appPrefs.bindPreference(findPreference("vibration_type"));
        appPrefs.bindPreference(findPreference("default_alarm"));
        appPrefs.bindPreference(findPreference("loop_alarm"));
        appPrefs.bindPreference(findPreference("snooze_period"));
        this.addPreferencesFromResource(R.xml.pref_earlywarnings);
        appPrefs.bindPreference(findPreference("default_notification"));
        addPreferencesFromResource(R.xml.pref_look_and_feel);
        appPrefs.bindPreference(findPreference("default_notification"));
        addPreferencesFromResource(R.xml.pref_more);
        // Runs after all four resources are added, so AppPreferences receives the replacement
        // manager with the full screen.
        appPrefs.setPreferenceManager(this.getPreferenceManager());

        AppPreferences.bindPreferenceScreen(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super.onActivityCreated, when getActivity() returns the host activity.
        presenter.attach(getActivity(), savedInstanceState);
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Dispatch order: first the callback fragment, then the activity, and only if neither
        // handles it does this fragment open a dialog. The first step only applies when
        // getCallbackFragment's result, which is this fragment, implements
        // OnPreferenceDisplayDialogCallback.
        boolean handled = false;

        if (getCallbackFragment() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) {
            handled = ((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) getCallbackFragment()).onPreferenceDisplayDialog(this, preference);
        }

        if (!handled && getActivity() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) {
            handled = ((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) getActivity()).onPreferenceDisplayDialog(this, preference);
        }

        if (!handled) {
            // check if dialog is already showing
            DialogFragment f;
            // Returning here prevents a second dialog from opening when a fragment with dialogTag
            // is already in the fragment manager, for example after a quick double tap.
            if (getFragmentManager().findFragmentByTag(dialogTag) != null)
                return;
            // Each custom preference type maps to its own dialog class, created from the
            // preference key alone.
            if (preference instanceof EditTextPreference) {
                f = EditTextPrefDialog.newInstance(preference.getKey());
            } else if (preference instanceof ListPreference) {
                f = ListPrefDialog.newInstance(preference.getKey());
            } else if (preference instanceof MultiSelectListPreference) {
                f = MultiSelectListPrefDialog.newInstance(preference.getKey());
            } else if (preference instanceof SeekBarDialogPreference) {
                f = SeekBarPrefDialog.newInstance(preference.getKey());
            } else if (preference instanceof RingtonePreference) {
                f = RingtonePrefDialog.newInstance(preference.getKey());
            } else {
                // Any other preference type goes to the superclass. An IllegalArgumentException
                // from it is logged to Crashlytics together with the preference and then
                // swallowed, so no dialog appears.
                try {
                    super.onDisplayPreferenceDialog(preference);
                } catch (IllegalArgumentException e) {
                    CrashlyticsWrapper.logException(e, "preference=" + preference);
                    return;
                }
                return;
            }
            // Makes this fragment the dialog's target. The dialog is shown under dialogTag so the
            // duplicate check above can find it.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), dialogTag);
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this makes this fragment the first candidate in the dialog dispatch above.
        return this;
    }

    public String[] getRootKeys() {
        // Returns null rather than an empty array, so callers must handle null.
        return null;
    }

    private Context getPreferenceContext() {
        // Reads the context of whichever manager is installed at the moment of the call.
        return getPreferenceManager().getContext();
    }

}
