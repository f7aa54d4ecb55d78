/*
 * Sets up process-wide state when the app starts and holds the static instance and context that
 * other code reads. onCreate registers a local receiver for the UX action and reads stored
 * settings synchronously. It queues set-up work on the background handler: the database and time
 * library, the screen and battery receivers, a session reload and an alarm reschedule. A delayed
 * task reports sessions still active in the database and sends an update through TSBgService.
 * loadSettings copies preferences into static fields and checks the stored boot time against the
 * current clock.
 */
package com.melretia;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evvivio.common.CompatHelper;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.TimeFormatter;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.AppDefaults;
import com.melretia.model.SessionDatabase;
import com.melretia.model.ThemeLoader;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CdApplication extends Application {

    private static final String TAG = CdApplication.class.getSimpleName();
    private static CdApplication instance = null;
    public static Context appContext = null;
    private BroadcastReceiver uxReceiver = new UXReceiver();

    /**
     * Each construction overwrites the static instance, so getInstance returns null only before
     * the first one.
     */
    public CdApplication() {
        super();
        DebugUtils.suppressCrashes = false;
        instance = this;
    }

    public static CdApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is set first because the queued background task and the loadSettings call
        // below both read it.
        appContext = getApplicationContext();
        AppPreferences.getInstance().ensurePrefs();

        DebugUtils.assertCondition(getApplicationContext() != null);
        DebugUtils.assertCondition(appContext != null);

        CrashlyticsWrapper.initCrashlytics(this);
        IntentFilter filter = new IntentFilter("com.melretia.UX");
        android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(uxReceiver, filter);

        // These steps run in order: the database is initialized before clearOperations and the
        // reload use it, and alarms are rescheduled only after the cache is refilled.
        BackgroundHandler.post(new Runnable() {
            @Override public void run() {
                SessionDatabase.initialize();
                JodaTimeAndroid.init(appContext);

                registerScreenReceiver();
                CdBatteryBroadcastReceiver.registerBatteryReceiver(appContext);

                SessionDatabase.getInstance().clearOperations();
                // Sessions already cached here are only logged, and the reload still runs.
                if (SessionCache.hasActiveSessions()) {
                    SessionCache.dumpState("there are live sessions before starting??");
                }
                SessionCache.reloadFromDb(getApplicationContext());
                SessionCache.rescheduleAlarms(System.currentTimeMillis());
                SessionUtil.sendTimestampCall(getApplicationContext());
            }
        });
        // Stored settings are read into the app's state at each start, after the database set-up is
        // queued, since a clock change found here is logged to the database.
        loadSettings(appContext);

        // Runs 1500 ms after start; each session the database still lists as active is counted
        // into one long toast, so 2 gives "2 alarm missed or aborted".
        BackgroundHandler.postCheckedWithDelay(new Runnable() {
            @Override public void run() {
                android.support.v4.util.LongSparseArray failed = SessionDatabase.getInstance()
                        .getActiveSessions();
                if (failed.size() > 0) {
                    SessionUtil.getInstance().showMessage(null,  failed.size() +
                            " alarm missed or aborted", Toast.LENGTH_LONG);
                }
                TSBgService.sendUpdate(-1, false);
            }
        }, 1500, false);

        // pref keys rely on enum names, which must not be obfuscated
        DebugUtils.assertWithMessage("features_advertised".equals(
                AppPreferences.StringPref.features_advertised.name()),
                "Prefs.STRINGS was obfuscated");
        SvgCache.loadPaths(getApplicationContext(), "icons.svgz");
        // Verbose logging is turned on only when the model string is exactly Xoom.
        switch(Build.MODEL) {
            case "Xoom":
                DebugUtils.verbose = true;
                break;
            default:
                break;
        }
    }

    /**
     * Releases the alarm sound player and the UX receiver registered in onCreate.
     */
    @Override public void onTerminate() {
        AlarmSoundPlayer.getInstance().release();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(uxReceiver);
        super.onTerminate();
    }

    /**
     * Reads each stored preference into a static field, falling back to the field's current value
     * or a fixed default when the key is missing.
     */
    public static void loadSettings(final Context context) {
        DebugUtils.scale = context.getResources().getDisplayMetrics().density;
        // Line spacing scales with screen density, so density 2.0 gives 2.4.
        DebugUtils.lineSpacing = 1.2f * DebugUtils.scale;
        DebugUtils.initGlyphs();
        Log.d(TAG, "padding set to " + DebugUtils.lineSpacing);

        // The stored snooze period is an int, so the long default is narrowed for the lookup.
        AppDefaults.snoozePeriodMs = AppPreferences.getInt(AppPreferences.IntPref.snooze_period,
                (int) AppDefaults.snoozePeriodMs);
        SessionUtil.updateChargingState();
        String token = FirebaseInstanceId.getInstance().getToken();
        ThemeLoader.firstDayOfWeek = AppPreferences.getInt(AppPreferences.IntPref.first_dow_76,
                RecurrenceUtils.getFirstDayOfWeekIso());
        CrashlyticsWrapper.setUserIdentifier(token);
        DebugUtils.widgetUsed = AppPreferences.getBoolean(AppPreferences.BoolPref.widget_used, false);
        DebugUtils.widgetToastCount = AppPreferences.getLong(AppPreferences.LongPref.widget_toast_count, 0);
        DebugUtils.animateNotification = AppPreferences.getBoolean(AppPreferences.BoolPref.animate_notification, true);
        AppDefaults.screenTimeoutMode = AppPreferences.getInt(AppPreferences.IntPref.screen_timeout_mode,
                AppDefaults.screenTimeoutMode);
        DebugUtils.fullscreen = AppPreferences.getBoolean(AppPreferences.BoolPref.fullscreen_mode_enabled, false);
        DebugUtils.helpEnabled = AppPreferences.getBoolean(AppPreferences.BoolPref.help_enabled, false);
        TimingConfig.countedUses = AppPreferences.getLong(AppPreferences.LongPref.alerts_count, 0);
        // The help start counter is read only while help is enabled; otherwise the field keeps its
        // prior value.
        if (DebugUtils.helpEnabled) {
            DebugUtils.helpStartCounter = AppPreferences.getLong(AppPreferences.LongPref.help_start_counter, 0);
        }
        DebugUtils.ratingStatus = AppPreferences.getInt(AppPreferences.IntPref.rating_status, 0);
        DebugUtils.showColon = AppPreferences.getBoolean(AppPreferences.BoolPref.show_colon, DebugUtils.showColon);
        // While the wall clock is still before this stored timestamp, the soundDebugEnabled flag stays true.
        final long ts2 = AppPreferences.getLong(AppPreferences.LongPref.sound_debug, 1390397361000L);
        DebugUtils.soundDebugEnabled = System.currentTimeMillis() < ts2;
        // Both clocks are sampled once, so the boot-time check below compares one consistent pair.
        final long since_boot_ms = SystemClock.elapsedRealtime();
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final long bootTs = AppPreferences.getLong(AppPreferences.LongPref.boot_ts, 0);
        // With no stored boot time, it is derived as now minus time since boot and saved.
        if (bootTs == 0) {
            DebugUtils.bootTimeMs = now.getMillis() - since_boot_ms;
            AppPreferences.getInstance().putLong(AppPreferences.LongPref.boot_ts, DebugUtils.bootTimeMs);
        } else if (Math.abs((bootTs - now.getMillis()) + since_boot_ms) > 100) {
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = TimeFormatter.formatNow2(new DateTime(
                            bootTs + since_boot_ms, DateTimeZone.UTC), now);
                    SessionDatabase.getInstance().updateSessionFields("sys",
                            "boot_time_mismatch", 0, msg,
                            bootTs + since_boot_ms, now.getMillis(), null);
                    AppPreferences.getInstance().putLong(AppPreferences.LongPref.boot_ts, now.getMillis() - since_boot_ms);
                }
            });
            DebugUtils.bootTimeMs = bootTs;
        } else {
            DebugUtils.bootTimeMs = bootTs;
        }
        // The device time zone is saved only when none is stored, so later starts leave it
        // unchanged.
        if (AppPreferences.getString(AppPreferences.StringPref.default_tz) == null) {
            AppPreferences.getInstance().putString(AppPreferences.StringPref.default_tz, DateTimeZone.getDefault().getID());
        }

    }



    /**
     * The screen state is read before registering, because the receiver only reports later
     * changes; unlock events come through the same receiver.
     */
    void registerScreenReceiver() {
        DebugUtils.screenOn = CompatHelper.isScreenOn(this);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(new ReceiverScreenOnOff(), filter);
    }


}
