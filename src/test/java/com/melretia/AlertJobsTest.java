/*
 * Runs the app's countdown alerts end to end under Robolectric, with the media player, vibrator,
 * alarm manager, notifications, toasts and speech engine replaced by shadows that the tests
 * inspect. startCountdown() and openMain() bring up the main screen. processDies() drops the cache
 * and the in-process timers. fireNextAlarm() moves the clock to the armed AlarmManager alarm and
 * fires it. ringing() combines these and then opens the alert screen from the intent the app
 * started. Time moves only through elapse() and AppRun.pass(), and uxCalls() records the
 * user-action broadcasts so tests can assert them in order.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.google.protobuf.InvalidProtocolBufferException;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.AlertOperation;
import com.melretia.model.AppDefaults;
import com.melretia.model.EventActionsWrapper;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionPrefsFragment;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.ActionButtonFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Alarms and alerts, each run from the app's start or from the alarm the system fires.
 * The app's own packages are instrumented so that its System.currentTimeMillis follows Robolectric's
 * clock, which the tests move on. The app keeps its state in statics, as one process does, so each
 * test names a process of its own (the "process.*" marker): Robolectric then gives it a fresh sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"com.melretia", "com.evvivio"})
public class AlertJobsTest {

    // The Robolectric application that every helper uses for system services and for the queues of
    // started activities and services.
    private final Application app = RuntimeEnvironment.getApplication();
    // Nothing fires the shadowed alarms on its own. Tests read the next scheduled alarm from this
    // shadow and fire it by hand.
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    // The create listener in deviceWithSound() sets this to the shadow of the newest MediaPlayer.
    // players keeps every one, so its size shows how often a sound was started.
    private ShadowMediaPlayer lastPlayer;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    // Runs before each test. It fixes the clock, sets the alarm stream to volume 6, and makes
    // every media source report a 30000 ms duration with no preparation delay. It also records
    // each player that gets created.
    @Before
    public void deviceWithSound() {
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-03-02T09:00:00Z").toEpochMilli());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(lastPlayer = shadow));
    }

    // Fails the test, instead of returning null, when no sound was ever started.
    private ShadowMediaPlayer player() {
        assertNotNull("no media player", lastPlayer);
        return lastPlayer;
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /** Starts a countdown of the given length on the wheel page, ending in the default alert. */
    private SessionWrapper startCountdown(long interval, boolean warnings, PB.EventActionsPb.Builder... events) {
        AppRun.settle();
        ActivityController<CdActivity> main = Robolectric.buildActivity(CdActivity.class).setup();
        AppRun.pass(Duration.ofSeconds(2));
        SessionWheelFragment wheel = (SessionWheelFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.root_fragment_placeholder);
        SessionWrapper sw = wheel.getSession();
        // The end event is replaced by the default alert, so every countdown built here ends in
        // the alert screen. Mid events are kept only when warnings is true, and the given events
        // are added after that.
        sw.getEditablePb().getBuilder().setEndEvent(EventActionsWrapper.newDefaultAlertBuilder());
        if (!warnings) {
            sw.getEditablePb().getBuilder().clearMidEvent();
        }
        for (PB.EventActionsPb.Builder event : events) {
            sw.getEditablePb().addMidEvent(sw.getEditablePb().getBuilder(), event);
        }
        sw.setInterval(interval);
        BaseDashChild.createActionButton(sw, ActionButtonFactory.getButton("StartCountdown")).click();
        elapse(Duration.ofSeconds(1));
        // The screen is closed before returning, so what follows is driven by the alarm rather
        // than a live activity. The first active session is returned, which is the only one these
        // tests start.
        main.pause().stop().destroy();
        AppRun.settle();
        return SessionCache.getActiveSessions().valueAt(0);
    }

    /** Opens the main screen as the launcher does and lets its wheel page come up. */
    private static ActivityController<CdActivity> openMain() {
        AppRun.settle();
        ActivityController<CdActivity> main = Robolectric.buildActivity(CdActivity.class).setup();
        elapse(Duration.ofSeconds(2));
        return main;
    }

    /** Starts a five-minute countdown with the wheel's button, closes the screen, and lets the process die and the end alarm fire. */
    private void runsToItsEnd(ActivityController<CdActivity> main, SessionWrapper sw) {
        sw.setInterval(60000L * 5);
        BaseDashChild.createActionButton(sw, ActionButtonFactory.getButton("StartCountdown")).click();
        elapse(Duration.ofSeconds(1));
        main.pause().stop().destroy();
        processDies();
        fireNextAlarm();
        // One more minute passes after the alarm, so the work it triggers has run before the
        // caller asserts.
        elapse(Duration.ofMinutes(1));
    }

    /** The process is gone: nothing is cached and no in-process timer is left; only the AlarmManager alarm. */
    private static void processDies() {
        // Timers are cancelled while the sessions are still cached. Clearing the cache first would
        // leave nothing to iterate, and the timers would keep running.
        for (int i = 0; i < SessionCache.getActiveSessions().size(); i++) {
            BackgroundHandler.cancel(SessionCache.getActiveSessions().valueAt(i));
        }
        SessionCache.clearCache();
    }

    /**
     * Lets the given time pass; the last two seconds go in small steps, so that work one thread
     * hands on to another with a short delay (the 400 ms reschedule after a UX call) runs too.
     */
    private static void elapse(Duration time) {
        // Worked example: elapsing 5 s passes 3 s at once, then eight 250 ms steps. Elapsing 1500
        // ms has no bulk pass and runs six steps. The last step is cut short when the time is not
        // a multiple of 250 ms, so 1.1 s ends with a 100 ms step.
        Duration tail = Duration.ofSeconds(2);
        if (time.compareTo(tail) > 0) {
            AppRun.pass(time.minus(tail));
            time = tail;
        }
        for (long step = 0; step < time.toMillis(); step += 250) {
            AppRun.pass(Duration.ofMillis(Math.min(250, time.toMillis() - step)));
        }
    }

    /** Waits for the next scheduled alarm and fires it as the system does; returns its time. */
    private long fireNextAlarm() {
        // The earliest armed alarm; a test with nothing armed fails here.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm armed", alarm);
        // The clock moves exactly to the trigger time first, so the app sees the alarm arrive on
        // time. After it fires, 3 s pass for its follow-up work.
        AppRun.pass(Duration.ofMillis(alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis()));
        alarms.fireAlarm(alarm);
        elapse(Duration.ofSeconds(3));
        // Callers compare this with the time they expect, such as the due time minus 2000 ms.
        return alarm.getTriggerAtMs();
    }

    /** Every text shown under a view. */
    private static String texts(View view) {
        // Walks depth first, putting each TextView's text on its own line and skipping views that
        // are neither TextView nor ViewGroup.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The last activity the app started of the given class, as the system would start it. */
    private Intent startedActivity(Class<?> type) {
        Intent found = null;
        // Drains the whole started-activity queue and keeps the last match, so a later call sees
        // only activities started after this one.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(type.getSimpleName() + " not started", found);
        return found;
    }

    @Test
    @Config(instrumentedPackages = "process.alarmFires")
    public void alarmFiresIntoTheAlertScreen() throws Exception {
        // A five-minute countdown without warnings, so the first armed alarm is its end.
        SessionWrapper started = startCountdown(5 * 60000L, false);
        long due = started.getDueTime();
        processDies();
        assertEquals("armed 2 s before the due time", due - 2000L, fireNextAlarm());

        CdAlert alert = Robolectric.buildActivity(CdAlert.class, startedActivity(CdAlert.class)).setup().get();
        AppRun.pass(Duration.ofSeconds(1));
        int flags = alert.getWindow().getAttributes().flags;
        assertTrue("over the keyguard", (flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue("wakes the screen", (flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        RecyclerView list = alert.findViewById(R.id.multi_alerter_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertTrue(texts(row).contains("Presenter"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.alerter_snooze_w).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.alerter_dismiss_w).getVisibility());
        assertEquals(AudioManager.STREAM_ALARM, player().getTheAudioStreamType());
        assertTrue("ringing", player().isReallyPlaying());
        assertTrue("vibrating", vibrator().isVibrating());
        Screens.save(alert, "alert-screen");
    }

    /** A 5-minute countdown rings and its alert screen is open. */
    private ActivityController<CdAlert> ringing() {
        // The sandbox does not launch the activity the alarm starts. The alert screen is built
        // from the started intent and given a second to bind its row.
        startCountdown(5 * 60000L, false);
        processDies();
        fireNextAlarm();
        ActivityController<CdAlert> alert = Robolectric.buildActivity(CdAlert.class, startedActivity(CdAlert.class)).setup();
        AppRun.pass(Duration.ofSeconds(1));
        return alert;
    }

    private static View button(CdAlert alert, int id) {
        // The alert list must already show its first row, so callers run this only after ringing()
        // has let the screen lay out.
        RecyclerView list = alert.findViewById(R.id.multi_alerter_list);
        return list.getChildAt(0).findViewById(id);
    }

    @Test
    @Config(instrumentedPackages = "process.noSnoozeTime")
    public void anOperationWithNoSnoozeTimeShowsNoSnooze() throws Exception {
        // The snooze period is stored as 0 and loaded before the countdown starts, so the
        // operation's snooze time is 0. SessionRowLayout.showButtons() then hides snooze, while
        // repeat and dismiss stay visible.
        AppPreferences.getInstance().putInt(AppPreferences.IntPref.snooze_period, 0);
        CdApplication.loadSettings(app);
        ActivityController<CdAlert> alert = ringing();
        assertEquals(View.GONE, button(alert.get(), R.id.alerter_snooze_w).getVisibility());
        assertEquals(View.VISIBLE, button(alert.get(), R.id.alerter_repeat_w).getVisibility());
        assertEquals(View.VISIBLE, button(alert.get(), R.id.alerter_dismiss_w).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "process.screenOff")
    public void withTheScreenOffAnEndUnderAMinuteAwayIsArmed() throws Exception {
        SessionWrapper started = startCountdown(3 * 60000L, true);
        // For a 3-minute countdown started at T, this moves the clock to T + 135 s, 45 s before
        // the end, before the screen turns off.
        elapse(Duration.ofMillis(started.getDueTime() - 45000L - ShadowSystem.currentTimeMillis()));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        elapse(Duration.ofSeconds(1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("the end is armed", alarm);
        assertEquals(started.getDueTime() - 2000L, alarm.getTriggerAtMs());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        elapse(Duration.ofSeconds(1));
        assertTrue("the screen is on again", DebugUtils.screenOn);
    }

    @Test
    @Config(instrumentedPackages = "process.snooze")
    public void snoozeRingsAgainAfterTheSnoozeTime() throws Exception {
        ActivityController<CdAlert> alert = ringing();
        // The time is read just before the click, so the expected due time is this time plus
        // AppDefaults.snoozePeriodMs.
        long click = ShadowSystem.currentTimeMillis();
        button(alert.get(), R.id.alerter_snooze_w).performClick();
        elapse(Duration.ofSeconds(1));

        assertTrue("alert screen closed", alert.get().isFinishing());
        assertFalse("sound stopped", player().isReallyPlaying());
        SessionWrapper snoozed = SessionCache.getActiveSessions().valueAt(0);
        assertTrue(snoozed.isSnoozing());
        long snooze = AppDefaults.snoozePeriodMs;
        assertEquals("click time + snooze time", click + snooze, snoozed.getDueTime());
        // After the process dies, the snooze end is armed at click + snooze - 2000 ms and opens
        // the alert screen again.
        processDies();
        assertEquals(click + snooze - 2000L, fireNextAlarm());
        startedActivity(CdAlert.class);
    }

    @Test
    @Config(instrumentedPackages = "process.repeatThenDismiss")
    public void repeatStartsANewCycleAndDismissEndsIt() throws Exception {
        ActivityController<CdAlert> alert = ringing();
        // Repeat restarts the countdown from the click. With the 5-minute interval, the due time
        // becomes click + 300000 ms and the cycle number becomes 2.
        long click = ShadowSystem.currentTimeMillis();
        button(alert.get(), R.id.alerter_repeat_w).performClick();
        elapse(Duration.ofSeconds(1));
        assertTrue(alert.get().isFinishing());
        SessionWrapper again = SessionCache.getActiveSessions().valueAt(0);
        assertEquals("click time + the interval", click + 5 * 60000L, again.getDueTime());
        assertEquals(2, again.getCycleNumber());

        // The second cycle ends like the first. Dismissing it leaves no active session and no
        // armed alarm.
        processDies();
        fireNextAlarm();
        alert = Robolectric.buildActivity(CdAlert.class, startedActivity(CdAlert.class)).setup();
        elapse(Duration.ofSeconds(1));
        button(alert.get(), R.id.alerter_dismiss_w).performClick();
        elapse(Duration.ofSeconds(1));
        assertTrue(alert.get().isFinishing());
        assertFalse(player().isReallyPlaying());
        assertEquals("nothing left to ring", 0, SessionCache.countActive());
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }

    @Test
    @Config(instrumentedPackages = "process.doubleClick")
    public void aDoubleClickSnoozesOnce() throws Exception {
        ActivityController<CdAlert> alert = ringing();
        List<Integer> actions = uxCalls();
        View snooze = button(alert.get(), R.id.alerter_snooze_w);
        // Both clicks happen before any time passes. Only one user action, code 4, reaches the
        // broadcast, and one session stays active.
        snooze.performClick();
        snooze.performClick();
        elapse(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(4), actions);
        assertEquals(1, SessionCache.countActive());
    }

    @Test
    @Config(instrumentedPackages = "process.volumeKey")
    public void theVolumeKeySnoozesOnlyWhenThatSettingIsOn() throws Exception {
        ActivityController<CdAlert> alert = ringing();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // With the setting off, the key is not consumed and the sound plays on.
        assertFalse(alert.get().dispatchKeyEvent(up));
        elapse(Duration.ofSeconds(1));
        assertTrue("still ringing", player().isReallyPlaying());

        // The setting is committed and the screen is paused and resumed before the same key is
        // sent again. This time the key is consumed and the session snoozes from the moment of the
        // key.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AppPreferences.BoolPref.volume_snoozes.name(), true).commit();
        alert.pause().resume();
        elapse(Duration.ofSeconds(1));
        long click = ShadowSystem.currentTimeMillis();
        assertTrue(alert.get().dispatchKeyEvent(up));
        elapse(Duration.ofSeconds(1));
        assertTrue(alert.get().isFinishing());
        SessionWrapper snoozed = SessionCache.getActiveSessions().valueAt(0);
        assertTrue(snoozed.isSnoozing());
        assertEquals(click + AppDefaults.snoozePeriodMs, snoozed.getDueTime());
    }

    @Test
    @Config(instrumentedPackages = "process.leave")
    public void leavingTheAlertScreenAbortsTheAlertsAfterTwoSeconds() throws Exception {
        ActivityController<CdAlert> alert = ringing();
        List<Integer> actions = uxCalls();
        // The resume and the second pause happen with no time passing. 2500 ms later exactly one
        // user action, code 2, has been sent, the screen is finishing and the sound has stopped.
        alert.pause();
        elapse(Duration.ofMillis(1500));
        assertTrue("not yet", actions.isEmpty());
        alert.resume();
        alert.pause();
        elapse(Duration.ofMillis(2500));
        assertEquals(Arrays.asList(2), actions);
        assertTrue(alert.get().isFinishing());
        assertFalse(player().isReallyPlaying());
    }

    /** The user actions the app sends from now on, in order. */
    private List<Integer> uxCalls() {
        final List<Integer> actions = new ArrayList<>();
        // Must be registered before the action under test, because only broadcasts sent after
        // registration are recorded. A broadcast whose uxc extra does not parse fails the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    actions.add(PBL.UxCall.parseFrom(intent.getByteArrayExtra("uxc")).getUserAction());
                } catch (InvalidProtocolBufferException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter("com.melretia.UX"));
        return actions;
    }

    @Test
    @Config(instrumentedPackages = "process.earlyWarning")
    public void anEarlyWarningNotifiesFlashesAndCanBeMuted() throws Exception {
        // With warnings kept, the first alarm is the default early warning one minute before the
        // end: for a due time D it fires at D - 62000 ms.
        SessionWrapper started = startCountdown(5 * 60000L, true);
        processDies();
        assertEquals("one minute before the end", started.getDueTime() - 60000L - 2000L, fireNextAlarm());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification warning = shadowOf(nm).getNotification("com.melretia.SCHED_NOTIFICATION", TimingConfig.tertiaryId);
        assertNotNull("no early-warning notification", warning);
        assertEquals(app.getResources().getColor(R.color.yellow_end), warning.color);
        assertEquals("Mute", warning.actions[0].title.toString());
        assertTrue(player().isReallyPlaying());

        ActivityController<CdFullscreenMessage> message =
                Robolectric.buildActivity(CdFullscreenMessage.class, startedActivity(CdFullscreenMessage.class)).setup();
        Screens.save(message.get(), "early-warning-message");
        elapse(Duration.ofSeconds(2));
        assertFalse(message.get().isFinishing());
        elapse(Duration.ofSeconds(2));
        assertTrue("gone after 3 s", message.get().isFinishing());

        // Sending the Mute action only queues a service start. The test takes the last started
        // intent with action MUTE and runs TSBgService with it by hand.
        warning.actions[0].actionIntent.send();
        Intent mute = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            mute = "MUTE".equals(i.getAction()) ? i : mute;
        }
        assertNotNull(mute);
        Robolectric.buildService(TSBgService.class, mute).create().startCommand(0, 1);
        elapse(Duration.ofSeconds(1));
        assertFalse("muted", player().isReallyPlaying());
        assertEquals(null, shadowOf(nm).getNotification("com.melretia.SCHED_NOTIFICATION", TimingConfig.tertiaryId));
        assertEquals("the countdown runs on", 1, SessionCache.countActive());
    }

    @Test
    @Config(instrumentedPackages = "process.editAlert")
    public void chooseTheAlertForTheEndOfACountdown() throws Exception {
        ActivityController<CdActivity> main = openMain();
        SessionWheelFragment wheel = (SessionWheelFragment) page(main.get());
        // Opens the session settings page, where the second row is the end event. A long click on
        // that row opens the operation chooser, tagged oc.
        BaseDashChild.createActionButton(wheel.getSession(), ActionButtonFactory.getButton("SessionConfig")).click();
        elapse(Duration.ofSeconds(1));
        SessionPrefsFragment prefs = (SessionPrefsFragment) page(main.get());
        Screens.save(main.get(), "session-config");
        ListView rows = prefs.getView().findViewById(R.id.lvw);
        View endEvent = rows.getChildAt(1);
        assertTrue(texts(endEvent).contains("End event"));

        endEvent.performLongClick();
        elapse(Duration.ofSeconds(1));
        DialogFragment chooser = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("oc");
        RecyclerView ops = chooser.getView().findViewById(R.id.op_chooser);
        View alertOp = null;
        for (int i = 0; i < ops.getChildCount(); i++) {
            // Keeps the last chooser row whose text mentions Alert.
            alertOp = texts(ops.getChildAt(i)).contains("Alert") ? ops.getChildAt(i) : alertOp;
        }
        // Selecting the radio and then pressing OK on the settings page saves the choice and
        // returns to the wheel page.
        alertOp.findViewById(R.id.op_radio).performClick();
        elapse(Duration.ofSeconds(1));
        BaseDashChild.createActionButton(prefs.getSession(), ActionButtonFactory.getButton("Ok")).click();
        elapse(Duration.ofSeconds(1));

        wheel = (SessionWheelFragment) page(main.get());
        SessionWrapper sw = wheel.getSession();
        // The wheel session's end operation must now be the default alert operation.
        assertEquals(OperationsHelper.getDefaultOperationId(AppPreferences.LongPref.def_alert_op, 1), sw.getEndEventOpId());
        runsToItsEnd(main, sw);
        startedActivity(CdAlert.class);
    }

    private static android.support.v4.app.Fragment page(CdActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
    }

    @Test
    @Config(instrumentedPackages = "process.editSnoozing")
    public void aSnoozingSessionIsEditedThroughItsSource() throws Exception {
        ActivityController<CdAlert> alert = ringing();
        button(alert.get(), R.id.alerter_snooze_w).performClick();
        elapse(Duration.ofSeconds(1));
        SessionWrapper snoozed = SessionCache.getActiveSessions().valueAt(0);
        assertTrue(snoozed.isSnoozing());

        ActivityController<CdActivity> main = openMain();
        // While the snooze runs, openMain() shows the snoozing session on the wheel. The settings
        // page instead edits the countdown it came from, whose start time is the snoozed timer id.
        SessionWrapper shown = ((SessionWheelFragment) page(main.get())).getSession();
        assertEquals("the wheel shows the snoozing session", snoozed, shown);
        BaseDashChild.createActionButton(shown, ActionButtonFactory.getButton("SessionConfig")).click();
        elapse(Duration.ofSeconds(1));
        SessionPrefsFragment prefs = (SessionPrefsFragment) page(main.get());
        assertFalse(prefs.getSession().isSnoozing());
        assertEquals("the countdown that was snoozed", snoozed.getTimerId(), prefs.getSession().getStartTime());
    }

    // Builds a mid event with the given anchor and delta, goal type 3 and the default
    // early-warning operation. As the anchors test shows, anchor 1 counts from the start, 5 takes
    // the delta as a percent, and 9 counts back from the end with a negative delta.
    private static PB.EventActionsPb.Builder warning(int anchor, long delta) {
        return PB.EventActionsPb.newBuilder().setAnchor(anchor).setDeltaFromAnchor(delta).setGoalType(3)
                .setOpId(OperationsHelper.getDefaultOperationId(AppPreferences.LongPref.def_early_warn_op, 2));
    }

    @Test
    @Config(instrumentedPackages = "process.anchors")
    public void warningsAreArmedFromTheStartAtAPercentAndBeforeTheEnd() throws Exception {
        // Worked example: for a start S, the warnings are armed at S + 118000 ms, S + 298000 ms
        // and S + 538000 ms, each 2000 ms ahead of its point. S is the due time minus the
        // 10-minute interval.
        SessionWrapper started = startCountdown(10 * 60000L, false,
                warning(9, -60000L), warning(5, 50), warning(1, 120000L));
        long start = started.getDueTime() - 10 * 60000L;
        processDies();
        assertEquals("2 minutes from the start", start + 120000L - 2000L, fireNextAlarm());
        processDies();
        assertEquals("half way", start + 5 * 60000L - 2000L, fireNextAlarm());
        processDies();
        assertEquals("1 minute before the end", start + 9 * 60000L - 2000L, fireNextAlarm());
    }


    @Test
    @Config(instrumentedPackages = "process.soundLoops")
    public void theAlarmSoundLoopsOnTheAlarmStreamUntilDismissed() throws Exception {
        // A 1500 ms sound makes a replay visible. After 20 s exactly one more player exists, and
        // none is created in the 40 s after dismiss.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ActivityController<CdAlert> alert = ringing();
        assertEquals(AudioManager.STREAM_ALARM, player().getTheAudioStreamType());
        int played = players.size();
        elapse(Duration.ofSeconds(20));
        assertEquals("played again", played + 1, players.size());
        button(alert.get(), R.id.alerter_dismiss_w).performClick();
        elapse(Duration.ofSeconds(40));
        assertEquals("silent once dismissed", played + 1, players.size());
        assertFalse(player().isReallyPlaying());
    }

    /** The sound at this address cannot be opened, whether as a content address or as a file name. */
    private void unplayable(String address) {
        // The same address fails both as a content Uri and as a plain path, so whichever form the
        // app passes to the player throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(address)), new IOException("cannot open"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(address), new IOException("cannot open"));
    }

    @Test
    @Config(instrumentedPackages = "process.soundFallback")
    public void aSoundThatCannotPlayFallsBackToTheSystemAlarm() throws Exception {
        // The picked sound fails, so the playing player is the default alarm ringtone on the alarm
        // stream, and a toast reports the failure.
        String picked = "content://media/external/audio/media/42";
        AppPreferences.getInstance().putString(AppPreferences.StringPref.default_alarm, picked);
        unplayable(picked);
        ringing();
        ShadowMediaPlayer playing = null;
        for (ShadowMediaPlayer p : players) {
            playing = p.isReallyPlaying() ? p : playing;
        }
        assertNotNull("nothing plays", playing);
        assertEquals(AudioManager.STREAM_ALARM, playing.getTheAudioStreamType());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), playing.getSourceUri());
        assertEquals("The sound could not be played", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(instrumentedPackages = "process.noSound")
    public void withNoSoundAtAllItVibratesAndSaysSo() throws Exception {
        String picked = "content://media/external/audio/media/42";
        AppPreferences.getInstance().putString(AppPreferences.StringPref.default_alarm, picked);
        // With the default alarm failing too, no player plays, the vibrator runs, and the toast
        // names the prepare step.
        unplayable(picked);
        unplayable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
        ringing();
        for (ShadowMediaPlayer p : players) {
            assertFalse(p.isReallyPlaying());
        }
        assertTrue(vibrator().isVibrating());
        assertEquals("Sound error (prepare)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(instrumentedPackages = "process.lowVolume")
    public void startingWithTheAlarmVolumeLowWarns() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Example: with a maximum of 7, integer division sets the volume to 2, and the expected
        // text ends in (2/7).
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, max / 3, 0);
        ActivityController<CdActivity> main = openMain();
        SessionWrapper sw = ((SessionWheelFragment) page(main.get())).getSession();
        sw.setInterval(5 * 60000L);
        BaseDashChild.createActionButton(sw, ActionButtonFactory.getButton("StartCountdown")).click();
        elapse(Duration.ofSeconds(1));
        String shown = texts(main.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("The alarm volume is low (" + max / 3 + "/" + max + ")"));
    }

    @Test
    @Config(instrumentedPackages = "process.continueUp")
    public void theDefaultEndOfAPresenterTimerCountsUpWithoutAnAlert() throws Exception {
        ActivityController<CdActivity> main = openMain();
        SessionWrapper sw = ((SessionWheelFragment) page(main.get())).getSession();
        // Unlike startCountdown(), which replaces the end event with the default alert, this keeps
        // the wheel session's own end event.
        sw.setInterval(5 * 60000L);
        BaseDashChild.createActionButton(sw, ActionButtonFactory.getButton("StartCountdown")).click();
        elapse(Duration.ofSeconds(1));
        main.pause().stop().destroy();
        // Recording starts after the screen is closed, so only actions from the alarm path are
        // counted. Code 23 must be sent, the session must stay active in state 38, and no CdAlert
        // may be started.
        List<Integer> actions = uxCalls();
        processDies();
        fireNextAlarm();
        elapse(Duration.ofMinutes(1));
        SessionWrapper running = SessionCache.getActiveSessions().valueAt(0);
        assertTrue("automatic action sent", actions.contains(23));
        assertEquals("counting up past the end", 38, running.getState());
        assertTrue(running.isActive());
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            assertFalse("no alert screen", CdAlert.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    @Config(instrumentedPackages = "process.speak")
    public void aTalkingWarningSaysTheTimeLeft() throws Exception {
        final long[] talking = new long[1];
        // The talking early-warning operation is saved on the background handler and settled
        // before use. Its returned id replaces the default operation of a warning two minutes
        // before the end.
        BackgroundHandler.post(() -> talking[0] = AlertOperation.saveOperation(OperationsHelper.createEarlyWarningOp(true, -13)));
        AppRun.settle();
        startCountdown(10 * 60000L, false, warning(9, -120000L).setOpId(talking[0]));
        processDies();
        fireNextAlarm();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("speech engine asked for", tts);
        // The test reports SUCCESS to the engine's init listener itself before expecting any
        // speech.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        elapse(Duration.ofSeconds(1));
        assertEquals("2 minutes\nremaining", shadowOf(tts).getLastSpokenText());
    }

    @Test
    @Config(instrumentedPackages = "process.forget")
    public void aWarningMissedByMoreThanItsForgetTimeIsSkipped() throws Exception {
        SessionWrapper started = startCountdown(10 * 60000L, false, warning(9, -300000L));
        processDies();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires 120000 ms late, past the warning's forget time. No warning notification
        // appears, yet the end alarm stays armed at the due time minus 2000 ms.
        elapse(Duration.ofMillis(alarm.getTriggerAtMs() - ShadowSystem.currentTimeMillis() + 120000L));
        alarms.fireAlarm(alarm);
        elapse(Duration.ofSeconds(3));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("the stale warning is not shown", null,
                shadowOf(nm).getNotification("com.melretia.SCHED_NOTIFICATION", TimingConfig.tertiaryId));
        processDies();
        assertEquals("the end is still armed", started.getDueTime() - 2000L, fireNextAlarm());
        startedActivity(CdAlert.class);
    }

    /**
     * Opens the end event's editor, taps its ringtone row, lets the phone's own picker (as every
     * device has one) answer with the given result and closes the editor with OK.
     */
    private ActivityController<CdActivity> pickTheEndRingtone(Intent picked) {
        // Registers an activity that resolves the ringtone picker intent in the sandbox's package
        // manager.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.providers.media";
        picker.activityInfo.name = "RingtonePickerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER), picker);
        ActivityController<CdActivity> main = openMain();
        DialogFragment editor = openEndEventEditor(main);
        rowWithText(editor.getView().findViewById(R.id.op_list), "Ringtone").performClick();
        // The picker request is captured and answered directly with the given result, and the
        // editor is then confirmed with its OK button.
        Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, picked);
        editor.getView().findViewById(R.id.edit_ok).performClick();
        elapse(Duration.ofSeconds(1));
        return main;
    }

    /** Opens the session settings from the wheel page and the editor of the end event's operation. */
    private DialogFragment openEndEventEditor(ActivityController<CdActivity> main) {
        SessionWheelFragment wheel = (SessionWheelFragment) page(main.get());
        BaseDashChild.createActionButton(wheel.getSession(), ActionButtonFactory.getButton("SessionConfig")).click();
        elapse(Duration.ofSeconds(1));
        ListView rows = page(main.get()).getView().findViewById(R.id.lvw);
        // A plain click on the end-event row opens the event editor, tagged ee, whereas a long
        // click opens the chooser.
        rows.getChildAt(1).performClick();
        elapse(Duration.ofSeconds(1));
        return (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("ee");
    }

    private static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the list's whole text, so the missing row can be found from the message.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    @Test
    @Config(instrumentedPackages = "process.pickRingtone")
    public void aRingtonePickedForTheEndIsWhatSoundsThere() throws Exception {
        Uri bell = Uri.parse("content://media/internal/audio/media/7");
        // The picked Uri comes back in EXTRA_RINGTONE_PICKED_URI. After OK on the settings page it
        // becomes the end operation's ringtone, and it is the source the player plays at the end.
        ActivityController<CdActivity> main = pickTheEndRingtone(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        SessionPrefsFragment prefs = (SessionPrefsFragment) page(main.get());
        BaseDashChild.createActionButton(prefs.getSession(), ActionButtonFactory.getButton("Ok")).click();
        elapse(Duration.ofSeconds(1));

        SessionWrapper sw = ((SessionWheelFragment) page(main.get())).getSession();
        assertEquals(bell, OperationsHelper.getOperation(sw.getEndEventOpId()).getRingtoneUri());
        runsToItsEnd(main, sw);
        assertEquals(bell, player().getSourceUri());
        assertTrue(player().isReallyPlaying());
    }

    @Test
    @Config(instrumentedPackages = "process.pickSilent")
    public void pickingNoRingtoneMakesTheEventSilent() throws Exception {
        // An empty result carries no picked Uri, which the editor treats as silent: no ringtone
        // and the silent label.
        ActivityController<CdActivity> main = pickTheEndRingtone(new Intent());
        SessionWrapper sw = ((SessionPrefsFragment) page(main.get())).getSession();
        AlertOperation end = OperationsHelper.getOperation(sw.getPb().getEndEventPb().getOpId());
        assertFalse(end.hasRingtone());
        assertEquals(app.getString(R.string.silent_mode), end.getRingtoneLabel());
    }
}
