/*
 * Robolectric tests of the edge rules behind the widget features, with the same application,
 * shadows and instrumented packages as the job tests. They check that stored definitions outlive
 * AppRun.newProcess, that a delete broadcast removes a widget's row and state, that runService
 * purges placed ids without a definition unless their configure screen is open, and how the
 * configure screen and popup end when no id, no OK or no session is present. The last test follows
 * the overlay from the main screen's permission request to the toast given when no session is
 * found. clickInPopup is the shared path for one popup button press.
 */
package com.melretia.appwidget;

import static com.melretia.appwidget.WidgetHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.melretia.AppRun;
import com.melretia.CdActivity;
import com.melretia.CdWidgetPopup;
import com.melretia.DebugUtils;
import com.melretia.LaunchActivity;
import com.melretia.SessionCache;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The rules the widget jobs (26-29) rest on: stored definitions, deletion, orphans, cancel paths, hidden buttons, overlay permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's own classes (and Joda) are instrumented so that their wall clock moves with the test clock.
@Config(application = NewProcessApplication.class, shadows = {WidgetHost.Manager.class, WidgetHost.Host.class, WidgetHost.Wallpaper.class},
        instrumentedPackages = {"com.melretia", "com.evvivio", "org.joda.time"})
public class WidgetRulesTest {

    @Before
    public void appStarted() {
        AppRun.settle();
    }

