package com.evvivio.util;

import com.melretia.DebugUtils;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;

import java.util.Calendar;

import org.joda.time.DateTime;

public class RecurrenceUtils {

    private static final String tag = RecurrenceUtils.class.getSimpleName();

    /**
     * Returns the delay until the next visible change of a timer at this many millis: daily ticks
     * above two weeks, hourly above one day, per minute from two to 24 hours, otherwise per
     * second. Exactly 24 hours falls to the per-second case.
     */
    public static long getTickInterval(long millis, boolean countdown) {
        if (countdown) {
            if (millis > 14 * 24 * 3600000) { // 2 weeks
                // Callers pass true for a time that grows (a count-up or an overrun), shown rounded
                // down: it changes at the next whole unit, e.g. 90,300 ms in the per-second case
                // waits 1000 - 300 = 700 ms.
                return (24 * 3600000) - millis % (24 * 3600000);
            } else if (millis > 24 * 3600000) { // 1 day
                return (3600000) - millis % (3600000);
            } else if (millis < 24 * 3600000 && millis >= 2 * 3600000) { // 2 hours
                return (60 * 1000) - millis % (60 * 1000);
            } else {
                return 1000 - millis % 1000;
            }
        } else {

            if (millis > 14 * 24 * 3600000) { // 2 weeks
                // A time left, shown rounded up, changes when it falls to the unit below: 90,300 ms
                // waits 300 ms, and a whole 90,000 ms a full unit, never 0 (no refresh to callers).
                return (millis - 1) % (24 * 3600000) + 1;
            } else if (millis > 24 * 3600000) { // 1 day
                return (millis - 1) % (3600000) + 1;
            } else if (millis < 24 * 3600000 && millis >= 2 * 3600000) { // 2 hours
                return (millis - 1) % (60 * 1000) + 1;
            } else {
                return (millis - 1) % 1000 + 1;
            }
        }
    }

    /**
     * The given day starts with 1 on Sunday, isoDay starts with 1 on Monday.
     */
    public static int toIsoDayOfWeek(final int jodaDay) {

        // Cross-checks the formula against the lookup table: 1 maps to (1+5)%7+1 = 7, 2 maps to 1.
        DebugUtils.assertWithMessage(jodaDayToCalendarDay(jodaDay) == (jodaDay + 5) % 7 + 1, "mistake in formula for %d", jodaDay);
        return (jodaDay + 5) % 7 + 1;
    }

    /**
     * @return difference in days between two weekdays.
     */
    public static int daysBetweenWeekdays(final int wd1Iso, final int wd2Iso) {
        // Days forward from wd2 to wd1 in 0..6, e.g. wd1=1 (Mon), wd2=7 (Sun) gives 1. Adding 7
        // keeps the operand non-negative.
        return (wd1Iso - wd2Iso + 7) % 7;
    }

    /**
     * Sets each field present in pb on the given time and remembers one step for the largest field
     * set; if the result is earlier than millis, it is moved forward by that step.
     */
    public static DateTime toDateTime(final long millis, final PB.DateTimePartialOrBuilder pb, final boolean noYear) {
        DateTime ret = new DateTime(millis);
        org.joda.time.Period durField = null;
        if (!noYear && pb.hasYear()) {
            ret = ret.withYear(pb.getYear());
            durField = org.joda.time.Period.years(1);
        }
        if (pb.hasMonthOfYear()) {
            ret = ret.withMonthOfYear(pb.getMonthOfYear());
            if (durField == null) durField = org.joda.time.Period.years(1);
        }
        if (pb.hasDayOfMonth()) {
            ret = ret.withDayOfMonth(pb.getDayOfMonth());
            if (durField == null) durField = org.joda.time.Period.months(1);
        }
        if (pb.hasHourOfDay()) {
            ret = ret.withHourOfDay(pb.getHourOfDay());
            if (durField == null) durField = org.joda.time.Period.days(1);
        }
        if (pb.hasMinuteOfHour()) {
            ret = ret.withMinuteOfHour(pb.getMinuteOfHour());
            if (durField == null) durField = org.joda.time.Period.hours(1);
        }
        if (pb.hasMillisecondsOfOneSecond()) {
            DebugUtils.assertWithMessage(pb.getMillisecondsOfOneSecond() < 1000, "not supposed to be bigger than 999");
            ret = ret.withMillisOfSecond(pb.getMillisecondsOfOneSecond());
            if (durField == null) durField = org.joda.time.Period.millis(pb.getMillisecondsOfOneSecond());
            DebugUtils.logCrashFormat("just wrong. %s", pb);
        }

        // The time is normalized before comparing with millis, so the step is taken only when the
        // set fields fall in the past.
        ret = ret.minuteOfHour().roundFloorCopy();
        if (ret.isBefore(millis)) {
            // durField stays null when pb sets no field.
            ret = ret.plus(durField);
        }

        return ret;
    }

