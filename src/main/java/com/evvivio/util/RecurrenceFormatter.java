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
        return DateUtils.getDayOfWeekString(toCalendarDay(day), count);
    }

    /**
     * Converts a day index (0 or 7 for Sunday, 1 for Monday, ...)
     * to a {@link Calendar} day such as {@link Calendar#SUNDAY}
     */
    private static int toCalendarDay(int weekDay) {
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
    public static String formatRecurrence(Context ctx, Resources r, com.google.b.d.l rrule, boolean useEndDate) {
        // Both branches are empty, so the end text starts empty.
        String endWords = useEndDate ? "" : "";
        if (useEndDate) {
            // Until
            if (rrule.g() != null) {
                try {
                    com.google.b.d.d realUntildate = rrule.g();
                    // Builds the end date from the rule's until-date parts on top of the current
                    // time.
                    DateTime lastDate = (new DateTime()).s(0).j(realUntildate.d())
                            .k(realUntildate.e()).m(realUntildate.f());

                    endWords = r.getString(R.string.endByDate,
                            org.joda.time.e.a_2.a().a(lastDate));
                } catch (TimeFormatException exc) {
                    // an end date that cannot be formatted is left out
                }
            }

            // COUNT
            if (rrule.h() > 0) {
                int rc2 = rrule.h();
                endWords = endWords + r.getQuantityString(R.plurals.endByCount, rc2, rc2);
            }
        }

        int interval = rrule.i();
        // An interval of zero or below is treated as 1, giving correct plural forms.
        if (interval <= 1) {
            interval = 1;
        }
        String configLabel = null;
        switch (rrule.e()) {
            case DAILY:
                configLabel = r.getQuantityString(R.plurals.daily, interval, interval)
                        + endWords;
                break;

            case WEEKLY:
                if (rrule.t()) {
                    configLabel = r.getString(R.string.every_weekday)
                            + endWords;
                } else {
                    int s2 = rrule.s();
                    // A single day uses the long day name; several use the medium form.
                    int count = s2 == 1
                            ? DateUtils.LENGTH_LONG
                            : DateUtils.LENGTH_MEDIUM;

                    String endings = "";
                    StringBuilder s1 = new StringBuilder();

                    if (rrule.s() > 0) {
                        Iterator<com.google.b.d.q> days = rrule.j().iterator();
                        while (days.hasNext()) {
                            s1.append(
                                    getDayOfWeekName(days.next().b(), count)
                            );

                            if (days.hasNext()) {
                                s1.append(", ");
                            }
                        }

                        endings = s1.toString();
                    } else {
                        SessionUtil.showToast(ctx, "Sorry, but we're having a problem.\n"
                                + "Please contact me and tell me what you tried to do. Thanks, Dana (the developer)");
                        DebugUtils.logCrashFormat("todo:a5 -- rRule=%s", rrule == null ? "null" : rrule.d());

                        endings = "Error:a5 (no days count)";
                    }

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

        // Remains null for any frequency not listed above.
        return configLabel;
    }
}
