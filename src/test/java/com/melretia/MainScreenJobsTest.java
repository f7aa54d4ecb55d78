/*
 * Drives the main-screen wheel timer under Robolectric the way a user would: dragging the wheel,
 * pressing named buttons, using the time-picker dialog and sending UxCall messages through
 * UXReceiver. After each action it checks the on-screen session, its stored copy in
 * SessionDatabase, the AlarmManager shadow and the time the wheel shows. Simulated time moves only
 * through AppRun.pass, so countdowns tick only when a test advances the clock. The state codes
 * checked are 40 for a running countdown, 36 for a paused one, 2 for stopped, 52 for a running
 * stopwatch and 50 for a paused stopwatch.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.evvivio.svg.SessionView;
import android.preference.PreferenceManager;
import com.evvivio.util.SessionUtil;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession2;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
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
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** Timers on the main screen, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = MainScreen.PHONE, instrumentedPackages = {"com.melretia", "com.evvivio", "org.joda.time"})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenJobsTest {

    @Before
    public void newProcess() {
        // Every test needs this fresh start, because assertions such as countActive() being 0 or
        // 2, or an empty alarm queue, assume no session is left over from an earlier test.
        AppRun.newProcess();
    }

    @After
    public void backgroundThreadsRunAgain() {
        // JUnit runs this after every test, including failed ones, and calls the MainScreen
        // background-thread switch with false.
        MainScreen.backgroundThreads(false);
    }

    /** A duration scrolled onto the wheel and started is saved, armed and counts down. */
    @Test
    public void countdownSetOnTheWheelStartsAndTicks() throws Exception {
        MainScreen screen = MainScreen.open();
        // The tests only rely on this drag (0.42f, 200) giving at least a minute, never on an
        // exact length; the shorter drag (0.42f, 35) is the one asserted to give exactly 60000 ms.
        screen.dragWheel(0.42f, 200);
        long interval = screen.session().getInterval();
        assertTrue("the wheel sets a duration", interval >= 60000);

        screen.press("start_countdown");
        SessionWrapper running = screen.session();
        // A countdown that has just started must be in state 40, the running state.
        assertEquals(40, running.getState());
        // The due time is the simulated MORNING start plus the interval, with up to 5 s allowed
        // for the settling between the drag and the start.
        assertEquals(MainScreen.MORNING + interval, running.getDueTime(), 5000);
        // Sessions are stored under their start time, so getSessionById(getStartTime()) reads back
        // the row the start wrote.
        SessionWrapper saved = SessionDatabase.getInstance().getSessionById(running.getStartTime());
        assertEquals(running.getDueTime(), saved.getDueTime());
        assertEquals(40, saved.getState());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("the alarm is armed", alarm);
        // The armed alarm must fire strictly before the due time, not at it.
        assertTrue(alarm.getTriggerAtMs() < running.getDueTime());

        WheelView wheel = wheel(screen);
        long shown = wheel.getTimeFromWheel();
        float done = running.getFractionElapsed();
        AppRun.pass(Duration.ofSeconds(10));
        // After 10 s of simulated time the wheel's remaining time must drop by 10000 ms, give or
        // take one second.
        assertEquals(shown - 10000, wheel.getTimeFromWheel(), 1000);
        assertTrue("the progress bar moves on", running.getFractionElapsed() > done);
        Screens.save(screen.activity, "countdown-running");

        // A plan's copy opened on the wheel while it runs, as a template row opens it (UA 15)
        send(PBL.UxCall.newBuilder().setUserAction(15).setSessionId(-1).setBaseSessionPbKey(running.getPbKey()).setEventType(1)
                .setSessionCapsule(PBL.SessionCapsule.newBuilder().setCycleNumber(1).setDueTime(0))
                .setTimestamp(ShadowSystem.currentTimeMillis()));
        // The drag happens after UA 15 has opened the copy, so the new 60000 ms goes to the copy
        // and not to the running session.
        screen.dragWheel(0.42f, 35);
        assertEquals("the copy takes the wheel's time", 60000, screen.session().getInterval());
        long startedAt = ShadowSystem.currentTimeMillis();
        screen.press("start_countdown");
        SessionWrapper second = screen.session();
        // The copy counts from its own start: the due time is 60000 ms after the press, within a
        // second.
        assertEquals(startedAt + 60000, second.getDueTime(), 1000);
        // Both the original and the copy count as active, so starting the copy does not replace
        // the first countdown.
        assertEquals(2, SessionCache.countActive());
        assertEquals("the first runs on", MainScreen.MORNING + interval, running.getDueTime(), 5000);
        assertEquals(40, running.getState());
    }

    /** A clock time picked in the dialog under the wheel starts a countdown ending then. */
    @Test
    public void countdownToAClockTimeStartsFromTheTimePicker() {
        MainScreen screen = MainScreen.open();
        TimePickerDialog picker = openTimePicker(screen);
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();

        SessionWrapper running = screen.session();
        assertEquals(40, running.getState());
        // Confirming 09:30 in the picker gives a due time of 09:30 on day 2 in the system zone,
        // within a minute.
        assertEquals(localTime(2, 9, 30), running.getDueTime(), 60000);
    }

    /** "Set" in the time picker only puts the time left on the wheel. */
    @Test
    public void setInTheTimePickerFillsTheWheelWithoutStarting() {
        MainScreen screen = MainScreen.open();
        TimePickerDialog picker = openTimePicker(screen);
        picker.updateTime(10, 0);
        // The neutral button is the picker's "Set". Unlike the positive button, it only fills the
        // wheel.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MainScreen.settle();

        // Setting 10:00 leaves about an hour, so the simulated clock must stand near 09:00. That
        // is also why 08:30 in the next test counts as already past.
        assertEquals(3600000, screen.session().getInterval(), 60000);
        assertTrue(screen.session().isInactive());
        assertNotNull(screen.button("start_countdown"));
    }

    /** A time of day already past today ends tomorrow. */
    @Test
    public void aPastTimeOfDayMovesToTomorrow() {
        MainScreen screen = MainScreen.open();
        TimePickerDialog picker = openTimePicker(screen);
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.settle();

        // Day 3 is the day after the day 2 used for 09:30, so a past time of day rolls over by
        // exactly one day.
        assertEquals(localTime(3, 8, 30), screen.session().getDueTime(), 60000);
    }

    /** Pause keeps the time left, resume counts on from it, stop ends the countdown. */
    @Test
    public void pauseResumeAndStop() throws Exception {
        MainScreen screen = MainScreen.open();
        screen.dragWheel(0.42f, 200);
        screen.press("start_countdown");
        long due = screen.session().getDueTime();
        AppRun.pass(Duration.ofSeconds(10));

        long pausedAt = ShadowSystem.currentTimeMillis();
        screen.press("pause");
        SessionWrapper paused = screen.session();
        // State 36 is the paused countdown.
        assertEquals(36, paused.getState());
        long left = paused.getInterval();
        // While paused, the interval holds the exact time that was left: the due time minus the
        // moment of the pause.
        assertEquals(due - pausedAt, left);
        // Pausing must cancel the alarm, so the queue is empty.
        assertNull("no alarm while paused", alarms().peekNextScheduledAlarm());

        AppRun.pass(Duration.ofSeconds(30));
        long resumedAt = ShadowSystem.currentTimeMillis();
        screen.press("resume_down");
        SessionWrapper resumed = screen.session();
        assertEquals(40, resumed.getState());
        // The 30 s spent paused are not counted. The new due time is the resume moment plus the
        // saved time left; for example, 4:50 left gives a due time 4:50 after the resume.
        assertEquals(resumedAt + left, resumed.getDueTime(), 1000);
        assertNotNull(alarms().peekNextScheduledAlarm());

        long id = resumed.getStartTime();
        screen.press("stopnroll");
        // The stored row moves to state 2, the stopped state.
        assertEquals(2, SessionDatabase.getInstance().getSessionById(id).getState());
        assertNull(alarms().peekNextScheduledAlarm());
        // Stopping returns the wheel to 0.
        assertEquals("the wheel is rolled back", 0, wheel(screen).getTimeFromWheel());
        Screens.save(screen.activity, "countdown-stopped");

        screen.dragWheel(0.42f, 35);
        // After a stop, a new drag must set 60000 ms and not be overwritten by what the stopped
        // session had.
        assertEquals("a time set after the stop stays", 60000, screen.session().getInterval());
        long startedAt = ShadowSystem.currentTimeMillis();
        screen.press("start_countdown");
        assertEquals(40, screen.session().getState());
        assertEquals(startedAt + 60000, screen.session().getDueTime(), 1000);
    }

    /** After a stop, reset clears a paused countdown and zero clears a duration set on the wheel. */
    @Test
    public void resetAndZeroClearTheWheel() {
        MainScreen screen = MainScreen.open();
        // The preference is committed before any button is used; this test expects the reset
        // button to be there once the countdown is paused.
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit().putInt("button_reset", 1).commit();
        screen.dragWheel(0.42f, 200);
        // The first start and stop only make sure the later reset acts on a second countdown,
        // begun after a stop.
        screen.press("start_countdown");
        screen.press("stopnroll");
        screen.dragWheel(0.42f, 200);
        screen.press("start_countdown");
        screen.press("pause");
        screen.press("reset");
        // Reset on a paused countdown clears the interval and leaves no active session.
        assertEquals(0, screen.session().getInterval());
        assertEquals(0, SessionCache.countActive());

        screen.dragWheel(0.42f, 200);
        assertNotNull(screen.button("start_countdown"));
        screen.press("zero");
        assertEquals(0, screen.session().getInterval());
        // With a zero interval the start button is gone, so button() returns null.
        assertNull("a time left blank cannot be started", screen.button("start_countdown"));
        TextView hint = (TextView) screen.page().getView().findViewById(R.id.session_time_point);
        // The hint under the wheel goes back to the touch-and-scroll instruction.
        assertEquals(screen.activity.getString(R.string.inst_touch_and_scroll), hint.getText().toString());
    }

    /** +1 and -1 move the due time a minute, sync rounds it to a whole minute, and the end never moves earlier. */
    @Test
    public void plusMinusOneMinuteAndSync() {
        MainScreen screen = MainScreen.open();
        screen.dragWheel(0.42f, 200);
        screen.press("start_countdown");
        SessionWrapper running = screen.session();
        long due = running.getDueTime();

        // Bar action 32 adds one minute to the due time.
        clickBar(screen, 32);
        assertEquals(due + 60000, running.getDueTime());
        // Bar action 33 takes the minute back.
        clickBar(screen, 33);
        assertEquals(due, running.getDueTime());
        // After +1 then -1, the expiration keeps the later end: due + 60000. The end never moves
        // earlier.
        assertEquals("the end stays where +1 put it", due + 60000, running.getExpiration());
        // The stored due time follows the -1, while the expiration in memory does not.
        assertEquals(due, SessionDatabase.getInstance().getSessionById(running.getStartTime()).getDueTime());

        AppRun.pass(Duration.ofSeconds(17));
        // Bar action 31 syncs. It is sent 17 s into the run so that the time left is not already a
        // whole minute.
        long syncedAt = clickBar(screen, 31);
        // After the sync, the time left measured from the tap is a whole number of minutes.
        assertEquals(0, (running.getDueTime() - syncedAt) % 60000);
        // The due time may move by at most 30 s. For example, 4:43 left must become 5:00, because
        // 4:00 would be 43 s off.
        assertEquals(due - syncedAt, running.getDueTime() - syncedAt, 30000);
    }

    /** Restarting a paused countdown runs a new cycle of the same length. */
    @Test
    public void repeatStartsANewCycle() {
        MainScreen screen = MainScreen.open();
        screen.dragWheel(0.42f, 200);
        long interval = screen.session().getInterval();
        screen.press("start_countdown");
        AppRun.pass(Duration.ofSeconds(20));
        screen.press("pause");

        long repeatedAt = ShadowSystem.currentTimeMillis();
        // Restart on a paused countdown starts cycle 2 with the full interval from now, not with
        // the time left at the pause.
        screen.press("restart");
        SessionWrapper cycle = screen.session();
        assertEquals(40, cycle.getState());
        assertEquals(2, cycle.getCycleNumber());
        assertEquals(repeatedAt + interval, cycle.getDueTime(), 1000);
    }

    /** With three automatic repetitions the cycles run back to back and the last pins the end. */
    @Test
    public void autoRepeatRunsTheCyclesBackToBack() {
        MainScreen screen = MainScreen.open();
        // The drag here (0.68f, 100) is different from the other tests; its exact length is read
        // back and not assumed.
        screen.dragWheel(0.68f, 100);
        long interval = screen.session().getInterval();
        // What the repetition picker hands back once 3 is chosen (the picker itself needs the
        // library's font asset, which the build does not merge).
        ((SessionView) screen.button("no_repeat")).setPickerValue(3, null);
        MainScreen.settle();
        // The long press selects back-to-back repetition, which shows as "b2b".
        screen.longPress("repeat_blocking");
        assertEquals("b2b", screen.session().getRepetitionType2());
        AppRun.pass(Duration.ofSeconds(4));

        screen.press("start_countdown");
        SessionWrapper running = screen.session();
        // There are three cycles, and the first ends at the current due time, so the two cycles
        // after it place the end two intervals later.
        long end = running.getDueTime() + 2 * interval;
        assertEquals(1, running.getCycleNumber());
        // Each pass of one interval moves the session to the next cycle number.
        AppRun.pass(Duration.ofMillis(interval));
        assertEquals(2, running.getCycleNumber());
        AppRun.pass(Duration.ofMillis(interval));
        assertEquals(3, running.getCycleNumber());
        assertTrue(running.isActive());
        assertEquals(end, running.getExpiration(), 1000);
        // In the last cycle the due time and the expiration are the same moment.
        assertEquals(running.getDueTime(), running.getExpiration());
    }

    /** A stopwatch counts up, pause keeps its time, resume counts on, stop ends it, zero clears it. */
    @Test
    public void stopwatchStartPauseResumeStopAndZero() {
        MainScreen screen = MainScreen.open();
        openStopwatch(screen);
        long startedAt = ShadowSystem.currentTimeMillis();
        screen.press("start_stopper");
        SessionWrapper running = screen.session();
        // State 52 is the running stopwatch.
        assertEquals(52, running.getState());
        long shown = wheel(screen).getTimeFromWheel();
        AppRun.pass(Duration.ofSeconds(10));
        // The stopwatch's wheel counts up: 10 s later it shows 10000 ms more, within a second.
        assertEquals("the wheel counts up", shown + 10000, wheel(screen).getTimeFromWheel(), 1000);

        long pausedAt = ShadowSystem.currentTimeMillis();
        screen.press("pause");
        SessionWrapper paused = screen.session();
        // State 50 is the paused stopwatch; its interval holds the time elapsed so far.
        assertEquals(50, paused.getState());
        long elapsed = paused.getInterval();
        assertEquals(pausedAt - startedAt, elapsed, 100);

        AppRun.pass(Duration.ofSeconds(30));
        long resumedAt = ShadowSystem.currentTimeMillis();
        screen.press("resume_up");
        assertEquals(52, screen.session().getState());
        AppRun.pass(Duration.ofSeconds(5));
        // getDefaultDue adds the elapsed time saved at the pause to the time since the resume, so
        // the 30 s paused are left out. For example, 10 s before the pause and 5 s after the
        // resume give 15000 ms.
        assertEquals(elapsed + ShadowSystem.currentTimeMillis() - resumedAt, screen.session().getDefaultDue(), 100);

        screen.press("pause");
        // Zero clears a stopwatch only once it is paused, which is why pause comes first.
        screen.press("zero");
        assertEquals(0, screen.session().getInterval());
        assertEquals(0, wheel(screen).getTimeFromWheel());

        // A new stopwatch is started so that its id can be checked after stop.
        screen.press("start_stopper");
        long id = screen.session().getStartTime();
        screen.press("stop");
        // Stop saves the stopwatch in state 2 and leaves the wheel session inactive.
        assertEquals(2, SessionDatabase.getInstance().getSessionById(id).getState());
        assertTrue(screen.session().isInactive());
    }

    /** A pause arriving for a timer already paused (states 36 and 50) changes nothing. */
    @Test
    public void pauseIsRefusedForPausedTimers() {
        MainScreen screen = MainScreen.open();
        screen.dragWheel(0.42f, 200);
        screen.press("start_countdown");
        // Both timers stay paused side by side: the countdown in state 36 and the stopwatch in
        // state 50.
        long countdown = screen.session().getStartTime();
        screen.press("pause");
        openStopwatch(screen);
        screen.press("start_stopper");
        long stopwatch = screen.session().getStartTime();
        screen.press("pause");

        for (long id : new long[]{countdown, stopwatch}) {
            SessionWrapper paused = SessionDatabase.getInstance().getSessionById(id);
            long left = paused.getInterval(), changed = paused.getChangeTs();
            // UA 10 is a pause that carries an interval of 5000; if it were accepted, the interval
            // would change.
            send(PBL.UxCall.newBuilder().setUserAction(10).setSessionId(id)
                    .setTimestamp(ShadowSystem.currentTimeMillis())
                    .setSessionCapsule(PBL.SessionCapsule.newBuilder().setInterval(5000)));
            SessionWrapper after = SessionDatabase.getInstance().getSessionById(id);
            // An unchanged interval and change timestamp mean the paused session was not written
            // again.
            assertEquals(left, after.getInterval());
            assertEquals(changed, after.getChangeTs());
        }
    }

    /** A stop arriving for a countdown already stopped (state 2) changes nothing. */
    @Test
    public void stopIsRefusedForAStoppedTimer() {
        MainScreen screen = MainScreen.open();
        screen.dragWheel(0.42f, 200);
        screen.press("start_countdown");
        long id = screen.session().getStartTime();
        screen.press("stopnroll");
        long stoppedAt = SessionDatabase.getInstance().getSessionById(id).getChangeTs();

        // The 5 s pass makes any new write to the row show as a different change timestamp.
        AppRun.pass(Duration.ofSeconds(5));
        // UA 9 is the stop, sent with event type 1 to the session that is already stopped.
        send(PBL.UxCall.newBuilder().setUserAction(9).setSessionId(id).setEventType(1)
                .setTimestamp(ShadowSystem.currentTimeMillis()));
        SessionWrapper after = SessionDatabase.getInstance().getSessionById(id);
        assertEquals(2, after.getState());
        assertEquals(stoppedAt, after.getChangeTs());
    }

    /** A repeat whose stored preset is gone shows "Error R1" and starts nothing. */
    @Test
    public void repeatWithoutItsStoredPresetShowsErrorR1() {
        // With lazy application loading on, this call creates the application, because this test
        // opens no screen first.
        RuntimeEnvironment.getApplication();
        AppRun.settle();
        long now = ShadowSystem.currentTimeMillis();
        // UA 3 asks for cycle 2 of session 7 under key 99; this test never inserts a preset under
        // that key.
        send(PBL.UxCall.newBuilder().setUserAction(3).setSessionId(7).setPbKey(99).setTimestamp(now)
                .setSessionCapsule(PBL.SessionCapsule.newBuilder().setStartTime(now).setDueTime(now + 60000).setCycleNumber(2)));
        assertEquals("Error R1\nRType action failed!", ShadowToast.getTextOfLatestToast());
        // A failed repeat must leave no session active.
        assertEquals(0, SessionCache.countActive());
    }

    /** Shows a stopwatch on the wheel page, as when it is picked from the list (the app offers no way to create one). */
    private static void openStopwatch(MainScreen screen) {
        // The four button uids choose which buttons the stopwatch shows on the wheel, including
        // the start, pause, stop and zero used by the stopwatch tests.
        PB.SessionPb stopwatch = PB.SessionPb.newBuilder().setSessionType("st_stopwatch").setDigitPattern("m s")
                .addButtonUids("StartStopwatch").addButtonUids("PauseStopwatch").addButtonUids("Stop").addButtonUids("Zero")
                .build();
        // insertSessionPb returns the stored key, and SessionCache turns that key into the model
        // the wheel shows.
        SessionModel model = SessionCache.getPbSessionForKey(SessionDatabase.getInstance().insertSessionPb(stopwatch, 0));
        // The theme is loaded before the session is shown on the wheel.
        model.loadThemeIfNotLoaded(null);
        // "active" is pressed before showSession, and the stopwatch is then put on the wheel page.
        screen.press("active");
        screen.activity.showSession(new StopwatchSession2(model));
        MainScreen.settle();
        MainScreen.settle();
    }

    /** Sends what an action bar button with the given action sends when tapped; returns the tap's time. */
    private static long clickBar(MainScreen screen, int action) {
        long now = ShadowSystem.currentTimeMillis();
        // The message is sent with no delay and with the screen's current session, stamped with
        // the tap time. The time is returned so callers can measure due times from it.
        SessionUtil.sendSessionMessageDelayed(action, 0, 0, null, now, screen.session(), 0, true);
        MainScreen.settle();
        return now;
    }

    private static void send(PBL.UxCall.Builder call) {
        // The call is delivered as a UxCall and then settled, so its effects are visible to the
        // next assertion.
        UXReceiver.sendUxCall(RuntimeEnvironment.getApplication(), call.build());
        MainScreen.settle();
    }

    private static TimePickerDialog openTimePicker(MainScreen screen) {
        // Tapping the time text under the wheel opens the picker as a DialogFragment tagged
        // "dialog".
        screen.page().getView().findViewById(R.id.session_time_point).performClick();
        AppRun.settle();
        DialogFragment shown = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return (TimePickerDialog) shown.getDialog();
    }

    private static WheelView wheel(MainScreen screen) {
        return (WheelView) screen.page().getView().findViewById(R.id.wheel);
    }

    private static long localTime(int day, int hour, int minute) {
        // Turns a day of the month, hour and minute into epoch milliseconds in the system zone,
        // the zone the app's due times use.
        return LocalDateTime.of(2026, 3, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static ShadowAlarmManager alarms() {
        // The AlarmManager shadow's peekNextScheduledAlarm returns null when no alarm is set.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
