/*
 * Drives the settings screen, keeping the screen on, help and the hint overlay through a
 * CdActivity from AppRun.startMain. Settings open on a menu key-up, rows are found by title in the
 * preference RecyclerView, and list dialogs are answered by entry text. Effects are checked in
 * SharedPreferences, the statics filled by CdApplication.loadSettings, the window's keep-screen-on
 * flag, toasts and the wheel's child views. Countdowns are started by sending message 22 with the
 * wheel's session, and the @After hook stops whatever is still running.
 */
package com.melretia;

import static com.melretia.AppRun.page;
import static com.melretia.AppRun.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.SessionUtil;
import com.melretia.model.AlertOperation;
import com.melretia.model.AppDefaults;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;
import com.melretia.ui.HintOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app settings, keeping the screen on, help and the first-use hints. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    /** Stops the countdowns a test left running, as the Stop button does, so the next test starts idle. */
    @After
    public void stopRunningCountdowns() {
        // Countdowns started here would otherwise still be active in the next test and change its
        // screen-on and active-session checks.
        AppRun.stopRunningCountdowns();
    }


    /** Starts a countdown of the given length from the wheel, as its start button does. */
    private static void startCountdown(CdActivity main, long interval) {
        // The current page must be the wheel; on any other page the cast throws.
        SessionWrapper wheel = ((SessionWheelFragment) page(main)).getSession();
        wheel.setInterval(interval);
        long now = System.currentTimeMillis();
        // The click timestamp and the message timestamp are the same moment, so the start counts
        // from the tap.
        wheel.setClickTs(now);
        SessionUtil.sendSessionMessageDelayed(22, 0, 0, null, now, wheel, 0, true);
        AppRun.pass(Duration.ofSeconds(2));
    }

    private static PreferenceFragmentCompat openSettings(CdActivity main) {
        // A menu key-up on the main screen replaces the page with the settings fragment that the
        // cast expects.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppRun.pass(Duration.ofSeconds(1));
        return (PreferenceFragmentCompat) page(main);
    }

    /** Taps the settings row with this title. */
    private static void tapRow(PreferenceFragmentCompat settings, String title) {
        RecyclerView list = settings.getListView();
        // The RecyclerView holds only the rows on screen, so each position is scrolled into view
        // and the children that exist then are searched.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.settle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                TextView t = row.findViewById(android.R.id.title);
                // contentEquals compares against whatever CharSequence the title holds, styled or
                // not.
                if (t != null && title.contentEquals(t.getText())) {
                    row.performClick();
                    AppRun.settle();
                    return;
                }
            }
        }
        // Reaching this line means no row with this title was found after scrolling to every
        // position.
        throw new AssertionError("no settings row " + title);
    }

    /** Picks an entry in the list dialog a settings row opened. */
    private static void choose(String entry) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.contentEquals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The child at index i is taken as entry i, which holds only while every entry is
                // laid out without scrolling; the position and id are both i.
                items.performItemClick(items.getChildAt(i), i, i);
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static boolean keepsScreenOn(CdActivity main) {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void changedSettingsChangeWhatTheAppDoes() throws Exception {
        CdActivity main = startMain().get();
        PreferenceFragmentCompat settings = openSettings(main);
        Screens.save(main, "settings");

        tapRow(settings, "Snooze length");
        choose("10 minutes");
        tapRow(settings, "Vibration");
        choose("Off");
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // "10 minutes" is stored as 600000 ms, and vibration "Off" as -1.
        assertEquals(600000, stored.getInt("snooze_period", 0));
        assertEquals(-1, stored.getInt("vibration_type", 0));

        // The default alarm now snoozes for 10 minutes and does not vibrate.
        AlertOperation alarm = OperationsHelper.getOperation(AppPreferences.getLong(AppPreferences.LongPref.def_alert_op, 1));
        assertEquals(600000L, alarm.getSnoozeDuration());
        assertFalse(alarm.isVibrationEnabled());

        tapRow(settings, "Exit");
        assertTrue(main.isFinishing());
        assertEquals(645130, shadowOf(main).getResultCode());
    }

    @Test
    public void storedSettingsAreReadBackAtStart() {
        AppRun.settle();
        // The start has read the settings: that is where the device's time zone is stored.
        assertNotNull(AppPreferences.getString(AppPreferences.StringPref.default_tz));
        AppPreferences prefs = AppPreferences.getInstance();
        // The current values are saved first because loadSettings writes static fields such as
        // AppDefaults.snoozePeriodMs that live on after this test. The finally block writes them
        // back and reloads.
        final int snooze = AppPreferences.getInt(AppPreferences.IntPref.snooze_period, (int) AppDefaults.snoozePeriodMs);
        final int screen = AppPreferences.getInt(AppPreferences.IntPref.screen_timeout_mode, AppDefaults.screenTimeoutMode);
        final long launches = AppPreferences.getLong(AppPreferences.LongPref.alerts_count, 0);
        try {
            prefs.putInt(AppPreferences.IntPref.snooze_period, 900000);
            prefs.putInt(AppPreferences.IntPref.screen_timeout_mode, 2);
            prefs.putLong(AppPreferences.LongPref.alerts_count, 7);
            CdApplication.loadSettings(RuntimeEnvironment.getApplication());
            assertEquals(900000L, AppDefaults.snoozePeriodMs);
            assertEquals(2, AppDefaults.screenTimeoutMode);
            // The stored alerts_count is read into TimingConfig.countedUses.
            assertEquals(7L, TimingConfig.countedUses);
        } finally {
            prefs.putInt(AppPreferences.IntPref.snooze_period, snooze);
            prefs.putInt(AppPreferences.IntPref.screen_timeout_mode, screen);
            prefs.putLong(AppPreferences.LongPref.alerts_count, launches);
            CdApplication.loadSettings(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void screenStaysOnWhileCountingWithBatteryMessages() throws Exception {
        CdActivity main = startMain().get();
        assertFalse(keepsScreenOn(main));
        // A 10-minute countdown is long enough to stay running through all the broadcasts below.
        startCountdown(main, 10 * 60000L);
        // "Keep the screen on when needed": at 80% on battery it stays on.
        assertTrue(keepsScreenOn(main));

        // A low-battery broadcast shows a toast and drops the keep-screen-on flag even while the
        // countdown runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals("Low Battery", ShadowToast.getTextOfLatestToast());
        assertFalse(keepsScreenOn(main));

        // The battery-OK broadcast sets the flag again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals("Battery OK", ShadowToast.getTextOfLatestToast());
        assertTrue(keepsScreenOn(main));

        // "Let the screen turn off", chosen in the settings, lets it go even on a full battery.
        PreferenceFragmentCompat settings = openSettings(main);
        tapRow(settings, "Screen timeout");
        choose("Let the screen turn off");
        // Back returns to the wheel, so the new timeout mode applies before the power broadcast is
        // sent.
        main.onBackPressed();
        AppRun.pass(Duration.ofSeconds(1));
        // Even with power connected, "Let the screen turn off" keeps the flag cleared.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AppRun.pass(Duration.ofSeconds(1));
        assertFalse(keepsScreenOn(main));
    }

    @Test
    public void helpAndHintsFollowTheSetting() throws Exception {
        CdActivity main = startMain().get();
        // The help button's message opens the help screen.
        SessionUtil.sendSessionMessage(16, null, 0L);
        AppRun.settle();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        Screens.save(helpScreen, "help");
        // The help text is the first child of a ScrollView, which is the first child of the
        // content frame.
        android.widget.ScrollView scroll = (android.widget.ScrollView) ((android.view.ViewGroup) helpScreen.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith(helpScreen.getString(R.string.inst_welcome)));
        assertTrue(text, text.contains(helpScreen.getString(R.string.inst_tap_to_reset)));

        // "Show hints" on: back on the wheel the hint overlay captions the next step.
        PreferenceFragmentCompat settings = openSettings(main);
        tapRow(settings, "Show hints");
        // The first tap must turn help_enabled on, so the test expects hints to start off.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("help_enabled", false));
        main.onBackPressed();
        // The 3 s pass gives the wheel page time to come back and add its overlay.
        AppRun.pass(Duration.ofSeconds(3));
        Screens.save(main, "hints-on");
        assertNotNull(hintOverlay(main));

        // Off again: the wheel comes back without the overlay.
        settings = openSettings(main);
        // A second tap on the same row turns hints off again.
        tapRow(settings, "Show hints");
        main.onBackPressed();
        AppRun.pass(Duration.ofSeconds(3));
        assertNull(hintOverlay(main));
    }

    private static HintOverlay hintOverlay(CdActivity main) {
        // Only the direct children of rootLayout are checked; an overlay nested deeper is not
        // found, and null means none is shown.
        android.view.ViewGroup root = ((SessionWheelFragment) page(main)).rootLayout;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof HintOverlay) {
                return (HintOverlay) root.getChildAt(i);
            }
        }
        return null;
    }
}
