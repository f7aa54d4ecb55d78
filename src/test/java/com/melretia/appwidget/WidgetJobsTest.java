/*
 * Robolectric tests that follow the widget features the way a user meets them, checking rendered
 * views, the shadowed activity queue and SessionCache instead of internal state. Most tests keep
 * one order: WidgetHost.startCountdown creates a session, place returns a new widget id, configure
 * gives that id a definition, and runService renders it; only after these steps do viewOf and
 * textOf return countdown text. AppRun.pass then moves the test clock, and later assertions check
 * what changed. The save calls take a name per view or screen, and only one of their results is
 * asserted, for non-empty length.
 */
package com.melretia.appwidget;

import static com.melretia.appwidget.WidgetHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.melretia.AppRun;
import com.melretia.CdWidgetPopup;
import com.melretia.Screens;
import com.melretia.SessionCache;
import com.melretia.presenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** Home-screen widgets, their configuration, their popup and the floating countdown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's own classes (and Joda) are instrumented so that their wall clock moves with the test clock.
@Config(application = NewProcessApplication.class, shadows = {WidgetHost.Manager.class, WidgetHost.Host.class, WidgetHost.Wallpaper.class},
        instrumentedPackages = {"com.melretia", "com.evvivio", "org.joda.time"})
public class WidgetJobsTest {

    @Before
    public void appStarted() {
        AppRun.settle();
    }

    /** A placed and configured widget shows the running countdown and is refreshed as it runs. */
    @Test
    public void placedWidgetShowsRunningCountdown() throws Exception {
        // 5 * 60000 ms is five minutes, so after a moment's run the minute field reads 04.
        WidgetHost.startCountdown("Tea", 5 * 60000L);
        int id = WidgetHost.place();
        WidgetHost.configure(id, 0);
        WidgetHost.runService();

        String shown = WidgetHost.textOf(WidgetHost.viewOf(id));
        // The pipes are escaped because a bare | means alternation in a regex; the seconds are
        // left open since the exact second depends on how much test time setup used, and nothing
        // may follow the last separator.
        assertTrue(shown, shown.matches("Tea \\| 04:\\d\\d \\| "));
        // Sixty seconds of test clock with no further runService call must turn 04 into 03, which
        // shows the widget is refreshed on its own.
        AppRun.pass(Duration.ofSeconds(60));
        shown = WidgetHost.textOf(WidgetHost.viewOf(id));
        assertTrue(shown, shown.matches("Tea \\| 03:\\d\\d \\| "));
        // Only checks that save gave a result of non-zero length for this view.
        assertTrue(WidgetHost.save(WidgetHost.viewOf(id), "widget-countdown").length() > 0);
    }

    /** The configure screen previews the widget; OK stores its definition and returns RESULT_OK. */
    @Test
    public void configuringWidgetStoresDefinition() throws Exception {
        WidgetHost.startCountdown("Tea", 5 * 60000L);
        int id = WidgetHost.place();
        // Builds the configure screen from the same action and id extra a launcher sends; setup()
        // runs it through create, start and resume.
        TSAppwidgetConfig config = Robolectric.buildActivity(TSAppwidgetConfig.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The preview is read after one second of test clock and must already show the running
        // five-minute countdown.
        AppRun.pass(Duration.ofSeconds(1));
        String preview = WidgetHost.textOf(config.findViewById(R.id.widget_sample));
        assertTrue(preview, preview.startsWith("Tea | 04:"));
        Screens.save(config, "widget-config");

        // OK must set RESULT_OK with the same widget id in the result intent and finish the
        // screen, as the appwidget protocol expects of a configure activity.
        config.findViewById(R.id.aw_button_ok).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
        // After OK through the screen itself, the stored row for this id holds 1.
        assertEquals(Integer.valueOf(1), WidgetHost.storedWidgets().get(id));
    }

    /** A tap on the widget opens the popup with the timer; stop asks first, then stops it. */
    @Test
    public void widgetPopupStopsTimerAfterConfirmation() throws Exception {
        WidgetHost.startCountdown("Tea", 5 * 60000L);
        int id = WidgetHost.place();
        WidgetHost.configure(id, 0);
        WidgetHost.runService();

        // Clicking the rendered widget view fires its click intent; the next started activity on
        // the application shadow is then the popup.
        WidgetHost.viewOf(id).performClick();
        Intent tapped = shadowOf(app()).getNextStartedActivity();
        assertEquals(CdWidgetPopup.class.getName(), tapped.getComponent().getClassName());
        // The popup is built from the intent the widget sent, so whatever extras the widget
        // attached reach it unchanged.
        CdWidgetPopup popup = Robolectric.buildActivity(CdWidgetPopup.class, tapped).setup().get();
        AppRun.pass(Duration.ofSeconds(1));
        String shown = WidgetHost.textOf(popup.findViewById(R.id.current_session));
        assertTrue(shown, shown.startsWith("Tea | 04:"));
        assertTrue(WidgetHost.textOf(popup.findViewById(R.id.list_timers)).contains("Tea"));
        Screens.save(popup, "widget-popup");

        popup.findViewById(R.id.svg_stop).performClick();
        // The latest dialog must be an AlertDialog, and the session still being active here shows
        // the stop waits for the answer.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(SessionCache.latestActiveSession());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        // One second after the positive button, no active session is left and the popup closes
        // itself.
        assertNull(SessionCache.latestActiveSession());
        assertTrue(popup.isFinishing());
    }

    /** The service floats the last started countdown over other apps; once none runs, its state says "No alarm" and the background thread rests. */
    @Test
    public void startedCountdownFloatsOverOtherApps() throws Exception {
        // The overlay permission is granted in the shadow settings before the service runs, since
        // the service reads it then.
        ShadowSettings.setCanDrawOverlays(true);
        // Twelve minutes, so the overlay reads 11:xx.
        WidgetHost.startCountdown("Pizza", 12 * 60000L);
        TSBgService service = WidgetHost.runService();

        View overlay = service.overlayView;
        // A non-null parent shows the overlay view was actually attached, not only created.
        assertNotNull(overlay.getParent());
        String shown = WidgetHost.textOf(overlay);
        assertTrue(shown, shown.startsWith("Pizza | 11:"));
        WidgetHost.startCountdown("Nap", 5 * 60000L);
        // startAgain on the same service object must update the very view read above, since
        // overlay is not fetched again.
        WidgetHost.startAgain(service);
        shown = WidgetHost.textOf(overlay);
        assertTrue(shown, shown.startsWith("Nap | 04:"));
        // The first child of the overlay group is saved rather than the group itself.
        WidgetHost.save(((ViewGroup) overlay).getChildAt(0), "overlay-countdown");

        AppRun.stopRunningCountdowns();
        // After all countdowns are stopped, startAgain returns true and the entry under -1 carries
        // the message "No alarm".
        assertTrue(WidgetHost.startAgain(service));
        assertEquals("No alarm", TSBgService.getWidget(-1).getMessage());
    }
}
