/*
 * Turns an iCalendar recurrence rule into a localized, readable label from string and plural
 * resources. When requested, the rule's end (until date, count or both) is built first as a
 * suffix; the frequency then picks the base text. Daily and weekly labels use the interval, weekly
 * ones also list the chosen days, and monthly and yearly use fixed strings. Day names come from
 * DateUtils after mapping day numbers to Calendar constants.
 */
package com.evvivio.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.TimeFormatException;

import com.melretia.DebugUtils;
import com.melretia.presenter.R;

import java.util.Calendar;
import java.util.Iterator;

import org.joda.time.DateTime;

public class RecurrenceFormatter {

    private static String getDayOfWeekName(int day, int count) {
        // count is a DateUtils length constant such as LENGTH_LONG, not a number of days.
        return DateUtils.getDayOfWeekString(toCalendarDay(day), count);
    }

    /**
     * Converts a day index (0 or 7 for Sunday, 1 for Monday, ...)
     * to a {@link Calendar} day such as {@link Calendar#SUNDAY}
     */
    private static int toCalendarDay(int weekDay) {
        // For example, 3 maps to WEDNESDAY; any value outside 0 to 7 throws
        // IllegalArgumentException.
        switch (weekDay) {
            case 0:
            case 7:
                return Calendar.SUNDAY;
            case 1:
                return Calendar.MONDAY;
            case 2:
                return Calendar.TUESDAY;
            case 3:
                return Calendar.WEDNESDAY;
            case 4:
                return Calendar.THURSDAY;
            case 5:
                return Calendar.FRIDAY;
            case 6:
                return Calendar.SATURDAY;
            default:
                throw new IllegalArgumentException("bad day argument: " + weekDay);
        }
    }

    /**
     * Returns a string describing the recurrence, or null for an unhandled frequency
     */
    public static String formatRecurrence(Context ctx, Resources r, com.google.ical.values.RRule rrule, boolean useEndDate) {
        // Starts empty either way; it gains text only when useEndDate is set and the rule has an
        // until date or a count.
        String endWords = useEndDate ? "" : "";
        if (useEndDate) {
            // Until
            if (rrule.getUntil() != null) {
                try {
                    com.google.ical.values.DateValue realUntildate = rrule.getUntil();
                    DateTime lastDate = (new DateTime()).withMillisOfDay(0).withYear(realUntildate.year())
                            .withMonthOfYear(realUntildate.month()).withDayOfMonth(realUntildate.day());

                    // The until date is shown in the locale's short date format; a
                    // TimeFormatException leaves the suffix empty.
                    endWords = r.getString(R.string.endByDate,
                            org.joda.time.format.DateTimeFormat.shortDate().print(lastDate));
                } catch (TimeFormatException exc) {
                    // an end date that cannot be formatted is left out
                }
            }

            // COUNT
            if (rrule.getCount() > 0) {
                // When both are set, the count text follows the date text.
                int rc2 = rrule.getCount();
                endWords = endWords + r.getQuantityString(R.plurals.endByCount, rc2, rc2);
            }
        }

        int interval = rrule.getInterval();
        // An interval of 0 or below is treated as 1 for the plural lookups.
        if (interval <= 1) {
            interval = 1;
        }
        String configLabel = null;
        switch (rrule.getFreq()) {
            case DAILY:
                configLabel = r.getQuantityString(R.plurals.daily, interval, interval)
                        + endWords;
                break;

            case WEEKLY:
                // Exactly five days with neither Saturday nor Sunday (matched with position 0)
                // means Monday to Friday, labelled as every weekday without the interval.
                if (rrule.getByDay().size() == 5 && !rrule.getByDay().contains(new com.google.ical.values.WeekdayNum(0, com.google.ical.values.Weekday.SA)) && !rrule.getByDay().contains(new com.google.ical.values.WeekdayNum(0, com.google.ical.values.Weekday.SU))) {
                    configLabel = r.getString(R.string.every_weekday)
                            + endWords;
                } else {
                    int s2 = rrule.getByDay().size();
                    // A single day uses the long name and several use medium names, e.g. in
                    // English "Monday" versus "Mon, Wed".
                    int count = s2 == 1
                            ? DateUtils.LENGTH_LONG
                            : DateUtils.LENGTH_MEDIUM;

                    String endings = "";
                    StringBuilder s1 = new StringBuilder();

                    if (rrule.getByDay().size() > 0) {
                        Iterator<com.google.ical.values.WeekdayNum> days = rrule.getByDay().iterator();
                        while (days.hasNext()) {
                            // Days are joined with ", " in the rule's own order.
                            s1.append(
                                    getDayOfWeekName(days.next().wday.jsDayNum, count)
                            );

                            if (days.hasNext()) {
                                s1.append(", ");
                            }
                        }

                        endings = s1.toString();
                    } else {
                        // An empty day list shows a toast, logs the rule and uses an error text as
                        // the day list, so a label is still returned.
                        SessionUtil.showToast(ctx, "Sorry, but we're having a problem.\n"
                                + "Please contact me and tell me what you tried to do. Thanks, Dana (the developer)");
                        DebugUtils.logCrashFormat("todo:a5 -- rRule=%s", rrule == null ? "null" : rrule.toIcal());

                        endings = "Error:a5 (no days count)";
                    }

                    // The plural form is chosen by interval, with interval and the day list as
                    // format arguments.
                    configLabel = r.getQuantityString(R.plurals.weekly, interval, interval, endings) + endWords;
                }
                break;

            case MONTHLY:
                configLabel = r.getString(R.string.monthly) + endWords;
                break;

            case YEARLY:
                configLabel = r.getString(R.string.yearly_plain) + endWords;
                break;
        }

        // Frequencies not handled above, such as HOURLY, return null.
        return configLabel;
    }
}
