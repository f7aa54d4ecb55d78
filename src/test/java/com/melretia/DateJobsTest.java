/*
 * Robolectric tests that start the app's main activity and create or edit date-based sessions: a
 * countdown to a date and time, a count-up from a past date, recurrence rules from the picker, a
 * yearly event page, and alarms asked for by another app's ACTION_SET_ALARM intent. Each test acts
 * through real views, dialogs, dispatched touches or the editor's callbacks, lets the app run with
 * AppRun, and then checks the stored session's fields and due time. A new session is found by
 * taking the active sessions before and after an action and asserting that exactly one key was
 * added. Static state is shared across tests: startApp resets the button click throttle, and
 * openRecurrencePicker sets a system property that the @After method clears.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.evvivio.svg.SvgButton;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.TimeFormatter;
import com.melretia.model.AlertOperation;
import com.melretia.model.DateTimeSession;
import com.melretia.model.FromTimeSession;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionPbBase_DateTime;
import com.melretia.model.SessionWrapper;
import com.melretia.model.TimedSession;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.RootFrame;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Date-based sessions, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DateJobsTest {

    /**
     * Runs after every test, so the real spinner selection that openRecurrencePicker turns on
     * never carries over into a later test.
     */
    @After
    public void realSpinnerSelectionOff() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- countdown to a date and time --------------------------------------------------

    @Test
    public void countdownToDateAndTimeIsSavedWithItsTimeDefAndCountsDown() throws Exception {
        CdActivity main = startApp();
        // Taken before anything is saved, so madeSince can single out the one session this test
        // adds.
        java.util.Set<Long> before = active();
        DateTimeEditFragment editor = openEditor(main, DateTimeSession.createNew(0));
        Screens.save(main, "date-editor");
        View page = editor.getView();
        TextView time = page.findViewById(R.id.tt_time);
        // The editor opens on the next full hour; at 14:20, for example, tt_time shows "3:00 PM".
        assertEquals(new DateTime().plusHours(1).withMinuteOfHour(0).toString("h:mm a"), time.getText().toString());

        // Each tagged button is clicked once: one more hour, one more minute, then the AM/PM
        // switch.
        page.findViewWithTag("h+").performClick();
        page.findViewWithTag("m+").performClick();
        page.findViewWithTag("am+").performClick();
        // The expected time follows those clicks. At 14:20 the default 15:00 becomes 16:01, and
        // the AM/PM switch moves it 12 hours to 4:01 AM. Seconds and milliseconds are zeroed so
        // the value can later be compared with the saved due time to the millisecond.
        DateTime target = new DateTime().plusHours(2).withMinuteOfHour(1).plusHours(12).withSecondOfMinute(0).withMillisOfSecond(0);
        assertEquals(target.toString("h:mm a"), time.getText().toString());

        DateTime day = new DateTime().plusDays(3);
        // The date three days ahead is picked through the real dialog; the month is passed 1 to
        // 12, as Joda gives it.
        pickDate(main, editor, day.getYear(), day.getMonthOfYear(), day.getDayOfMonth());
        // Only the date is replaced, so the hour and minute from the clicks stay, even if the
        // 12-hour step crossed midnight.
        target = target.withDate(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth());

        typeLabel(editor, "Dentist");
        AppRun.pass(Duration.ofSeconds(1));
        Screens.save(main, "date-editor-set");
        // The save button is the "fab" field of RootFrame, hit with a touch at its centre.
        tap(main, "fab");
        AppRun.pass(Duration.ofSeconds(2));

        SessionWrapper saved = madeSince(before);
        assertEquals("st_to_time", saved.getSessionType());
        assertEquals("Dentist", saved.getLabel());
        // The start is stored as separate date and time fields under the session's time-to
        // definition, so each field is checked on its own.
        PB.DateTimePartial start = saved.getPb().getSessionTimeDef().getTimeToDef().getDateTimePartialOfStart();
        assertEquals(target.getHourOfDay(), start.getHourOfDay());
        assertEquals(1, start.getMinuteOfHour());
        assertEquals(day.getDayOfMonth(), start.getDayOfMonth());
        // An exact match in milliseconds, which holds only because seconds and milliseconds were
        // cleared in the target.
        assertEquals(target.getMillis(), saved.getDueTime());
        // Saving leaves the editor and shows SessionWheelFragment as the root page.
        assertEquals(SessionWheelFragment.class, page(main).getClass());
        Screens.save(main, "date-counting");
    }

    @Test
    public void theTimePickerAndTheClockDragSetTheTime() throws Exception {
        CdActivity main = startApp();
        DateTimeEditFragment editor = openEditor(main, DateTimeSession.createNew(0));
        TextView time = editor.getView().findViewById(R.id.tt_time);
        // Read the same way the editor's default is derived, so the expected picker result below
        // uses the same hour.
        int defaultHour = new DateTime().plusHours(1).getHourOfDay();

        time.performClick();
        AppRun.settle();
        // The picker is looked up among the editor's child fragments by its tag; assertNotNull
        // fails if clicking the time did not open it.
        RadialTimePickerDialogFragment picker = (RadialTimePickerDialogFragment)
                editor.getChildFragmentManager().findFragmentByTag("time_picker");
        assertNotNull(picker);
        saveDialog("time-picker");
        // Done is pressed without changing anything, so the shown time must stay at the default
        // hour with minute 0.
        picker.doneClickValidateAndCallback();
        AppRun.settle();
        // withTime only builds a value to format; the date part is not compared.
        assertEquals(new DateTime().withTime(defaultHour, 0, 0, 0).toString("h:mm a"), time.getText().toString());

        // A finger pressed on the clock and dragged straight down into the hour ring picks 6 o'clock,
        // in the half of the day the alarm is in.
        Screens.save(main, "date-editor-clock");
        View clock = editor.getView().findViewById(R.id.clock);
        int[] at = new int[2];
        clock.getLocationOnScreen(at);
        // The centre of the clock in screen coordinates, where the touches below are dispatched
        // through the window's decor view.
        float x = at[0] + clock.getWidth() / 2f, y = at[1] + clock.getHeight() / 2f;
        // The drag goes 1.1 times half the clock's smaller side; for a 300 by 400 clock that is
        // 150 times 1.1, or 165 pixels.
        float down = Math.min(clock.getWidth(), clock.getHeight()) / 2f * 1.1f;
        View decor = main.getWindow().getDecorView();
        // All three events share the down time t, with event times 100 ms apart, as one gesture.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + down, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + down, 0));
        AppRun.settle();
        // The half of the day stays as it was: a default hour of 9 gives 6:00 AM, and a default
        // hour of 15 gives 6:00 PM.
        assertEquals(new DateTime().withTime(defaultHour < 12 ? 6 : 18, 0, 0, 0).toString("h:mm a"), time.getText().toString());
    }

    @Test
    public void aPastTargetSaysCountUpFromExpiration() throws Exception {
        CdActivity main = startApp();
        DateTimeEditFragment editor = openEditor(main, DateTimeSession.createNew(0));
        // 9 March 2025 is passed as a target date in the past.
        pickDate(main, editor, 2025, 3, 9);

        View picker = openRecurrencePicker(main);
        CompoundButton repeat = picker.findViewById(com.codetroopers.betterpickers.R.id.repeat_switch);
        // The assertion shows the switch ends up off after one click, so the picker opened with
        // repetition on.
        repeat.performClick();
        assertFalse(repeat.isChecked());
        picker.findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        AppRun.settle();

        // Turning repetition off stores the one-shot rule constant as the cached rule.
        assertEquals(SessionPbBase_DateTime.RRULE_ONE_SHOT, ((SessionPbBase_DateTime) editor.getSession().getPb()).getCachedRRule());
        // The toast text is also the failure message, so a mismatch shows what the app actually
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Count up from expiration: "));
    }

    @Test
    public void anEmptyLabelIsCleared() throws Exception {
        CdActivity main = startApp();
        java.util.Set<Long> before = active();
        DateTimeSession model = DateTimeSession.createNew(0);
        model.setLabel("Old");
        // The label "Old" is set on the model before the editor opens, and the label field must
        // show it.
        DateTimeEditFragment editor = openEditor(main, model);
        assertEquals("Old", ((EditText) editor.getView().findViewById(R.id.tv7_session_label)).getText().toString());

        ((EditText) editor.getView().findViewById(R.id.tv7_session_label)).setText("");
        tap(main, "fab");
        AppRun.pass(Duration.ofSeconds(2));

        // Saving with an empty label field leaves the stored session with no label.
        assertFalse(madeSince(before).hasLabel2());
    }

    // ---- recurring alarm through the recurrence picker -------------------------------

    @Test
    public void weeklyRuleFromTheRecurrencePickerIsStoredWithItsNextOccurrence() throws Exception {
        CdActivity main = startApp();
        java.util.Set<Long> before = active();
        DateTimeEditFragment editor = openEditor(main, DateTimeSession.createNew(0));
        // Opens the picker and returns its root view, with the real spinner selection turned on.
        View picker = openRecurrencePicker(main);
        // The page's one-shot rule "FREQ=DAILY;COUNT=1" reaches the picker without its count.
        assertEquals("FREQ=DAILY", main.getSupportFragmentManager().findFragmentByTag("recurrencePickerDialogFragment")
                .getArguments().getString("bundle_event_rrule"));

        Spinner freq = picker.findViewById(com.codetroopers.betterpickers.R.id.freqSpinner);
        // Index 2 must be the weekly entry; otherwise selecting 2 below would choose a different
        // frequency.
        assertEquals("REPEAT WEEKLY", freq.getAdapter().getItem(2).toString());
        freq.setSelection(2);
        // Besides setting the selection, the spinner's listener is called by hand with the same
        // position 2.
        freq.getOnItemSelectedListener().onItemSelected(freq, null, 2, 2);
        saveDialog("recurrence-picker");
        picker.findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        AppRun.settle();
        // The due time is the top of the next hour, the editor's default.
        DateTime due = new DateTime().plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        // The rule's day code is the first two letters of the due day's English short name,
        // upper-cased: "Wed" gives "WE".
        String byday = due.dayOfWeek().getAsShortText(java.util.Locale.ENGLISH).substring(0, 2).toUpperCase();
        // The rule the picker returns adds WKST=MO before BYDAY.
        assertEquals("FREQ=WEEKLY;WKST=MO;BYDAY=" + byday,
                ((SessionPbBase_DateTime) editor.getSession().getPb()).getCachedRRule());
        assertTrue(((TextView) editor.getView().findViewById(R.id.tv_session_repetition)).getText().toString().startsWith("Weekly on "));

        tap(main, "fab");
        AppRun.pass(Duration.ofSeconds(2));
        SessionWrapper saved = madeSince(before);
        assertEquals("FREQ=WEEKLY;WKST=MO;BYDAY=" + byday, saved.getPb().getSessionTimeDef().getTimeToDef().getRRule());
        // The first weekly occurrence is the default due time itself, since BYDAY names the due
        // day.
        assertEquals(due.getMillis(), saved.getDueTime());
    }

    @Test
    public void anUnparsableRuleIsKeptAndOnlyReported() throws Exception {
        CdActivity main = startApp();
        DateTimeEditFragment editor = openEditor(main, DateTimeSession.createNew(0));
        TextView repetition = editor.getView().findViewById(R.id.tv_session_repetition);
        // A new editor shows "#0 Once" for the one-shot rule.
        assertEquals("#0 Once", repetition.getText().toString());

        // The recurrence callback is called directly with a frequency that is not a valid rule.
        editor.onRecurrenceSet("FREQ=SOMETIMES");
        AppRun.settle();

        // The text is stored unchanged as the cached rule, even though it cannot be parsed.
        assertEquals("FREQ=SOMETIMES", ((SessionPbBase_DateTime) editor.getSession().getPb()).getCachedRRule());
        // After this rule, the repetition text keeps only its "#0 " prefix.
        assertEquals("#0 ", repetition.getText().toString());
        // The editor is still the root page after the bad rule.
        assertEquals(editor, page(main));
    }

    // ---- count up since a date and time ---------------------------------------------

    @Test
    public void aPastDateCountsUpSinceIt() throws Exception {
        CdActivity main = startApp();
        java.util.Set<Long> before = active();
        DateTimeEditFragment editor = openEditor(main, DateTimeSession.createNew(0));
        pickDate(main, editor, 2025, 3, 9);
        // Picking a past date turns the edited session into a TimedSession with a FromTimeSession
        // pb.
        assertTrue(editor.getSession() instanceof TimedSession);
        assertTrue(editor.getSession().getPb() instanceof FromTimeSession);

        tap(main, "fab");
        AppRun.pass(Duration.ofSeconds(2));

        SessionWrapper saved = madeSince(before);
        assertTrue(saved instanceof TimedSession);
        assertEquals("st_from_time", saved.getSessionType());
        // The count-up start is the picked day at the default hour with minute 0; at 14:20 that is
        // 9 March 2025, 15:00.
        DateTime since = new DateTime(2025, 3, 9, 0, 0).withTime(new DateTime().plusHours(1).getHourOfDay(), 0, 0, 0);
        assertEquals(since.getMillis(), saved.getStartTime2());
        assertEquals(SessionWheelFragment.class, page(main).getClass());
        Screens.save(main, "count-up");
    }

    // ---- yearly event page -----------------------------------------------------------

    @Test
    public void yearlyEventPageShowsItsFieldsAndEditsTheLabel() throws Exception {
        CdActivity main = startApp();
        // A yearly session is built directly as a protobuf and stored, without going through an
        // editor.
        PB.SessionPb.Builder yearly = PB.SessionPb.newBuilder().setSessionType("st_yearly")
                .setCategory("Yearly").setSessionLabel("Wedding");
        // It repeats each year on 17 October at 18:30, with advance start set on the time-to
        // definition.
        yearly.getSessionTimeDefBuilder().getTimeToDefBuilder().setRRule("FREQ=YEARLY").setAdvanceStart(true)
                .getDateTimePartialOfStartBuilder().setMonthOfYear(10).setDayOfMonth(17).setHourOfDay(18).setMinuteOfHour(30);
        // The returned key is the base session key that the UX call below refers to.
        long key = SessionDatabase.getInstance().insertSessionPb(yearly.build(), 0);
        // What a session row's '+' sends (RowSessionTitle).
        UXReceiver.sendUxCall(main, PBL.UxCall.newBuilder().setUserAction(15).setSessionId(-1)
                .setSessionCapsule(PBL.SessionCapsule.newBuilder().setCycleNumber(1).setDueTime(0))
                .setBaseSessionPbKey(key).setEventType(1).setTimestamp(System.currentTimeMillis()).build());
        AppRun.pass(Duration.ofSeconds(2));

        SessionFragment yearlyPage = (SessionFragment) page(main);
        View view = yearlyPage.getView();
        EditText label = view.findViewById(R.id.tv7_session_label);
        assertEquals("Wedding", label.getText().toString());
        android.support.v7.widget.RecyclerView fields = view.findViewById(R.id.child_elements);
        // The yearly page lists three field rows: Date, Age and Session details.
        assertEquals(3, fields.getAdapter().getItemCount());
        String shown = texts(fields);
        assertTrue(shown, shown.contains("Date") && shown.contains("Age") && shown.contains("Session details"));
        // The next anniversary is this year's 17 October at 18:30 if that is still ahead; on 1
        // November, for example, it is next year's.
        DateTime anniversary = new DateTime().withDate(new DateTime().getYear(), 10, 17).withTime(18, 30, 0, 0);
        if (!anniversary.isAfterNow()) {
            anniversary = anniversary.plusYears(1);
        }
        assertTrue(shown, shown.contains("Next due: " + anniversary.toString("yyyy-MM-dd")));
        // The Date row shows the event, 17 Oct 18:30 (of this year or the next).
        String date = ((TextView) fields.findViewById(R.id.string_date)).getText().toString();
        // The Date row may show this year's or last year's date, so either formatted value is
        // accepted.
        assertTrue(date, Arrays.asList(TimeFormatter.formatAlarmTime(anniversary.getMillis(), false),
                TimeFormatter.formatAlarmTime(anniversary.minusYears(1).getMillis(), false)).contains(date));
        assertEquals("6:30 PM", ((TextView) fields.findViewById(R.id.string_time)).getText().toString());
        Screens.save(main, "yearly-page");
        // The field list is read-only: a tap on the date opens no picker.
        fields.findViewById(R.id.string_date).performClick();
        AppRun.settle();
        // No child fragment after the tap means no picker dialog was opened.
        assertTrue(yearlyPage.getChildFragmentManager().getFragments().isEmpty());

        label.setText("Our wedding");
        // The IME done action commits the edited label to the page's session.
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.settle();
        assertEquals("Our wedding", yearlyPage.getSession().getLabel());
    }

    // ---- "set alarm" from another app ----------------------------------------------

    @Test
    public void setAlarmIntentCreatesAWeeklyAlarmShownInTheList() throws Exception {
        // There is no startApp here, because the activity is built with the alarm intent itself.
        AppRun.settle();
        java.util.Set<Long> before = active();
        // The days use Calendar numbering, where TUESDAY is 3 and FRIDAY is 6.
        Intent request = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 18)
                .putExtra(AlarmClock.EXTRA_MINUTES, 45)
                .putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, new ArrayList<>(Arrays.asList(Calendar.TUESDAY, Calendar.FRIDAY)))
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Gym")
                .putExtra(AlarmClock.EXTRA_RINGTONE, "content://media/internal/audio/media/7")
                .putExtra(AlarmClock.EXTRA_VIBRATE, true);
        // setup() takes the activity through create, start and resume, so the intent is handled
        // before time passes.
        ActivityController<CdActivity> started = Robolectric.buildActivity(CdActivity.class, request).setup();
        AppRun.pass(Duration.ofSeconds(2));

        SessionWrapper alarm = madeSince(before);
        assertEquals("Gym", alarm.getLabel());
        // Hour and minute go into the rule as BYMINUTE=45 and BYHOUR=18, and the days as
        // BYDAY=TU,FR in the order given.
        assertEquals("FREQ=WEEKLY;BYMINUTE=45;BYHOUR=18;BYDAY=TU,FR", alarm.getPb().getSessionTimeDef().getTimeToDef().getRRule());
        assertEquals(nextAt(18, 45, Calendar.TUESDAY, Calendar.FRIDAY), alarm.getDueTime());
        // The ringtone and vibration from the intent are kept on the operation that runs at the
        // session's end event.
        AlertOperation op = OperationsHelper.getOperation(alarm.getEndEventOpId());
        assertEquals("content://media/internal/audio/media/7", op.getRingtoneUri().toString());
        assertTrue(op.isVibrationEnabled());

        // Recreated, as on a rotation, the page doesn't take its request again; a request that
        // names no time opens the alarm list and makes no alarm.
        before = active();
        // Recreating the activity keeps the same intent, so the unchanged active set shows the
        // request was not taken a second time.
        CdActivity main = started.recreate().get();
        AppRun.pass(Duration.ofSeconds(2));
        assertEquals(before, active());
        // An ACTION_SET_ALARM intent with no extras at all.
        CdActivity bare = Robolectric.buildActivity(CdActivity.class, new Intent(AlarmClock.ACTION_SET_ALARM)).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        assertEquals(before, active());
        assertEquals(SessionListFragment.class, page(bare).getClass());

        // Back from the recreated alarm page leads to the session list.
        main.onBackPressed();
        AppRun.pass(Duration.ofSeconds(2));
        assertEquals(SessionListFragment.class, page(main).getClass());
        Screens.save(main, "alarm-list");
        // The list's TextViews are joined so the check can look for the alarm's label.
        String rows = texts(page(main).getView().findViewById(R.id.list_timers));
        assertTrue(rows, rows.contains("Gym"));

        // Without days the alarm is a one-off at the next 06:05 (today's or tomorrow's, any day of the week).
        before = active();
        Robolectric.buildActivity(CdActivity.class, new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 6).putExtra(AlarmClock.EXTRA_MINUTES, 5).putExtra(AlarmClock.EXTRA_MESSAGE, "Run")).setup();
        AppRun.pass(Duration.ofSeconds(2));
        SessionWrapper once = madeSince(before);
        assertEquals(SessionPbBase_DateTime.RRULE_ONE_SHOT, once.getPb().getSessionTimeDef().getTimeToDef().getRRule());
        // Passing all seven weekdays makes nextAt return the next 06:05 on any day.
        assertEquals(nextAt(6, 5, 1, 2, 3, 4, 5, 6, 7), once.getDueTime());
    }

    @Test
    public void aMidnightWeekendAlarmLeavesHourAndMinuteOutOfTheRule() throws Exception {
        AppRun.settle();
        java.util.Set<Long> before = active();
        Intent request = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 0)
                .putExtra(AlarmClock.EXTRA_MINUTES, 0)
                .putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, new ArrayList<>(Arrays.asList(Calendar.SUNDAY, Calendar.SATURDAY)));
        Robolectric.buildActivity(CdActivity.class, request).setup();
        AppRun.pass(Duration.ofSeconds(2));

        SessionWrapper alarm = madeSince(before);
        // At hour 0 and minute 0 the rule has no BYHOUR or BYMINUTE, and SU,SA keeps the order of
        // the extras.
        assertEquals("FREQ=WEEKLY;BYDAY=SU,SA", alarm.getPb().getSessionTimeDef().getTimeToDef().getRRule());
        assertEquals(nextAt(0, 0, Calendar.SUNDAY, Calendar.SATURDAY), alarm.getDueTime());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static CdActivity startApp() {
        // The buttons' click throttle is static and outlives a test while the clock starts again,
        // so it starts at zero as in a new process.
        ReflectionHelpers.setStaticField(SvgButton.class, "lastClickTime", 0L);
        // Pending work runs before the activity is built.
        AppRun.settle();
        // Started like a tap on the launcher icon.
        CdActivity main = Robolectric.buildActivity(CdActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        return main;
    }

    private static Fragment page(CdActivity main) {
        // The current page is the fragment in the root placeholder.
        return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
    }

    /** Opens the date/time editor page the way the app routes an unsaved date/time session (message 265, page 993). */
    private static DateTimeEditFragment openEditor(CdActivity main, DateTimeSession model) {
        // The cast on return fails if the routed page is not a DateTimeEditFragment.
        SessionUtil.sendSessionMessageDelayed(265, 993, 0, null, -3, new SessionWrapper(model), 0, true);
        AppRun.pass(Duration.ofSeconds(1));
        return (DateTimeEditFragment) page(main);
    }

    /** The due text opens the start-type dialog; "Date with year" opens the date picker, which calls back onDateSet. */
    private static void pickDate(CdActivity main, DateTimeEditFragment editor, int year, int month, int day) throws Exception {
        editor.getView().findViewById(R.id.session_due).performClick();
        AppRun.settle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 0 is clicked below, so its label is checked first to make sure it is the
        // date-with-year choice.
        assertEquals("Date with year", items.getAdapter().getItem(0).toString());
        items.performItemClick(null, 0, 0);
        AppRun.settle();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("select_date");
        assertNotNull(picker);
        saveDialog("date-picker");
        // Callers pass the month 1 to 12, and the callback takes it from 0, so March 2025 is
        // passed in as 2.
        editor.onDateSet(picker, year, month - 1, day);
        // The callback is called directly rather than through the picker's own button, so the
        // dialog is closed here.
        picker.dismiss();
        AppRun.settle();
    }

    /** The page's "DateRepeat" button sends message 52, which opens the recurrence picker. */
    private static View openRecurrencePicker(CdActivity main) {
        // Turned on before the picker is built; the @After method turns it off again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        DateTimeEditFragment editor = (DateTimeEditFragment) page(main);
        SessionUtil.sendSessionMessageDelayed(52, 0, 0, null, System.currentTimeMillis(), editor.getSession(), 0, true);
        AppRun.settle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("recurrencePickerDialogFragment");
        // The picker's root view is returned so callers can find its widgets by the picker
        // library's ids.
        return picker.getView();
    }

    private static void typeLabel(DateTimeEditFragment editor, String text) {
        EditText label = editor.getView().findViewById(R.id.tv7_session_label);
        label.setText(text);
        // The editor action is called as if the keyboard's done key had been pressed.
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps a button the main frame draws (its field name in RootFrame), by a touch at its centre. */
    private static void tap(CdActivity main, String rootFrameField) throws Exception {
        View decor = main.getWindow().getDecorView();
        AppRun.pass(Duration.ofSeconds(1));
        // Reflection reads the named RootFrame field, which is an SvgButton, and then that
        // button's private bounds.
        Field f = RootFrame.class.getDeclaredField(rootFrameField);
        f.setAccessible(true);
        Field b = SvgButton.class.getDeclaredField("bounds");
        b.setAccessible(true);
        Rect r = (Rect) b.get(f.get(main.getRootFrame()));
        // Empty bounds mean the button has not been laid out, and a touch at their centre would
        // miss it.
        assertFalse(rootFrameField + " is not laid out", r.isEmpty());
        // Down and up share one down time t and are 50 ms apart, as a single tap.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        AppRun.settle();
    }

    /**
     * Static state outlives a test here (the session cache and the database singleton), so the sessions
     * of earlier tests may still be active; the session a test made is the one active now that was not before.
     */
    private static java.util.Set<Long> active() {
        java.util.Set<Long> out = new java.util.HashSet<>();
        // Each key of the active-session cache goes into a plain set, so two snapshots can be
        // subtracted.
        for (int i = 0; i < SessionCache.getActiveSessions().size(); i++) {
            out.add(SessionCache.getActiveSessions().keyAt(i));
        }
        return out;
    }

    private static SessionWrapper madeSince(java.util.Set<Long> before) {
        java.util.Set<Long> now = active();
        // For example, a before set of {5, 9} and a current set of {5, 9, 12} leave {12}.
        now.removeAll(before);
        // Fails if the action made no session or more than one.
        assertEquals(1, now.size());
        return SessionCache.getActiveSessions().get(now.iterator().next());
    }

    /** The next of the given weekdays (Calendar numbering) at hour:minute, after now. */
    private static long nextAt(int hour, int minute, int... days) {
        DateTime best = null;
        // Days 0 through 7 cover today and a full week, so the same weekday next week is found
        // once today's time has passed.
        for (int d = 0; d <= 7; d++) {
            DateTime c = new DateTime().plusDays(d).withTime(hour, minute, 0, 0);
            // Joda numbers Monday 1 to Sunday 7; % 7 + 1 turns Sunday into 1 and Monday into 2, as
            // Calendar numbers them.
            int calendarDay = c.getDayOfWeek() % 7 + 1;
            // Keeps the earliest candidate that is still in the future and falls on one of the
            // given days.
            if (c.isAfterNow() && Arrays.stream(days).anyMatch(x -> x == calendarDay) && (best == null || c.isBefore(best))) {
                best = c;
            }
        }
        // At least one day from 1 to 7 must be passed for a candidate to be found.
        return best.getMillis();
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        // Depth first, each TextView adds its text followed by a newline.
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.append(texts(g.getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Draws the latest dialog window into target/screens/<name>.png. */
    private static void saveDialog(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is measured to at most 640 by 1200 pixels before it is drawn.
        Screens.save(dialog.getWindow().getDecorView(), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST), name);
    }
}
