/*
 * Robolectric tests that drive the main activity through the rating prompt, the feedback mail and
 * the share action, checking what each one leaves behind. All three share state through
 * AppPreferences. Each test seeds that state with used(), reloads it with
 * CdApplication.loadSettings, and then triggers RatingDialog or taps a settings entry. Results are
 * read back from Robolectric's shadows: the latest dialog, the next started activity and the
 * latest toast. Seeding must come before the reload, or the app still holds the old values.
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

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.SessionUtil;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rating prompt and its rules; feedback e-mail and sharing the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    /** Stops the countdowns a test left running, as the Stop button does, so the next test starts idle. */
    @After
    public void stopRunningCountdowns() {
        AppRun.stopRunningCountdowns();
    }


    /**
     * Looks only at the direct children of the content view's first child and matches on the
     * resolved label text, so a button nested any deeper is not found. A missing label throws
     * AssertionError, which fails the test and names that label.
     */
    private static Button button(Dialog dialog, int text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View v = buttons.getChildAt(i);
            if (v instanceof Button && dialog.getContext().getString(text).contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + dialog.getContext().getString(text));
    }

    private static int ratingStatus() {
        // An unset status reads as 0, the same value the tests seed to mean "not yet due".
        return AppPreferences.getInt(AppPreferences.IntPref.rating_status, 0);
    }

    /** Stores the rating state a user has after earlier use. */
    private static void used(long countedUses, int daysAgo, int status, int asked) {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putLong(AppPreferences.LongPref.alerts_count, countedUses);
        // daysAgo is widened to long by the multiplication, so seven days subtracts 604,800,000 ms
        // without int overflow.
        prefs.putLong(AppPreferences.LongPref.date_firstlaunch, System.currentTimeMillis() - daysAgo * DateUtils.DAY_IN_MILLIS);
        prefs.putInt(AppPreferences.IntPref.rating_status, status);
        prefs.putInt(AppPreferences.IntPref.rating_ask_count, asked);
    }

    @Test
    public void returningUserIsAskedToRateAfterStartingALongCountdown() throws Exception {
        // Ten counted uses over a week, already due a prompt: read at the start as after a restart.
        used(10, 7, 1, 0);
        // The seeded values are loaded before the activity starts, so the app reads them as stored
        // state at launch.
        CdApplication.loadSettings(RuntimeEnvironment.getApplication());
        CdActivity main = startMain().get();

        SessionWrapper wheel = ((SessionWheelFragment) page(main)).getSession();
        // Ten minutes gives 600,000 ms, and the click time and the send time share the same now,
        // so the countdown starts at the current moment.
        wheel.setInterval(10 * 60000L);
        long now = System.currentTimeMillis();
        wheel.setClickTs(now);
        SessionUtil.sendSessionMessageDelayed(22, 0, 0, null, now, wheel, 0, true);
        // Two seconds of simulated time let the prompt that follows the started countdown appear.
        AppRun.pass(Duration.ofSeconds(2));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull("the rating prompt", prompt);
        assertTrue(prompt.isShowing());
        // Showing the prompt raises the ask count from 0 to 1, and this count is what later caps
        // the prompt at five asks.
        assertEquals(1, AppPreferences.getInt(AppPreferences.IntPref.rating_ask_count, 0));
        button(prompt, R.string.rate).performClick();
        AppRun.settle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.melretia.presenter", store.getDataString());
        // Tapping rate sends an ACTION_VIEW intent to the store page, sets status 3 and closes the
        // dialog.
        assertEquals(3, ratingStatus());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void ratingPromptRules() throws Exception {
        CdActivity main = startMain().get();
        try {
            // Counted uses: eight over six days turn the prompt on, fewer uses or days do not, and a
            // "no thanks" stays.
            assertEquals(0, statusAfterALaunch(main, 6, 7, 0));
            assertEquals(0, statusAfterALaunch(main, 7, 5, 0));
            assertEquals(4, statusAfterALaunch(main, 7, 4, 4));
            assertEquals(1, statusAfterALaunch(main, 7, 6, 0));

            // Shown at status 1 or 2 while asked fewer than five times; otherwise not.
            used(8, 7, 0, 4);
            // At status 0 no dialog appears even with fewer than five asks, and no dialog has been
            // shown in this test yet, so the latest one is still null.
            RatingDialog.showRatingDialog(main);
            assertNull(ShadowDialog.getLatestDialog());
            used(8, 7, 4, 5);
            RatingDialog.showRatingDialog(main);
            assertNull("no thanks stays final", ShadowDialog.getLatestDialog());
            used(8, 7, 2, 5);
            RatingDialog.showRatingDialog(main);
            assertNull("five asks cap the prompt", ShadowDialog.getLatestDialog());
            // Status 1 with two asks meets both conditions, so the prompt appears, and "remind me"
            // moves the status to 2.
            used(8, 7, 1, 2);
            RatingDialog.showRatingDialog(main);
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertNotNull(prompt);
            button(prompt, R.string.remind_me).performClick();
            assertEquals(2, ratingStatus());

            // Status 2 still qualifies, so the prompt shows again; cancelling it must leave the
            // status at 2 rather than treating it as a refusal.
            RatingDialog.showRatingDialog(main);
            prompt = ShadowDialog.getLatestDialog();
            prompt.cancel();
            AppRun.settle();
            assertEquals("cancel counts as remind me", 2, ratingStatus());

            RatingDialog.showRatingDialog(main);
            button(ShadowDialog.getLatestDialog(), R.string.no_thanks).performClick();
            assertEquals(4, ratingStatus());

            // Without a store app the status records it.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            used(8, 7, 2, 0);
            RatingDialog.showRatingDialog(main);
            button(ShadowDialog.getLatestDialog(), R.string.rate).performClick();
            assertEquals(5, ratingStatus());
        } finally {
            // The finally block turns checking off, zeroes the rating state and reloads it, even
            // when an assertion fails, so later tests start from an unused app.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            used(0, 0, 0, 0);
            CdApplication.loadSettings(main);
        }
    }

    /** The rating status after one more launch, from the given earlier use (never asked yet). */
    private static int statusAfterALaunch(CdActivity main, long countedUses, int daysAgo, int status) {
        used(countedUses, daysAgo, status, 0);
        CdApplication.loadSettings(main);
        // This counts one launch on top of the seeded uses, and the status it leaves is then read
        // back.
        RatingDialog.recordLaunch();
        return ratingStatus();
    }

    private static void tapSetting(CdActivity main, String key) {
        // The menu key opens the settings page, and one second of simulated time lets that page
        // become the current one before the preference is looked up by key.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppRun.pass(Duration.ofSeconds(1));
        ((PreferenceFragmentCompat) page(main)).findPreference(key).performClick();
        AppRun.settle();
    }

    @Test
    public void feedbackMailAndSharingTheApp() throws Exception {
        CdActivity main = startMain().get();

        // No mail app: the settings page says so.
        tapSetting(main, "report_problem");
        AppRun.pass(Duration.ofSeconds(1));
        // No activity handles mailto yet, so nothing is started and a snackbar reports the missing
        // mail app.
        assertNull(shadowOf(main).getNextStartedActivity());
        View message = main.findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull("a message on screen", message);
        assertTrue(((android.widget.TextView) message).getText().toString().startsWith("email app not found!"));

        // With a mail app, a mail to the app's address carries the version and the device.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A component is registered with a VIEW/DEFAULT filter on the mailto scheme, so the same
        // tap now resolves to an activity.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_VIEW);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, mailto);
        ((PreferenceFragmentCompat) page(main)).findPreference("report_problem").performClick();
        AppRun.settle();
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertNotNull(feedback);
        String uri = feedback.getDataString();
        // The mail goes to the app's contact address, with the subject first and the technical
        // details in the body of the same URI.
        assertTrue(uri, uri.startsWith("mailto:app@contact.example?subject="));
        assertTrue(uri, uri.contains("~~~ Technical Details ~~~"));
        assertTrue("first 8 characters of the instance token", uri.contains(" standin- "));

        // Sharing with no app that takes text: a toast; with one, the chooser.
        ((PreferenceFragmentCompat) page(main)).findPreference("share_app").performClick();
        AppRun.settle();
        // No activity takes a text/plain SEND yet, so sharing shows this toast instead of starting
        // anything.
        assertEquals("Sorry, no email client found", ShadowToast.getTextOfLatestToast());
        ComponentName messenger = new ComponentName("org.example.chat", "org.example.chat.Share");
        packages.addActivityIfNotPresent(messenger);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(messenger, send);
        ((PreferenceFragmentCompat) page(main)).findPreference("share_app").performClick();
        // No settle is needed here, because the chooser is started directly within the click.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, and its text is the app's
        // store link.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.melretia", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