    @Deprecated
    public static DateTime toDateTimeLegacy(final long millis, final PB.DateTimePartialOrBuilder pb) {
        DebugUtils.assertWithMessage(pb.hasHourOfDay(), "missing H %s", pb);
        DebugUtils.assertWithMessage(pb.hasMinuteOfHour(), "missing M %s", pb);

        // Without a day of month the time rolls forward by one unit when already past; with a day
        // it rolls by a different unit.
        DateTime ret = new DateTime(millis).withHourOfDay(pb.getHourOfDay()).withMinuteOfHour(pb.getMinuteOfHour()).minuteOfHour().roundFloorCopy();

        if (pb.hasDayOfMonth()) {
            ret = ret.withDayOfMonth(pb.getDayOfMonth());
            if (ret.isBefore(millis)) {
                ret = ret.plusMonths(1);
            }
        } else {
            if (ret.isBefore(millis)) {
                ret = ret.plusDays(1);
            }
        }
        return ret;
    }

    public static final int getFirstDayOfWeekIso() {
        final int firstDayOfWeekIso = toIsoDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
        return firstDayOfWeekIso;
    }

    /**
     * @return duration of single session run, in milliseconds.
     */
    public static long getSessionDuration(final SessionModel model) {
        long ret = 0;
        if (model != null && model.hasSessionTimeDef()) {
            ret = model.getSessionTimeDef().getDurationByFields().getMilliseconds();
            // Upper bound is 1000 years in millis; the long cast keeps the product from int
            // overflow.
            DebugUtils.assertWithMessage(ret < (long) 365 * 24 * 60 * 60 * 1000 * 1000, "%d supposed to be an interval. pbW=%s", ret, model);
        }
        return ret;
    }

    /**
     * @param repeatWeekday ISO. that is - 7 is sunday
     * @return number from 0 to 5 - the number of week.
     */
    public static int getWeekIndexInMonth(final DateTime now, final int repeatWeekday) {
        final int firstWeekdayInTheMonthIso = now.withDayOfMonth(1).getDayOfWeek();
        final int day = now.getDayOfMonth();
        // The row of day in a month grid whose weeks start on repeatWeekday, 0 for the first row:
        // (day + 5 - (...+6)%7)/7 is (day - 1 + the grid's cells before the 1st)/7.
        final int weekIndex = (day + 5 - (repeatWeekday - firstWeekdayInTheMonthIso + 6) % 7) / 7;
        return weekIndex;
    }

    /**
     * @param repeatWeekday ISO. that is - 7 is sunday
     * @return number from 0 to 5 - the number of week FROM the END.
     */
    public static int getWeekIndexFromEnd(final DateTime now, final int repeatWeekday) {
        final int lastWeekdayInTheMonthIso = now.dayOfMonth().withMaximumValue().getDayOfWeek();
        final int day = now.dayOfMonth().getMaximumValue() - now.getDayOfMonth() + 1;
        // Same formula as getWeekIndexInMonth, counted from the other end of the month.
        final int weekIndex = (day + 5 - (repeatWeekday - lastWeekdayInTheMonthIso + 6) % 7) / 7;
        return weekIndex;
    }

    public static boolean is24HourFormat() {
        // Formats a time at hour 13 and checks whether "13" appears, which is true only for
        // 24-hour output.
        boolean ret = org.joda.time.format.DateTimeFormat.shortTime().print(new DateTime(0L).withHourOfDay(13)).contains("13");
        return ret;
    }

    // Calendar day (1 is Sunday) to ISO day (1 is Monday).
    @Deprecated
    public static int jodaDayToCalendarDay(final int jodaDay) {

        switch (jodaDay) {
            case 1:
                return 7;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            default:
                // Out of range input returns -1 after logging.
                DebugUtils.logCrashFormat("%s", jodaDay);
                return -1;
        }
    }

    /**
     * @return 0 if no count found - means unlimited count.
     */
    public static long getRruleCount(final String rrule) {

        long count = 0;
        if (rrule != null && rrule.contains("COUNT=")) {
            final int count1 = rrule.indexOf("COUNT=");
            int count2 = rrule.indexOf(";", count1 + "COUNT=".length());
            if (count2 == -1) {
                count2 = rrule.length();
            }
            // Throws NumberFormatException if the COUNT value is not a number.
            count = Long.parseLong(rrule.substring(count1 + "COUNT=".length(), count2));
        }
        return count;
    }

