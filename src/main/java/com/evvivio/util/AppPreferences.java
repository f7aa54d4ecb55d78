/*
 * Wraps the app's default SharedPreferences in one shared instance and reads or writes values
 * under typed enum keys, where each stored key is the enum constant's name. The static getters
 * fetch the preferences lazily. The put methods use the prefs field directly, so getPrefs,
 * ensurePrefs or bindPreference must have run before them. Once setPreferenceManager supplies a
 * PreferenceManager, the shared change listener is attached to each enum-keyed preference on the
 * settings screen. That listener rewrites the preference's summary according to its widget type,
 * then routes the value by key type into AppDefaults, DebugUtils or the string handler.
 * bindPreferenceScreen reads prefMgr, so it needs setPreferenceManager called first.
 */
package com.evvivio.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.evvivio.android.support.preference.CheckBoxPreference;
import com.evvivio.android.support.preference.IntListPreference;
import com.evvivio.android.support.preference.MultiSelectListPreference;
import com.evvivio.android.support.preference.PrefSetHelper;
import com.evvivio.android.support.preference.PreferenceCategory;
import com.evvivio.android.support.preference.RingtonePreference;
import com.evvivio.android.support.preference.SeekBarPreference;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.TimingConfig;
import com.melretia.model.AppDefaults;
import com.melretia.model.ThemeLoader;
import com.melretia.presenter.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton access to the app's default shared preferences.
 */
public class AppPreferences {
    public static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * Created eagerly when the class loads; the static helpers all go through this one object.
     */
    private static final AppPreferences INSTANCE = new AppPreferences();
    /**
     * Stays null until getPrefs, ensurePrefs or bindPreference assigns it.
     */
    SharedPreferences prefs = null;
    /**
     * Assigned only by setPreferenceManager; bindPreferenceScreen, onDefaultPrefChanged and
     * bindPreferenceByKey dereference it.
     */
    private PreferenceManager prefMgr;

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    public static boolean getBoolean(BoolPref pref, boolean defaultValue) {
        return INSTANCE.getPrefs().getBoolean(pref.name(), defaultValue);
    }

    /**
     * Each known key has its own default: reset 2, restart 1, pause 2. The case strings must match
     * the stored key exactly. An unknown key is logged and gives -1 without reading the
     * preferences.
     */
    public static int getButtonValue(String pref) {
        final AppPreferences ins = AppPreferences.getInstance();
        final SharedPreferences sharedPrefs = ins.getPrefs();
        switch (pref) {
            case "button_reset":
                return sharedPrefs.getInt(pref, 2);
            case "button_restart":
                return sharedPrefs.getInt(pref, 1);
            case "button_pause_countown":
                return sharedPrefs.getInt(pref, 2);
            default:
                DebugUtils.logCrashFormat("missing support for pref (%s)", pref);
                return -1;
        }
    }

    public static int getInt(IntPref pref, int defaultValue) {
        return INSTANCE.getPrefs().getInt(pref.name(), defaultValue);
    }

    public static long getLong(LongPref pref, long defaultValue) {
        return INSTANCE.getPrefs().getLong(pref.name(), defaultValue);
    }

    /**
     * The fallback is the constant's own defaultValue, so most keys yield null when unset.
     */
    public static String getString(StringPref pref) {
        return INSTANCE.getPrefs().getString(pref.name(), pref.defaultValue);
    }

