/*
 * Robolectric tests of a cold start. Each test begins with static state reset by
 * AppRun.newProcess, which works only because the application is created lazily, after @Before has
 * run. The tests check the first page and its screenshot, that a running countdown comes back
 * after a restart with its alarm armed again, that an alarm missed meanwhile is reported by a
 * toast, and that a wall clock set back between two starts is logged and boot_ts shifted.
 * Background threads are switched back on after every test.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.evvivio.util.AppPreferences;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;
import com.melretia.ui.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start: the launcher hands on to the main screen, which opens on the wheel
 * (target/screens/first-screen.png); a later start reloads what the last one left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = MainScreen.PHONE, instrumentedPackages = {"com.melretia", "com.evvivio", "org.joda.time"})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Before
    public void newProcess() {
        // Runs before the application exists; LazyApplication ON delays its creation until first
        // use.
        AppRun.newProcess();
    }

    @After
    public void backgroundThreadsRunAgain() {
        MainScreen.backgroundThreads(false);
    }

    /** The first screen shows the wheel at 00:00 with its hint and the bars' buttons, not a black window. */
    @Test
    public void launcherOpensTheWheelPage() throws Exception {
        MainScreen screen = MainScreen.open();
        Fragment page = screen.activity.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        assertEquals(SessionWheelFragment.class, page.getClass());
        WheelView wheel = (WheelView) page.getView().findViewById(R.id.wheel);
        // A time of 0 on a fresh wheel is the 00:00 the test name expects.
        assertEquals(0, wheel.getTimeFromWheel());
        TextView hint = (TextView) page.getView().findViewById(R.id.session_time_point);
        assertEquals(screen.activity.getString(R.string.inst_touch_and_scroll), hint.getText().toString());
        assertNotNull("the main button", screen.button("active"));
        assertNotNull("the repetition button", screen.button("no_repeat"));

        // The saved screenshot is read back and decoded, so the check covers what was actually
        // drawn, not just the view tree.
        File png = Screens.save(screen.activity, "first-screen");
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A band of 200 full-width rows around the middle of the shot, where the wheel is drawn.
        int[] wheelBand = new int[shot.getWidth() * 200];
        // Offset 0 and a stride of the shot's width pack the rows one after another; the band
        // starts 100 rows above the centre.
        shot.getPixels(wheelBand, 0, shot.getWidth(), 0, shot.getHeight() / 2 - 100, shot.getWidth(), 200);
        int bright = 0;
        for (int pixel : wheelBand) {
            // A pixel counts as bright only if all three channels exceed 200, near-white like the
            // wheel's digits.
            if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                bright++;
            }
        }
        // More than a twentieth of the band must be bright: for a 720-pixel-wide shot the band
        // holds 144000 pixels, so over 7200 must be bright; a black window gives close to none.
        assertTrue("the wheel's white digits show: " + bright + " bright pixels", bright > wheelBand.length / 20);
    }

    /** After the process was killed, the next start reloads the running countdown and arms its alarm again. */
    @Test
    public void startReloadsRunningCountdownAndArmsItsAlarm() {
        MainScreen before = MainScreen.open();
        before.dragWheel(0.42f, 200);
        before.press("start_countdown");
        // The due time is read before closing, so the one restored by the restart can be compared
        // with it.
        long due = before.session().getDueTime();
        before.close();

        MainScreen.restart(alarms());
        assertEquals(1, SessionCache.countActive());
        assertEquals(due, SessionCache.getActiveSessions().valueAt(0).getDueTime());
        // After the restart the next scheduled alarm on the shadow AlarmManager must be the
        // re-armed one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("the alarm is armed again", alarm);
        // The alarm is set to trigger strictly before the due time.
        assertTrue(alarm.getTriggerAtMs() < due);

        SessionWrapper shown = MainScreen.open().session();
        assertEquals(40, shown.getState());
        assertEquals(due, shown.getDueTime());
    }

    /** A countdown that ended while nobody answered is reported at the next start. */
    @Test
    public void startReportsAlarmsMissedMeanwhile() {
        MainScreen before = MainScreen.open();
        before.dragWheel(0.68f, 100);
        before.press("start_countdown");
        // A minute of simulated time passes before closing; the assertion below relies on the
        // countdown having ended within it with nobody answering.
        AppRun.pass(Duration.ofSeconds(60));
        before.close();

        MainScreen.restart(alarms());
        // The report is shown within two seconds of the restart, when the latest toast is read.
        AppRun.pass(Duration.ofSeconds(2));
        assertEquals("1 alarm missed or aborted", ShadowToast.getTextOfLatestToast());
    }

    /** A wall clock set back while the app was away is logged at the next start, and boot_ts re-based. */
    @Test
    public void clockSetBackMeanwhileIsLoggedAtStart() {
        // The phone has been on for a day: its boot time is a day before now (Robolectric boots at 0).
        SystemClock.setCurrentTimeMillis(MainScreen.MORNING);
        // Deep sleep moves elapsed real time on without touching the wall clock, so after a day's
        // sleep the boot time derived from the two is one day before MORNING.
        ShadowSystemClock.simulateDeepSleep(Duration.ofDays(1));
        MainScreen.open().close();
        // The boot_ts the first start stored is the reference for the shift asserted at the end.
        long bootTs = AppPreferences.getLong(AppPreferences.LongPref.boot_ts, 0);

        // The time since boot runs on while the wall clock stays: the clock was set back an hour.
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
        // A second hour of deep sleep with the wall clock still at MORNING makes wall time minus
        // elapsed time one hour earlier than at the first start.
        MainScreen.restart(alarms());
        // Lets the start's posted work, including its log write, run before the log is queried.
        AppRun.settle();

        // The cursor is closed by try-with-resources; exactly one boot_time_mismatch row must
        // exist.
        try (Cursor log = SessionDatabase.getInstance().getReadableDatabase().rawQuery(
                "select src from log where evnt = ?", new String[]{"boot_time_mismatch"})) {
            assertEquals(1, log.getCount());
        }
        // 3600000 ms is one hour: boot_ts moves back by exactly the hour the clock appears to have
        // been set back.
        assertEquals(bootTs - 3600000L, AppPreferences.getLong(AppPreferences.LongPref.boot_ts, 0));
    }

    // Looked up anew on each call from the current application, which is created afresh for each
    // test.
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
