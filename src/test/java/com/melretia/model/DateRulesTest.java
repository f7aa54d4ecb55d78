/*
 * Checks date rules by passing a TimeToDef to SessionPbBase_DateTime.calcTimeTo_testable on a
 * fixed clock and reading back the ProgressTimer it fills. The walk helpers reset a new timer to
 * NOW, run the calculation against that same NOW and return the timer, so each expectation is
 * measured from one Monday midday. Recurring rules are read from the timer's elapsed instant.
 * One-off targets are read from its end time, which shows whether the target lies before now.
 */
package com.melretia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvivio.util.ProgressTimer;
import com.melretia.pb.PB;

import org.joda.time.DateTime;
import org.junit.Test;

/** The rules the date-based jobs rest on: the next occurrence of a TimeToDef and the past-target branch. */
public class DateRulesTest {

    // A Monday, 12:30.
    private static final long NOW = new DateTime(2026, 12, 14, 12, 30).getMillis();

    private static ProgressTimer walk(String rrule, PB.DateTimePartial.Builder anchor) throws Exception {
        return walk(PB.TimeToDef.newBuilder().setRRule(rrule).setDateTimePartialOfStart(anchor));
    }

    /**
     * The timer is reset to NOW before the call and NOW is passed again, so the timer and the rule
     * read the same clock.
     */
    private static ProgressTimer walk(PB.TimeToDef.Builder timeToDef) throws Exception {
        ProgressTimer timer = new ProgressTimer(-1, -1);
        timer.resetTo(NOW);
        SessionPbBase_DateTime.calcTimeTo_testable(timer, timeToDef, NOW, -2);
        return timer;
    }

    /**
     * The next occurrence is the instant held in the timer's elapsed value once the walk is done.
     */
    private static long next(String rrule, PB.DateTimePartial.Builder anchor) throws Exception {
        return walk(rrule, anchor).getElapsed().getMillis();
    }

    private static PB.DateTimePartial.Builder at(int hour, int minute) {
        return PB.DateTimePartial.newBuilder().setHourOfDay(hour).setMinuteOfHour(minute);
    }

    @Test
    public void nextOccurrenceOfEachFrequency() throws Exception {
        // From Monday 12:30, today's 9:00 has already passed, so a daily rule moves to Tuesday at
        // 9:00.
        assertEquals(new DateTime(2026, 12, 15, 9, 0).getMillis(), next("FREQ=DAILY", at(9, 0)));
        // Wednesday is the first listed weekday after now, two days ahead.
        assertEquals(new DateTime(2026, 12, 16, 9, 0).getMillis(), next("FREQ=WEEKLY;BYDAY=WE", at(9, 0)));
        // An upcoming weekly alarm (as a set-alarm request makes) starts on the first day its rule lists.
        assertEquals(new DateTime(2026, 12, 15, 18, 45).getMillis(), walk(PB.TimeToDef.newBuilder()
                .setRRule("FREQ=WEEKLY;BYDAY=TU,FR").setAdvanceStart(true).setDateTimePartialOfStart(at(18, 45))).getElapsed().getMillis());
        // The 10th of this month has passed, so the rule rolls into the next month, across the
        // turn of the year.
        assertEquals(new DateTime(2027, 1, 10, 9, 0).getMillis(), next("FREQ=MONTHLY", at(9, 0).setDayOfMonth(10)));
        // The 9th of March has passed this year, so the yearly rule moves to next year.
        assertEquals(new DateTime(2027, 3, 9, 9, 0).getMillis(), next("FREQ=YEARLY", at(9, 0).setMonthOfYear(3).setDayOfMonth(9)));
    }

    @Test
    public void aOneOffTargetInThePastEndsBeforeNow() throws Exception {
        // convertPbWTypeIfNeeded turns a to-time session whose end lies before now into a count-up.
        ProgressTimer past = walk(SessionPbBase_DateTime.RRULE_ONE_SHOT, at(9, 0).setYear(2026).setMonthOfYear(12).setDayOfMonth(1));
        // A one-off with a full date earlier this month keeps that date as its end, which lies
        // before now.
        assertEquals(new DateTime(2026, 12, 1, 9, 0).getMillis(), past.getEndTime());
        assertTrue(past.getEndTime() < NOW);

        // With only hour and minute given, today's 13:00 is still ahead, so the end is not before
        // now.
        ProgressTimer later = walk(SessionPbBase_DateTime.RRULE_ONE_SHOT, at(13, 0));
        assertEquals(new DateTime(2026, 12, 14, 13, 0).getMillis(), later.getElapsed().getMillis());
        assertFalse(later.getEndTime() < NOW);

        // Set in November for 31 December: the day goes into its own month, not into November.
        long november = new DateTime(2026, 11, 20, 12, 0).getMillis();
        // This timer is built by hand because walk always uses NOW as its clock.
        ProgressTimer newYearsEve = new ProgressTimer(-1, -1);
        newYearsEve.resetTo(november);
        SessionPbBase_DateTime.calcTimeTo_testable(newYearsEve, PB.TimeToDef.newBuilder().setRRule(SessionPbBase_DateTime.RRULE_ONE_SHOT)
                .setDateTimePartialOfStart(at(23, 0).setYear(2026).setMonthOfYear(12).setDayOfMonth(31)), november, -2);
        assertEquals(new DateTime(2026, 12, 31, 23, 0).getMillis(), newYearsEve.getEndTime());
    }

    @Test
    public void anUpcomingStartKeepsItsYearAndDropsALeadingCount() throws Exception {
        // An upcoming one-off set two years ahead keeps that year and is not moved to a nearer
        // occurrence.
        assertEquals(new DateTime(2028, 3, 9, 9, 0).getMillis(), walk(PB.TimeToDef.newBuilder().setRRule(SessionPbBase_DateTime.RRULE_ONE_SHOT)
                .setAdvanceStart(true).setDateTimePartialOfStart(at(9, 0).setYear(2028).setMonthOfYear(3).setDayOfMonth(9))).getElapsed().getMillis());
        // With COUNT=2 at the front, the daily rule still gives tomorrow at 9:00, the same as a
        // plain daily rule.
        assertEquals(new DateTime(2026, 12, 15, 9, 0).getMillis(), walk(PB.TimeToDef.newBuilder().setRRule("COUNT=2;FREQ=DAILY")
                .setAdvanceStart(true).setDateTimePartialOfStart(at(9, 0))).getElapsed().getMillis());
    }
}