    /*
    * @return null if not found.
    */
    public static int[] parseByDay(final String rrule) {
        // Matches "BYDAY" with or without "=", and day codes with an ordinal prefix such as "1MO"
        // stay 0.
        final int idx = rrule.indexOf("BYDAY");
        if (idx < 0) return null;

        int idxE = rrule.indexOf(";", idx + "BYDAY=".length());
        if (idxE == -1) {
            idxE = rrule.length();
        }
        // Each code maps to an ISO weekday, 1 for Monday to 7 for Sunday.
        final String[] split = rrule.substring(idx + "BYDAY=".length(), idxE).split(",");
        final int[] ret = new int[split.length];
        for (int i = 0; i < ret.length; i++) {
            switch (split[i]) {
                case "MO":
                    ret[i] = 1;
                    break;
                case "TU":
                    ret[i] = 2;
                    break;
                case "WE":
                    ret[i] = 3;
                    break;
                case "TH":
                    ret[i] = 4;
                    break;
                case "FR":
                    ret[i] = 5;
                    break;
                case "SA":
                    ret[i] = 6;
                    break;
                case "SU":
                    ret[i] = 7;
                    break;
            }
        }
        return ret;
    }

    public static long getRruleInterval(String rrule) {
        long ret = 1;
        if (rrule != null && rrule.contains("INTERVAL=")) {
            int firstPos = rrule.indexOf("INTERVAL=");
            final int nextColonPos = rrule.indexOf(";", firstPos + "INTERVAL=".length());
            // An rrule starting with "INTERVAL=" has firstPos 0 and trips this check, though
            // parsing still works.
            DebugUtils.assertWithMessage(firstPos > 0, "suppose to contain 'INTERVAL=' %s", rrule);
            if (nextColonPos == -1)
                ret = Long.parseLong(rrule.substring(firstPos + "INTERVAL=".length()));
            else
                ret = Long.parseLong(rrule.substring(firstPos + "INTERVAL=".length(), nextColonPos));
        }
        return ret;
    }

    /**
     * @return rrule without COUNT field and value.
     */
    public static String removeRruleCount(final String rrule) {
        String ret = rrule;
        if (rrule != null && rrule.contains("COUNT=")) {
            // ";COUNT=" is removed; COUNT at the start of the rrule (firstPos -1) goes with the
            // ';' after it instead.
            int firstPos = rrule.indexOf(";COUNT=");
            final int nextColonPos = rrule.indexOf(";", firstPos + 1);
            String nextPart;
            if (nextColonPos == -1)
                nextPart = "";
            else
                nextPart = rrule.substring(nextColonPos);
            // The following ';' is kept, so "A;COUNT=3;B" becomes "A;B".
            ret = firstPos == -1 ? nextPart.replaceFirst(";", "") : rrule.substring(0, firstPos) + nextPart;
        }
        return ret;
    }

    public static DateTime toDateTimeWithDate(long millis, final PB.DateTimePartialOrBuilder pb) {
        DateTime ret = new DateTime(millis);
        // Hour, minute and second are always applied from pb; month and year only when a day is
        // also present.
        ret = ret.withHourOfDay(pb.getHourOfDay()).withMinuteOfHour(pb.getMinuteOfHour()).withSecondOfMinute(pb.getSecondOfMinute()).withMillisOfSecond(0);

        if (pb.hasDayOfMonth()) {
            if (pb.hasMonthOfYear()) {
                ret = ret.withMonthOfYear(pb.getMonthOfYear());
            }
            if (pb.hasYear()) {
                ret = ret.withYear(pb.getYear());
            }
            // The day goes last, so day 31 is set in its own month, not in a shorter current one.
            ret = ret.withDayOfMonth(pb.getDayOfMonth());
        }

        return ret;
    }


    /**
     * Splits millis into milliseconds, seconds, minutes, hours and days.
     */
    public static void splitMillis(int[] intervalArr, long millis) {
        DebugUtils.assertWithMessage(millis >= 0, "%s", millis);
        intervalArr[0] = (int) (millis % 1000);
        long interval = (millis - intervalArr[0]) / 1000;
        intervalArr[1] = (int) (interval % 60);
        interval = (interval - intervalArr[1]) / 60;
        intervalArr[2] = (int) (interval % 60);
        interval = (interval - intervalArr[2]) / 60;
        intervalArr[3] = (int) (interval % 24);
        // Casting days to int overflows only above about 5.8 million years.
        intervalArr[4] = (int) ((interval - intervalArr[3]) / 24);
    }

    public static long getMillisSinceMidnight() {
        return System.currentTimeMillis() - DateTime.now().withMillisOfDay(0).getMillis();
    }

}
