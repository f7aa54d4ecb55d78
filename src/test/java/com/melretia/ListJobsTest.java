package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvivio.util.SessionUtil;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.model.SessionDatabase;
import com.melretia.ui.ActiveSessionRow;
import com.melretia.ui.AlarmSessionRow;
import com.melretia.ui.PausedSessionRow;
import com.melretia.ui.RecentSessionsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The home and history lists, their row menus, a new session from a plan, rename and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListJobsTest {

    // ---- the user's steps, through the app's own messages and views ----

    static CdActivity startApp() {
        AppRun.settle();
        CdActivity main = Robolectric.buildActivity(CdActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        return main;
    }

    /** Starts the preset countdown with the given length, as the wheel's start button does (UA 7). */
    static SessionWrapper startCountdown(Context ctx, long millis) {
        SessionModel preset = SessionCache.getPbSessionForKey(1);
        SessionWrapper sw = new SessionWrapper(preset);
        sw.setInterval(millis);
        long now = System.currentTimeMillis();
        sw.setClickTs(now);
        android.support.v4.util.LongSparseArray<SessionWrapper> before = SessionCache.getActiveSessions().clone();
        UXReceiver.sendUxCall(ctx, preset.onActivate_GenerateUxCall(sw, now));
        AppRun.pass(Duration.ofSeconds(1));
        return madeSince(before);
    }

    /** Another app asks for an alarm on the given days (ACTION_SET_ALARM); returns the session it made. */
    static SessionWrapper setAlarm(int hour, int minutes, Integer... days) {
        android.support.v4.util.LongSparseArray<SessionWrapper> before = SessionCache.getActiveSessions().clone();
        Robolectric.buildActivity(CdActivity.class, new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, hour).putExtra(AlarmClock.EXTRA_MINUTES, minutes)
                .putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, new ArrayList<>(Arrays.asList(days)))).setup();
        AppRun.pass(Duration.ofSeconds(2));
        return madeSince(before);
    }

    /**
     * Opens the alarm's time in its editor (row menu), picks "Days of the week" on its due, keeps the
     * picker's days and starts it: a new alarm with a repetition. Returns it.
     */
    static SessionWrapper repeatInItsEditor(CdActivity main, SessionWrapper alarm) {
        android.support.v4.util.LongSparseArray<SessionWrapper> before = SessionCache.getActiveSessions().clone();
        menu(row(tab(main, 14), alarm), false);
        pick("Edit time");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        main.findViewById(R.id.session_due).performClick();
        AppRun.settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        AppRun.settle();
        main.getSupportFragmentManager().findFragmentByTag("recurrencePickerDialogFragment").getView()
                .findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        AppRun.settle();
        main.getRootFrame().findButtonByKey("start_time_to").click();
        AppRun.pass(Duration.ofSeconds(2));
        return madeSince(before);
    }

    /** The one active session that was not among those before. */
    static SessionWrapper madeSince(android.support.v4.util.LongSparseArray<SessionWrapper> before) {
        assertEquals(before.size() + 1, SessionCache.countActive());
        for (int i = 0; i < SessionCache.countActive(); i++) {
            if (before.indexOfKey(SessionCache.getActiveSessions().keyAt(i)) < 0) {
                return SessionCache.getActiveSessions().valueAt(i);
            }
        }
        throw new AssertionError("no new session");
    }

    /** Main (14) or History (21): the message the tab button sends. Returns the list on screen. */
    static ListView tab(CdActivity main, int action) {
        SessionUtil.sendSessionMessage(action, null, 0);
        AppRun.pass(Duration.ofSeconds(2));
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        assertEquals(SessionListFragment.class, page.getClass());
        return (ListView) main.findViewById(R.id.list_timers);
    }

    /** Scrolls the list to the session's row and returns it. Rows are keyed by the session's start time. */
    static View row(ListView list, SessionWrapper sw) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItemId(p) == sw.getStartTime()) {
                list.setSelection(p);
                AppRun.settle();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (row.getTag() instanceof SessionWrapper && ((SessionWrapper) row.getTag()).getStartTime() == sw.getStartTime()) {
                        return row;
                    }
                }
            }
        }
        throw new AssertionError("no row for " + sw.getStartTime());
    }

    /** The list position of the session's row, -1 if it has none. */
    static int position(ListView list, SessionWrapper sw) {
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (list.getAdapter().getItemId(p) == sw.getStartTime()) {
                return p;
            }
        }
        return -1;
    }

    /** Taps (or long-presses) the row and returns the titles of the menu that pops up. */
    static List<String> menu(View row, boolean longPress) {
        PopupWindow old = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (old != null) {
            old.dismiss();
        }
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        List<String> titles = new ArrayList<>();
        ListView items = popupItems();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks an item of the menu on screen. */
    static void pick(String title) {
        ListView items = popupItems();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                AppRun.pass(Duration.ofSeconds(2));
                return;
            }
        }
        throw new AssertionError(title + " is not on the menu");
    }

    /** Stops a session with its row menu on the home list. */
    static void stopFromTheHomeList(CdActivity main, SessionWrapper session) {
        menu(row(tab(main, 14), session), false);
        pick("Stop");
    }

    static ListView popupItems() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        assertTrue("no menu", popup.isShowing());
        return find(popup.getContentView(), ListView.class);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row's label and types a new one into the label dialog. */
    static void rename(View row, String typed) {
        row.findViewById(R.id.tv7_session_label).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.pass(Duration.ofSeconds(2));
    }

    // ---- the home list ----
    // Each test uses its own lengths: sessions of other tests may still be listed, and one length is one stored plan.

    @Test
    // A new install, so that the alarm is the first plan stored: key 3, which "Edit time" of a date plan loads.
    @Config(instrumentedPackages = "process.homeList")
    public void homeListShowsTheSessionsInTheirStates() throws Exception {
        // another app has set an alarm for two weekdays
        SessionWrapper alarm = setAlarm(18, 45, Calendar.TUESDAY, Calendar.FRIDAY);
        CdActivity main = startApp();
        SessionWrapper running = startCountdown(main, 5 * 60000L + 1000);
        SessionWrapper stopped = startCountdown(main, 10 * 60000L + 1000);
        stopFromTheHomeList(main, stopped);
        assertFalse(stopped.isActive());

        ListView home = tab(main, 14);
        View runningRow = row(home, running);
        assertEquals(ActiveSessionRow.class, runningRow.getClass());
        assertTrue(text(runningRow, R.id.tv9_session_time).matches("0[45]:\\d\\d"));
        View stoppedRow = row(home, stopped);
        assertEquals(PausedSessionRow.class, stoppedRow.getClass());
        assertEquals("Paused", text(stoppedRow, R.id.tv4_session_state_desc));
        assertEquals("100% \u2022 10:01", text(stoppedRow, R.id.tv9_session_time));
        assertEquals("Tap to add a label", text(stoppedRow, R.id.tv7_session_label));
        assertTrue("the running first", position(home, running) < position(home, stopped));
        home.setSelection(position(home, running));
        Screens.save(main, "home-list");

        ListView history = tab(main, 21);
        assertEquals(RecentSessionsAdapter.class, history.getAdapter().getClass());
        assertTrue("the newest first", position(history, stopped) < position(history, running));
        history.setSelection(position(history, stopped));
        Screens.save(main, "history-list");

        // the alarm made to repeat in its editor is listed too
        SessionWrapper weekly = repeatInItsEditor(main, alarm);
        View weeklyRow = row(tab(main, 14), weekly);
        assertEquals(AlarmSessionRow.class, weeklyRow.getClass());
        assertEquals("Weekly on Tue, Fri", text(weeklyRow, R.id.tv1_session_repeat));
    }

    @Test
    public void rowMenusOfferOnlyWhatTheStateAllows() throws Exception {
        CdActivity main = startApp();
        SessionWrapper running = startCountdown(main, 5 * 60000L + 3000);
        SessionWrapper stopped = startCountdown(main, 10 * 60000L + 3000);
        stopFromTheHomeList(main, stopped);
        ListView home = tab(main, 14);

        List<String> runningMenu = menu(row(home, running), false);
        assertTrue(runningMenu.contains("Stop"));
        assertTrue(runningMenu.contains("Pause"));
        assertFalse(runningMenu.contains("Activate"));
        assertFalse(runningMenu.contains("Delete"));
        List<String> stoppedMenu = menu(row(home, stopped), false);
        assertTrue(stoppedMenu.contains("Activate"));
        assertTrue(stoppedMenu.contains("Edit time"));
        assertFalse(stoppedMenu.contains("Stop"));
        assertFalse(stoppedMenu.contains("Pause"));
        // a long press offers the whole list: delete and export as well
        List<String> stoppedFull = menu(row(home, stopped), true);
        assertTrue(stoppedFull.contains("Delete"));
        assertTrue(stoppedFull.contains("Export"));
    }

    // ---- a new session from a plan ----

    @Test
    public void editTimeOfAStoppedSessionOpensAnEditableCopyOnTheWheel() throws Exception {
        CdActivity main = startApp();
        SessionWrapper stopped = startCountdown(main, 10 * 60000L + 4000);
        stopFromTheHomeList(main, stopped);
        menu(row(tab(main, 14), stopped), false);
        pick("Edit time");

        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        assertEquals(SessionWheelFragment.class, page.getClass());
        SessionWrapper copy = ((SessionWheelFragment) page).getSession();
        assertEquals(-1, copy.getStartTime());
        assertEquals(10 * 60000L + 4000, copy.getInterval());
        assertEquals(stopped.getPbKey(), copy.getPb().getParentPbKey());
    }

    @Test
    public void aNewSessionOpensOnThePageOfItsType() throws Exception {
        CdActivity main = startApp();
        tab(main, 14);
        assertEquals(DateTimeEditFragment.class, newFromPlan(main, "st_from_time"));
        tab(main, 14);
        assertEquals(SessionFragment.class, newFromPlan(main, "st_yearly"));
    }

    /** The call a template row sends (UA 15) for a stored plan of the given type; returns the page it opens. */
    private static Class<?> newFromPlan(CdActivity main, String type) {
        long key = SessionDatabase.getInstance().insertSessionPb(
                PB.SessionPb.newBuilder().setSessionType(type).setCategory(type).build(), 0);
        UXReceiver.sendUxCall(main, PBL.UxCall.newBuilder().setUserAction(15).setSessionId(-1)
                .setSessionCapsule(PBL.SessionCapsule.newBuilder().setCycleNumber(1).setDueTime(0))
                .setBaseSessionPbKey(key).setEventType(1).setTimestamp(System.currentTimeMillis()).build());
        AppRun.pass(Duration.ofSeconds(2));
        return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder).getClass();
    }

    // ---- rename ----

    @Test
    // It restarts the process, so it runs in a sandbox of its own.
    @Config(instrumentedPackages = "process.rename")
    public void renameTrimsTheLabelAndAnEmptyOneClearsIt() throws Exception {
        CdActivity main = startApp();
        SessionWrapper stopped = startCountdown(main, 10 * 60000L + 5000);
        stopFromTheHomeList(main, stopped);

        View row = row(tab(main, 14), stopped);
        rename(row, "  Team talk  ");
        assertEquals("Team talk", SessionCache.getSessionOrNull(stopped.getStartTime()).getLabel());
        assertEquals("Team talk", text(row, R.id.tv7_session_label));

        // the label lasts: after the process is killed and started again the history still has it
        MainScreen.restart(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)));
        main = startApp();
        tab(main, 14);
        assertEquals("Team talk", text(row(tab(main, 21), stopped), R.id.tv7_session_label));

        rename(row(tab(main, 14), stopped), "   ");
        assertFalse(SessionCache.getSessionOrNull(stopped.getStartTime()).getPb().getPbOrBuilder().hasSessionLabel());
        assertEquals("Tap to add a label", text(row(tab(main, 14), stopped), R.id.tv7_session_label));
    }

    // ---- delete ----

    @Test
    // A history of its own, so that deleting its two sessions leaves it empty.
    @Config(instrumentedPackages = "process.delete")
    public void deleteRemovesAStoppedSessionFromTheHistory() throws Exception {
        CdActivity main = startApp();
        SessionWrapper running = startCountdown(main, 5 * 60000L + 6000);
        SessionWrapper stopped = startCountdown(main, 10 * 60000L + 6000);
        stopFromTheHomeList(main, stopped);
        ListView history = tab(main, 21);
        assertTrue(position(history, stopped) >= 0);

        menu(row(history, stopped), true);
        pick("Delete");
        assertEquals(-1, position(history, stopped));
        assertTrue(position(history, running) >= 0);
        assertEquals(-1, position(tab(main, 14), stopped));
        assertEquals(0, SessionDatabase.getInstance().getSessionFlags(stopped.getPbKey())[0]);

        stopFromTheHomeList(main, running);
        menu(row(tab(main, 21), running), true);
        pick("Delete");
        assertEquals(-1, position(history, running));
    }

    @Test
    public void deleteIsRefusedWhileAnActiveSessionUsesTheSamePlan() throws Exception {
        CdActivity main = startApp();
        SessionWrapper running = startCountdown(main, 5 * 60000L + 7000);
        SessionWrapper stopped = startCountdown(main, 5 * 60000L + 7000);
        assertEquals(running.getPbKey(), stopped.getPbKey());
        stopFromTheHomeList(main, stopped);
        assertFalse(menu(row(tab(main, 14), stopped), true).contains("Delete"));
        assertTrue(menu(row(tab(main, 14), stopped), true).contains("Activate"));
    }
}