    /**
     * Configured widgets' stored definitions bring them back, with their type, in a new process, and a tap there keeps
     * them; over two sessions, they show the one the service shares, not the one due last.
     */
    @Test
    public void storedWidgetComesBackInNewProcess() throws Exception {
        // Tea is due after five minutes and Nap after twenty, so the two sessions differ both in
        // start order and in due time.
        WidgetHost.startCountdown("Tea", 5 * 60000L);
        WidgetHost.startCountdown("Nap", 20 * 60000L);
        int progress = WidgetHost.place();
        // The two widgets get different configure values, 0 and 1, so their rendering can be told
        // apart after the restart.
        WidgetHost.configure(progress, 0);
        int id = WidgetHost.place();
        WidgetHost.configure(id, 1);
        WidgetHost.runService();
        String shown = WidgetHost.textOf(WidgetHost.viewOf(progress));
        assertTrue(shown, shown.startsWith("Tea | 04:"));

        // newProcess followed by settle stands for the app starting fresh; what the widgets show
        // from here on has to come from what was stored.
        AppRun.newProcess();
        AppRun.settle();
        // The tap must still open the popup in the new process; the popup is built from the intent
        // the widget sent.
        WidgetHost.viewOf(id).performClick();
        Robolectric.buildActivity(CdWidgetPopup.class, shadowOf(app()).getNextStartedActivity()).setup();
        AppRun.pass(Duration.ofSeconds(1));
        // Read after the popup has run for a second, so opening it in the new process leaves the
        // row in place; for this id it holds 5.
        assertEquals(Integer.valueOf(5), WidgetHost.storedWidgets().get(id));
        // Sends the update broadcast straight to the provider registered for the id, listing both
        // widgets, as the host does when it asks for a refresh.
        shadowOf(WidgetHost.manager()).getAppWidgetProviderFor(id).onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{progress, id}));
        AppRun.pass(Duration.ofMillis(200));
        WidgetHost.runService();

        // Both ids are still placed, in placement order, so the update pass treated neither as an
        // orphan.
        assertArrayEquals(new int[]{progress, id}, WidgetHost.placedIds());
        shown = WidgetHost.textOf(WidgetHost.viewOf(progress));
        assertTrue(shown, shown.startsWith("Tea | 04:"));
        View widget = WidgetHost.viewOf(id);
        // The widget configured with 1 shows the analog clock, and its next-alarm text must
        // contain ":05".
        assertEquals(View.VISIBLE, widget.findViewById(R.id.aw_analog_clock).getVisibility());
        shown = WidgetHost.textOf(widget.findViewById(R.id.aw_next_alarm));
        assertTrue(shown, shown.contains(":05"));
        WidgetHost.save(widget, "widget-analog-clock");
    }

    /** The host deletes a widget: its stored row and its registered state go. */
    @Test
    public void deletedWidgetLosesItsRow() throws Exception {
        int id = WidgetHost.place();
        WidgetHost.configure(id, 0);
        assertTrue(WidgetHost.storedWidgets().containsKey(id));

        // The delete broadcast goes to the provider registered for this id, carrying the single id
        // extra a host sends on removal.
        shadowOf(WidgetHost.manager()).getAppWidgetProviderFor(id).onReceive(app(),
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppRun.settle();
        // After settle, both the stored row and the service's entry for the id are gone; getWidget
        // gives null for an id it holds nothing for.
        assertFalse(WidgetHost.storedWidgets().containsKey(id));
        assertNull(TSBgService.getWidget(id));
    }

    /** The update pass deletes placed ids with no definition, but keeps the one being configured. */
    @Test
    public void orphanWidgetIdsArePurged() throws Exception {
        // Three ids: one fully configured, one placed and never configured, and one whose
        // configure screen is left open without OK.
        int configured = WidgetHost.place();
        WidgetHost.configure(configured, 0);
        int orphan = WidgetHost.place();
        int beingConfigured = WidgetHost.place();
        Robolectric.buildActivity(TSAppwidgetConfig.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, beingConfigured)).setup();

        WidgetHost.runService();
        // runService drops only the orphan; the open configure screen is enough to keep its id,
        // and the order of the remaining ids follows placement.
        assertArrayEquals(new int[]{configured, beingConfigured}, WidgetHost.placedIds());
    }

    /** Without a widget id the configure screen closes at once; left without OK it cancels; neither stores a widget. */
    @Test
    public void configureScreenCancelsWithoutIdOrOk() throws Exception {
        TSAppwidgetConfig noId = Robolectric.buildActivity(TSAppwidgetConfig.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        // With no id extra, setup alone finishes the screen, with no clock time needed.
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

        int id = WidgetHost.place();
        ActivityController<TSAppwidgetConfig> left = Robolectric.buildActivity(TSAppwidgetConfig.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        AppRun.pass(Duration.ofSeconds(1));
        // Right after pause and stop the screen is still open; it finishes only once another test
        // second has passed, so the cancel is not done within stop itself.
        left.pause().stop();
        assertFalse(left.get().isFinishing());
        AppRun.pass(Duration.ofSeconds(1));
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
        // Neither path wrote a row, so the stored map stays empty.
        assertTrue(WidgetHost.storedWidgets().isEmpty());
    }

    /** Without an active session the popup hides stop and full screen; setup, open app and close stay. */
    @Test
    public void popupWithoutActiveSessionHidesSessionButtons() throws Exception {
        // A widget is placed but no countdown is started, so the popup opens without an active
        // session.
        int id = WidgetHost.place();
        CdWidgetPopup popup = Robolectric.buildActivity(CdWidgetPopup.class, new Intent(app(), CdWidgetPopup.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Visibility is read only after a second of test clock, once the popup has had time to
        // show its state.
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals(View.GONE, popup.findViewById(R.id.svg_stop).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.svg_fullscreen).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.svg_setup).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.svg_openapp).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.svg_exit).getVisibility());
    }

    /** Full screen sends user action 16 through the launcher activity; setup and open app open their screens; stop waits for "yes". */
    @Test
    public void popupButtonsOpenTheirScreensAndStopWaitsForYes() throws Exception {
        WidgetHost.startCountdown("Tea", 5 * 60000L);
        int id = WidgetHost.place();
        // The start time of the latest session is what the full-screen call must carry as its
        // session id.
        long sid = SessionCache.latestActiveSession().getStartTime();

        // Each press uses a fresh popup, since every press must finish the popup it came from.
        Intent fullScreen = clickInPopup(id, R.id.svg_fullscreen);
        assertEquals(LaunchActivity.class.getName(), fullScreen.getComponent().getClassName());
        // The launcher intent carries the call as a serialized PBL.UxCall in the byte-array extra
        // "uxc", and it must parse back.
        PBL.UxCall call = PBL.UxCall.parseFrom(fullScreen.getByteArrayExtra("uxc"));
        assertEquals(16, call.getUserAction());
        assertEquals(sid, call.getSessionId());
        // The setup screen must receive the same widget id, so the user reconfigures this widget
        // and no other.
        Intent setup = clickInPopup(id, R.id.svg_setup);
        assertEquals(TSAppwidgetConfig.class.getName(), setup.getComponent().getClassName());
        assertEquals(id, setup.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(CdActivity.class.getName(), clickInPopup(id, R.id.svg_openapp).getComponent().getClassName());

        CdWidgetPopup popup = Robolectric.buildActivity(CdWidgetPopup.class, new Intent(app(), CdWidgetPopup.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Stop opens the confirmation; the negative button is pressed instead of the positive one.
        popup.findViewById(R.id.svg_stop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        // The same start time one second later shows the session was neither stopped nor replaced.
        assertEquals(sid, SessionCache.latestActiveSession().getStartTime());
    }

    // Builds a new popup for the widget id, waits a test second, presses the given button, asserts
    // the popup finishes and returns the activity it started. getNextStartedActivity takes the
    // intent out of the shadow's queue, so calls must run in order and nothing else may start an
    // activity in between, or the wrong intent comes back.
    private static Intent clickInPopup(int id, int button) {
        CdWidgetPopup popup = Robolectric.buildActivity(CdWidgetPopup.class, new Intent(app(), CdWidgetPopup.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        AppRun.pass(Duration.ofSeconds(1));
        popup.findViewById(button).performClick();
        assertTrue(popup.isFinishing());
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Without the overlay permission the main screen asks for it; with it, a session that is gone gives a toast. */
    @Test
    public void overlayAsksForPermissionAndReportsMissingSession() throws Exception {
        // The main screen is created and given two seconds first because the permission request is
        // looked for on its shadow, not on the service's.
        CdActivity main = Robolectric.buildActivity(CdActivity.class, new Intent()).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        ShadowSettings.setCanDrawOverlays(false);
        WidgetHost.startCountdown("Tea", 5 * 60000L);
        TSBgService service = WidgetHost.runService();
        assertNull(service.overlayView);
        // The request is started for a result, with the overlay settings action and a package: URI
        // naming this app.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app().getPackageName(), asked.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // lastDuration is set before the second run; with permission granted, the service still
        // builds no overlay and shows the toast about the missing session.
        DebugUtils.lastDuration = 424242L;
        service = WidgetHost.runService();
        assertNull(service.overlayView);
        assertEquals("Sorry, a session for overlay wasn't found", ShadowToast.getTextOfLatestToast());
    }
}
