/*
 * Checks the ongoing notification of a running countdown. A countdown is started from the main
 * screen, the TSBgService start it asks for is run by hand, and the notification posted under the
 * tag "com.melretia.NOTIFICATION" with id TimingConfig.secondaryId is read back. One test follows
 * the notification's tap through LaunchActivity to the wheel; the other lets a 2 s countdown run
 * out. The app field carries the activity from countdownNotification to postedNotification, so the
 * former must run first.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melretia.appwidget.TSBgService;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The ongoing status-bar notification of the running countdown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    ActivityController<CdActivity> app;

    /** Starts a countdown of the given length from the main screen and runs the service it asks for. */
    private Notification countdownNotification(long millis) throws Exception {
        AppRun.settle();
        app = Robolectric.buildActivity(CdActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        AppRun.pass(Duration.ofSeconds(2));
        ListJobsTest.startCountdown(app.get(), millis);
        // Robolectric only records service starts, so the test checks that the recorded start is
        // TSBgService and then builds and starts the service itself.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TSBgService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(TSBgService.class, update).create().startCommand(0, 1);
        AppRun.pass(Duration.ofSeconds(2));
        AppRun.pass(Duration.ofSeconds(2));
        return postedNotification();
    }

    private Notification postedNotification() {
        NotificationManager nm = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns null when nothing has been posted under this tag and id.
        return shadowOf(nm).getNotification("com.melretia.NOTIFICATION", TimingConfig.secondaryId);
    }

    @Test
    public void runningCountdownShowsItsProgressAndATapOpensIt() throws Exception {
        Notification n = countdownNotification(5 * 60000L);
        assertEquals("Presenter", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        int progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(progress < 100);
        // The text starts with the same percentage as the progress value, for example "37% ".
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(progress + "% "));

        // The tap goes through the launcher to the main screen, which opens the session on the wheel.
        com.evvivio.util.SessionUtil.sendSessionMessage(14, null, 0); // leave the wheel for the list first
        AppRun.pass(Duration.ofSeconds(1));
        // The saved intent is the one inside the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        // The activity that LaunchActivity starts is handed to the running CdActivity as a new
        // intent instead of opening a second instance.
        app.newIntent(shadowOf(launcher).getNextStartedActivity());
        AppRun.pass(Duration.ofSeconds(2));
        Fragment page = app.get().getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        assertEquals(SessionWheelFragment.class, page.getClass());
        SessionWrapper running = SessionCache.latestActiveSession();
        // The wheel must show the latest active session, the countdown the notification stands
        // for.
        assertEquals(running.getStartTime(), ((SessionWheelFragment) page).getSession().getStartTime());
    }

    @Test
    public void dueCountdownNotificationSaysArrived() throws Exception {
        countdownNotification(2000L);
        Thread.sleep(2000); // the app reads the wall clock
        AppRun.pass(Duration.ofSeconds(2));
        Notification n = postedNotification();
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Arrived"));
        // Once the countdown is due, the progress stays at its maximum of 100.
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
    }
}