    /**
     * A case-sensitive linear scan over the BoolPref names; a null or unknown key gives false.
     */
    public static boolean isBoolKey(String key) {
        boolean found = false;
        for (BoolPref value : BoolPref.values()) {
            if (value.name().equals(key)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Same scan over the IntPref names; the change listener uses it to route a key after the
     * boolean check fails.
     */
    public static boolean isIntKey(String key) {
        boolean found = false;
        for (IntPref intPref : IntPref.values()) {
            if (intPref.name().equals(key)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * update global state from shared prefs
     */
    private static void applyIntSetting(String key, int value) {
        // valueOf throws for names outside IntPref; the listener only calls this after isIntKey
        // has matched.
        switch (IntPref.valueOf(key)) {
            case snooze_period:
                AppDefaults.snoozePeriodMs = value;
                break;
            case vibration_type:
                // The vibration type is stored in AppDefaults.defaultSize, which bindPreference
                // also uses as the fallback for IntListPreference values.
                AppDefaults.defaultSize = value;
                break;
            case screen_timeout_mode:
                AppDefaults.screenTimeoutMode = value;
                Log.v(TAG, "FLAG_KEEP_SCREEN_ON: sScreenTimout=" + AppDefaults.screenTimeoutMode);
                SessionUtil.sendSessionMessage(240, null, 0L);
                break;
            default:
                // Reached by IntPref keys without a case, such as sound_impl; they are only
                // logged.
                DebugUtils.logCrashFormat("missing %s", IntPref.valueOf(key));
        }
    }

    /**
     * Each lookup may return null when the current screen lacks that entry, so each click listener
     * is attached only when the preference exists.
     */
    public static void bindPreferenceScreen(final Activity activity) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        final PreferenceManager prefMgr = appPreferences.prefMgr;

        Preference pref = prefMgr.findPreference("report_problem");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SessionUtil.getInstance().sendFeedbackEmail(activity);
                    return true;
                }
            });
        }

        pref = prefMgr.findPreference("exit_app");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The cache is cleared before the result code is set and the activity
                    // finishes.
                    SessionCache.clearCache();
                    activity.setResult(645130);
                    activity.finish();
                    return true;
                }
            });
        }

        pref = prefMgr.findPreference("select_theme");
        ThemeLoader.bindPreference(activity, pref);

        // The "goto_play" entry is removed from the beta category only while countedUses is
        // below 5.
        if (TimingConfig.countedUses < 5) {
            // The preference is removed only when both it and the beta category are present on the
            // screen.
            pref = prefMgr.findPreference("goto_play");
            PreferenceCategory pc = (PreferenceCategory) prefMgr.findPreference("pref_beta");
            if (pc != null && pref != null) {
                pc.removePreference(pref);
            }
        }

        pref = prefMgr.findPreference("share_app");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SessionUtil.getInstance().shareApp(activity);
                    return true;
                }
            });
        }
    }

    /** Gets a reference to Android's default shared preferences.
     */
    private SharedPreferences getPrefs() {
        // Resolved from the application context, so CdApplication.appContext must be set before
        // the first read.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(CdApplication.appContext);
        }
        return prefs;
    }

    /**
     * Applies a changed string preference.
     */
    protected void onDefaultPrefChanged(String key, final Object value) {
        // StringPref.valueOf throws for keys outside the enum, such as LongPref keys bound by
        // bindAllPreferences; the catch below logs them instead of crashing the listener.
        try {
            switch (StringPref.valueOf(key)) {
                case usedefaultsound:
                    // When usedefaultsound changes, the default_alarm preference gets the same
                    // change listener, so its summary follows later edits.
                    Preference usedefaultPref = prefMgr.findPreference(StringPref.default_alarm.name());
                    if (usedefaultPref != null) {
                        usedefaultPref.setOnPreferenceChangeListener(changeListener);
                    }
                    break;
                // These string keys need no global update; their summary was already set by the
                // listener.
                case useremail:
                    break;
                case default_alarm:
                case default_notification:
                    break;
                default:
                    DebugUtils.logCrashFormat("missing %s", StringPref.valueOf(key));
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "prefs err", e);
        }
    }

    /**
     * @see BoolPref
     */
    private void applyBooleanSetting(String key, boolean value) {
        // As with the string handler, valueOf throws for unknown names, and the catch logs the
        // error.
        try {
            switch (BoolPref.valueOf(key)) {
                case help_enabled:
                    DebugUtils.helpEnabled = value;
                    // setHelpEnabled assigns DebugUtils.helpEnabled again and also updates the
                    // help counter and flags.
                    setHelpEnabled(DebugUtils.helpEnabled);
                    break;
                case loop_alarm:
                    AppDefaults.loopAlarm = value;
                    break;
                case replay_session:
                    AppDefaults.replaySession = value;
                    break;
                case fullscreen_mode_enabled:
                    DebugUtils.fullscreen = value;
                    break;
                case animate_notification:
                    DebugUtils.animateNotification = value;
                    break;
                case volume_snoozes:
                    AppDefaults.volumeSnoozes = value;
                    break;
                default:
                    // BoolPref keys without a case, such as show_colon, are only logged.
                    DebugUtils.logCrashFormat("missing %s: %s", key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "bool prefs err", e);
        }
    }

    /**
     * bind for given preference
     *
     * @see #bindAllPreferences(Preference.OnPreferenceChangeListener)
     */
    public void bindPreference(Preference preference) {

        // A null preference is logged and ignored rather than failing.
        if (preference == null) {
            DebugUtils.logCrashFormat("null pref here");
            return;
        }
        // The listener is attached before the initial call below, so later edits follow the same
        // summary-and-apply path.
        preference.setOnPreferenceChangeListener(changeListener);

        String key = preference.getKey();
        prefs = getPrefs();

        //for *Multi*, keep using default key/value storage
        if (preference instanceof MultiSelectListPreference) {
            Set<String> defValue = new HashSet<>();

            // Read through PrefSetHelper; an unset key gives the empty set, which the listener
            // shows as an empty summary.
            Set<String> savedValues = PrefSetHelper
                    .getStringSet(prefs, key, defValue);
            // Calling the listener directly with the stored value refreshes the summary and
            // applies the value to global state right away.
            changeListener.onPreferenceChange(preference, savedValues);
        } else if (preference instanceof SeekBarPreference) {
            // The seek bar's current value is taken from the widget rather than from the
            // preferences.
            int aValueInt = ((SeekBarPreference) preference).getValue();
            changeListener.onPreferenceChange(preference, aValueInt);//force update preference summary
        } else if (preference instanceof CheckBoxPreference) {
            boolean aBool = prefs.getBoolean(key, false/*defaultValue*/);
            changeListener.onPreferenceChange(preference, aBool);//force update preference summary
        } else if (preference instanceof IntListPreference) {
            // An unset int list value falls back to AppDefaults.defaultSize.
            int aIntValue = prefs.getInt(key, AppDefaults.defaultSize);
            changeListener.onPreferenceChange(preference, aIntValue);//force update preference summary
        } else {
            Log.i(TAG, "setupSummary: " + key);
            // Any other preference type is read as a string, with an empty string when unset.
            String aValue = prefs.getString(key, "");
            changeListener.onPreferenceChange(preference, aValue);//force update preference summary
        }
    }

    /**
     * preference change listener, update for both <b>summary</b> value and <b>other</b>
     */
    private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            // The value is cast to int, so a seek bar must pass an Integer: for example, 75 shows
            // as "75%".
            if (preference instanceof SeekBarPreference) {
                ((SeekBarPreference) preference).setSummaryText((int) value + "%");
            } else if (preference instanceof android.support.v7.preference.ListPreference) {
                android.support.v7.preference.ListPreference listPref = (android.support.v7.preference.ListPreference) preference;
                // Set the summary to reflect the new value.
                int prefIndex = listPref.findIndexOfValue(stringValue);//of 'current value'
                preference.setSummary(prefIndex >= 0
                        ? listPref.getEntries()[prefIndex]
                        : null);
            } else if (preference instanceof com.evvivio.android.support.preference.IntListPreference) {
                IntListPreference listPref = (IntListPreference) preference;
                // Set the summary to reflect the new value.
                int prefIndex = listPref.findIndexOfIntValue(Integer.valueOf(stringValue));//of 'current value'
                preference.setSummary(prefIndex >= 0
                        ? listPref.getEntryNames()[prefIndex]
                        : ResStrings.getString(R.string.disabled));
            } else if (preference instanceof com.evvivio.android.support.preference.MultiSelectListPreference) {
                // Strips the set's surrounding brackets: "[a, b]" has length 6, so substring(1, 5)
                // gives "a, b", and "[]" gives "".
                preference.setSummary(
                        stringValue.trim()
                                .substring(1, stringValue.length() - 1));
            } else if (preference instanceof com.evvivio.android.support.preference.CheckBoxPreference) {
                final String yesNo;
                // Only the exact text "true" shows as Yes; any other value shows No.
                if ("true".equals(stringValue)) {
                    yesNo = "Yes";
                } else {
                    yesNo = "No";
                }
                preference.setSummary(yesNo);
            } else if (preference instanceof com.evvivio.android.support.preference.RingtonePreference) {
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.silent_mode);
                } else {
                    Ringtone ringtone;
                    // The stored string is parsed as a ringtone URI so its display title can be
                    // looked up.
                    ringtone = RingtoneManager.getRingtone(
                            preference.getContext(),
                            Uri.parse((String)stringValue));

                    if (ringtone == null) {
                        // Fall back to the raw value if there was a lookup error
                        preference.setSummary(stringValue);
                    } else {
                        // Set the summary to reflect the new ringtone display name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else {
                // For all other preferences,
                // set the summary to the value's simple string representation.
                preference.setSummary(stringValue);
            }

            // apply the new value to the global state, by key type
            String prefKey = preference.getKey();
            // Boolean keys are checked first, then int keys, and everything else goes to the
            // string handler. Because screen_timeout_mode is both an IntPref and a StringPref, it
            // takes the int branch, so its value must be an Integer.
            if (isBoolKey(prefKey)) {
                AppPreferences.this.applyBooleanSetting(prefKey, (Boolean) value);
            } else if (isIntKey(prefKey)) {
                applyIntSetting(prefKey, (Integer) value);
            } else {//string
                // The string handler receives the text form; LongPref keys also end up here and
                // are caught there as unknown names.
                AppPreferences.this.onDefaultPrefChanged(prefKey, stringValue);
            }
            // Returning true lets the preference persist the new value.
            return true;
        }

    };

    /**
     * Returns the stored default_alarm URI text, or the system default alarm URI when none is
     * stored.
     */
    public String getDefaultAlarmUri() {
        String defaultAlarmStr = getPrefs().getString(StringPref.default_alarm.name(), null);
        if (defaultAlarmStr == null) {
            defaultAlarmStr = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
        }
        return defaultAlarmStr;
    }

    /**
     * Same lookup as the alarm, using the default notification key and the system notification
     * URI.
     */
    public String getDefaultNotificationUri() {
        String defaultDefUri = getPrefs().getString(StringPref.default_notification.name(), null);
        if (defaultDefUri == null) {
            defaultDefUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        }
        return defaultDefUri;
    }

    /**
     * Gives callers a way to load prefs without reading a value, so that the put methods have a
     * non-null field.
     */
    public void ensurePrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(CdApplication.appContext);
        }
    }

    public void setPreferenceManager(PreferenceManager preferenceManager) {
        Log.v(TAG, "setPreferenceManager>");
        // The manager must be stored before binding, because bindAllPreferences does nothing while
        // prefMgr is null.
        this.prefMgr = preferenceManager;
        bindAllPreferences(changeListener);
        Log.v(TAG, "<setPreferenceManager");
    }

    /**
     * binds the listener to every string, boolean and long preference key found in the manager
     * @param bindListener
     */
    public void bindAllPreferences(Preference.OnPreferenceChangeListener bindListener) {
        // IntPref keys are not bound here, and keys with no matching preference on the screen are
        // skipped.
        if (prefMgr != null) {
            for (StringPref pref : StringPref.values()) {
                bindPreferenceByKey(pref.name(), bindListener);
            }

            for (BoolPref pref : BoolPref.values()) {
                bindPreferenceByKey(pref.name(), bindListener);
            }

            for (LongPref pref : LongPref.values()) {
                bindPreferenceByKey(pref.name(), bindListener);
            }
        }
    }

    /**
     * Unlike bindPreference, this only attaches the listener and does not refresh the summary
     * right away.
     */
    private void bindPreferenceByKey(String key, Preference.OnPreferenceChangeListener bindListener) {
        Preference selTheme;
        selTheme = prefMgr.findPreference(key);
        if (selTheme != null) {
            selTheme.setOnPreferenceChangeListener(bindListener);
        }
    }

    /**
     * stores or clears the help start time, resets the help flags when enabled
     * and notifies the session of the change
     */
    private void setHelpEnabled(boolean checked) {
        // Enabling records the current use count (for example, 12 uses stores 12), and disabling
        // stores 0, both in the preferences and in DebugUtils.
        putLong(LongPref.help_start_counter, checked ? TimingConfig.countedUses: 0);
        DebugUtils.helpStartCounter = checked ? TimingConfig.countedUses : 0;
        DebugUtils.helpEnabled = checked;

        if (checked) {
            // Enabling help replaces the flags with a fresh array of eight false values.
            DebugUtils.flags = new boolean[8];
        }

        // Session message 246 carries the new enabled state.
        SessionUtil.sendSessionMessage(246, checked, 0L);
    }

    public void putString(StringPref key, String value) {
        // commit writes synchronously; each put builds and commits its own editor.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key.name(), value);
        editor.commit();
    }

    public void putInt(IntPref key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key.name(), value);
        editor.commit();
    }

    public void putLong(LongPref key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key.name(), value);
        editor.commit();
    }

    /**
     * Takes a raw key string, so it can remove entries outside the enums, such as the button keys.
     */
    public void removeKey(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    @Deprecated
    public String getDefaultTheme() {
        // Reads the default1 key, which falls back to "theme_base".
        return getString(StringPref.default1);
    }

    /**string keys */
    public enum StringPref {
        KEY_ALARM_SNOOZE("10"),
        KEY_AUTO_SILENCE("10"),
        KEY_VOLUME_BEHAVIOR("0"),
        alert_text(null),
        default_alarm(null),
        default_notification(null),
        default1("theme_base"),//current theme
        default_tz(null),
        hist_tip(null),
        history(null),
        screen_timeout_mode(null),
        total_time_string(null),
        update_rate(null),
        usedefaultsound(null),
        useremail(null),
        /**
         * The only key with an empty default; keys with a null default make getString return null
         * when unset.
         */
        features_advertised("");

        private final String defaultValue;

        StringPref(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    /** integer keys */
    public enum IntPref {
        /**
         * Values are read and written as ints; only snooze_period, vibration_type and
         * screen_timeout_mode update global state when changed.
         */
        sound_impl,
        rating_status,
        rating_ask_count,
        first_dow_17,
        first_dow_76,

        vibration_type,
        snooze_period,
        screen_timeout_mode,
        roll_speed
    }

    /** long keys*/
    public enum LongPref {
        /**
         * Written by setHelpEnabled with the use count at the time help was enabled, or 0.
         */
        help_start_counter,//elapsed value
        alerts_count,
        date_firstlaunch,
        widget_toast_count,
        last_alarm_ts,
        sound_debug,

        def_alert_op,
        def_early_warn_op,
        def_error_op,
        def_start_op,
        def_continue_up,

        boot_ts,
        default_tzoff
    }

    /** true/false keys*/
    public enum BoolPref {
        /**
         * Only help_enabled, loop_alarm, replay_session, fullscreen_mode_enabled,
         * animate_notification and volume_snoozes have handlers in applyBooleanSetting.
         */
        show_colon,
        display_overlay,
        help_enabled,
        widget_used,
        volume_snoozes,
        widget_reported,
        fullscreen_mode_enabled,
        replay_session,

        are_scheds_winter,
        show_days,
        animate_notification,
        loop_alarm,
        show_tz_chznge_toast;
    }

}
