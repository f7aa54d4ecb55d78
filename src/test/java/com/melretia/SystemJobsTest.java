/*
 * Drives the app's system-facing receivers and start-up work under Robolectric, then reads back
 * what they leave. Boot completion stores the boot time and a heartbeat re-arms the alarm of a
 * running countdown. A package replacement is logged only for this app, and the plugin receiver
 * keeps selected extras only for action 22. First run seeds sample sessions and default
 * operations, and a database upgrade reseeds only from versions 3 to 6. Results come back through
 * AppPreferences, the alarm and log shadows, SharedPreferences and SQLite; statics live on between
 * tests, so the @After step stops countdowns and most tests call AppRun.settle before reading.
 */
package com.melretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import com.evvivio.PluginBroadcastReceiver;
import com.evvivio.util.AppPreferences;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The system's boot, update and heartbeat broadcasts, the plugin broadcast, the sample data. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    /** Stops the countdowns a test left running, as the Stop button does, so the next test starts idle. */
    @After
    public void stopRunningCountdowns() {
        AppRun.stopRunningCountdowns();
    }


    /**
     * Tag whose ShadowLog entries loggedToCrashlytics scans; the update and plugin tests assert on
     * messages logged under it.
     */
    private static final String CRASHLYTICS_LOG = "Crashlytics(stand-in)";

    /** Starts a ten-minute countdown from the main screen, as its start button does. */
    private static void startCountdown() {
        // Opens the main activity and takes the session of the page it shows; that page must be a
        // SessionWheelFragment or the cast fails.
        SessionWrapper wheel = ((SessionWheelFragment) AppRun.page(AppRun.startMain().get())).getSession();
        // 10 * 60000 ms = 600000 ms, ten minutes.
        wheel.setInterval(10 * 60000L);
        long now = System.currentTimeMillis();
        wheel.setClickTs(now);
        // Posts session message 22 for the wheel with the same timestamp as the click, so the
        // message and the click agree on the start time.
        com.evvivio.util.SessionUtil.sendSessionMessageDelayed(22, 0, 0, null, now, wheel, 0, true);
        // Two seconds of simulated time let the posted message run, so the countdown has armed its
        // alarm before the caller checks for it.
        AppRun.pass(Duration.ofSeconds(2));
    }

    private static boolean loggedToCrashlytics(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CRASHLYTICS_LOG)) {
            // String.valueOf turns a null message into the text "null" instead of throwing, so
            // entries without a message or without a throwable message are skipped safely.
            if (String.valueOf(item.msg).contains(text) || (item.throwable != null && String.valueOf(item.throwable.getMessage()).contains(text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootStoresTheBootTimeAndTheHeartbeatRearmsTheAlarm() {
        // The running countdown is what gives the heartbeat an alarm to re-arm later in this test.
        startCountdown();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull("a running countdown has its alarm", alarms.peekNextScheduledAlarm());
        // A restart loses every alarm.
        while (alarms.getNextScheduledAlarm() != null) {
        }

        // Lower bound for the stored boot time, wall clock minus uptime taken before the
        // broadcast; the upper bound is the same difference taken afterwards. For example, a wall
        // clock of 1000000 ms and an uptime of 300000 ms give 700000 ms.
        long before = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver and any work it posted before the preference is read.
        AppRun.settle();
        long bootTs = AppPreferences.getLong(AppPreferences.LongPref.boot_ts, 0);
        assertTrue("boot time = wall clock - uptime", bootTs >= before && bootTs <= System.currentTimeMillis() - SystemClock.elapsedRealtime());

        // Explicit broadcast to HeartPacer; the alarm queue was drained above, so any alarm found
        // afterwards was armed by this delivery.
        app.sendBroadcast(new Intent(app, HeartPacer.class));
        AppRun.settle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("the heartbeat arms the countdown's alarm again", alarm);
        // The re-armed alarm's PendingIntent must carry the com.melretia.EVENT action.
        assertEquals("com.melretia.EVENT", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    /** Hands the intent to the receivers the manifest names for it, as the system does. */
    private static void deliverFromManifest(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Matching goes through the package manager's resolution of manifest intent filters, so
        // only receivers whose filters accept the action and data get the intent.
        java.util.List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Each receiver is built by reflection with its no-argument constructor and called
        // directly on the test thread; a receiver class without such a constructor makes this
        // throw.
        for (android.content.pm.ResolveInfo info : receivers) {
            ((android.content.BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // onReceive may post work, and settle runs it before the caller inspects the log.
        AppRun.settle();
    }

    @Test
    public void packageUpdateIsRecordedForThisAppOnly() throws Exception {
        // A package: URI naming some other app must produce no update log entry.
        deliverFromManifest(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertFalse(loggedToCrashlytics("start from update"));

        // The same action for com.melretia.presenter must be logged as a start from update.
        deliverFromManifest(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.melretia.presenter")));
        assertTrue(loggedToCrashlytics("service_lifecycle = start from update"));
    }

    @Test
    public void pluginBroadcastSavesTheExtrasOfAction22Only() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName plugin = new ComponentName(app, PluginBroadcastReceiver.class);
        // The receiver stores into the private preferences file named basic, which the test reads
        // directly.
        SharedPreferences basic = app.getSharedPreferences("basic", Context.MODE_PRIVATE);

        // Action 5 is only logged: the file must stay empty even though a uuid_basic extra is
        // sent.
        app.sendBroadcast(new Intent().setComponent(plugin).putExtra("action", 5).putExtra("uuid_basic", "ignored"));
        AppRun.settle();
        assertTrue(basic.getAll().isEmpty());
        assertTrue(loggedToCrashlytics("got action 5"));

        // Action 22 with one String, long, boolean and float extra; the int action extra is also
        // sent and is expected to be stored.
        app.sendBroadcast(new Intent().setComponent(plugin)
                .putExtra("action", 22)
                .putExtra("uuid_basic", "u-123")
                .putExtra("installed_at", 1234567L)
                .putExtra("already_installed", true)
                .putExtra("ratio", 0.5f));
        AppRun.settle();
        assertEquals("u-123", basic.getString("uuid_basic", null));
        assertEquals(1234567L, basic.getLong("installed_at", 0));
        assertTrue(basic.getBoolean("already_installed", false));
        assertEquals(22, basic.getInt("action", 0));
        // Only String, Long, Boolean and Integer extras are kept.
        assertFalse(basic.contains("ratio"));
    }

    /**
     * The table name is joined into the SQL, so callers pass literal names. count(*) always
     * returns exactly one row, so moveToFirst cannot miss.
     */
    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The stored session with this category. */
    private static PB.SessionPb sample(String category) {
        // Scans session keys 1 to 49 and returns the first with a matching category; keys without
        // a session give null and are skipped, and a sample stored past key 49 fails the test.
        for (long key = 1; key < 50; key++) {
            PB.SessionPb pb = SessionDatabase.getInstance().getSessionPb(key);
            if (pb != null && category.equals(pb.getCategory())) {
                return pb;
            }
        }
        throw new AssertionError("no sample " + category);
    }

    @Test
    public void firstRunSeedsTheSampleSessionsAndDefaultOperations() {
        // Lets the first-run seeding posted at start-up finish before the database is read.
        AppRun.settle();
        Context app = RuntimeEnvironment.getApplication();
        // Key 1 is expected to hold the presenter sample.
        PB.SessionPb presenter = SessionDatabase.getInstance().getSessionPb(1);
        assertEquals(app.getString(R.string.type_presenter), presenter.getCategory());
        assertEquals("st_interval", presenter.getSessionType());
        // 99 * 60000 = 5940000 ms, ninety-nine minutes.
        assertEquals(99 * 60000L, presenter.getDigitsMsdEd());
        // The presenter warns a minute before the end; the debate adds a warning a minute in and one
        // at the start, in yellow, blue and green.
        assertEquals(1, presenter.getMidEventCount());
        PB.SessionPb debate = sample(app.getString(R.string.type_debate));
        assertEquals(3, debate.getMidEventCount());
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            // A mid-event refers to an operation by id, and the colour comes from that operation's
            // event visuals, not from the event itself.
            colours[i] = OperationsHelper.getOperation(debate.getMidEvent(i).getOpId()).getProto().getEventVisuals().getEventColor();
        }
        assertArrayEquals(new int[]{app.getColor(R.color.yellow_end), app.getColor(R.color.blue_middle), app.getColor(R.color.green_start)}, colours);
        // Event 0 lies one minute before the anchor and event 1 one minute after; event 2's delta
        // is not checked.
        assertEquals(-60000L, debate.getMidEvent(0).getDeltaFromAnchor());
        assertEquals(60000L, debate.getMidEvent(1).getDeltaFromAnchor());

        // The default operations each stand under their own key.
        assertEquals(app.getString(R.string.alert_label), opLabel(AppPreferences.LongPref.def_alert_op));
        assertEquals("Error", opLabel(AppPreferences.LongPref.def_error_op));
        assertEquals(app.getString(R.string.screen_on), opLabel(AppPreferences.LongPref.def_start_op));
        // This default is identified by its session action OP_CONT rather than by a label.
        assertEquals("OP_CONT", OperationsHelper.getOperation(AppPreferences.getLong(AppPreferences.LongPref.def_continue_up, 0)).getProto().getSessionAction());
        assertTrue(AppPreferences.getLong(AppPreferences.LongPref.date_firstlaunch, 0) > 0);
    }

    private static String opLabel(AppPreferences.LongPref key) {
        // The operation id is read from the preference; a key that was never written yields id 0.
        return SessionDatabase.getInstance().getOperationPb(AppPreferences.getLong(key, 0)).getOpLabel();
    }

    @Test
    public void upgradeReseedsFromVersions3To6AndRefusesOthers() {
        AppRun.settle();
        // The application context the app keeps in a static field.
        Context app = CdApplication.appContext;
        // A second helper on the same database file; closing it later lets the next helper reopen
        // the file and run its version check.
        SessionDatabase current = new SessionDatabase(app);
        SQLiteDatabase db = current.getWritableDatabase();
        // Number of seeded sample rows, the count the upgrade from version 6 must restore.
        int samples = count(db, "pb");
        // A database from version 6 whose samples are gone gets them back.
        db.delete("pb", null, null);
        // Version 6 stored in the file makes the next open upgrade it to the current version 7.
        db.setVersion(6);
        current.close();
        db = new SessionDatabase(app).getWritableDatabase();
        assertEquals(7, db.getVersion());
        // The reseed restores exactly as many rows as the first run seeded.
        assertEquals(samples, count(db, "pb"));

        // Any other old version is left as it is, with a message.
        db.delete("pb", null, null);
        // Version 2 lies outside 3 to 6: the next open must not reseed, and it shows a toast
        // beginning "Terrible DB error!".
        db.setVersion(2);
        db.close();
        db = new SessionDatabase(app).getWritableDatabase();
        assertEquals(0, count(db, "pb"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Terrible DB error!"));
        db.close();
        new SessionDatabase(app).flush();
    }
}
