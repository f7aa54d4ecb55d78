/*
 * Formats instants, durations, countdowns and repeat rules into display text for alarm, snooze and
 * timer screens. Most wording comes from Android string resources, and the default locale and time
 * zone apply throughout. The methods are static and mostly independent. appendDifference is shared
 * by appendDuration, formatNow2 and formatElapsedSince, appendCountdown and appendTimePartial
 * serve formatEventAnchor, and formatApproxDuration ends in one of two period formatters. Shared
 * state is the weekday table filled when the class loads and read by formatDate, plus the two
 * period formatters built on first use and then kept. Where a builder from obtainBuilder is handed
 * back to releaseBuilder, its text is read first.
 */
package com.evvivio.util;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.model.AppDefaults;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import java.text.ParseException;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeFormatter
{
	private static final String TAG = TimeFormatter.class.getSimpleName();
    /**
     * Indexed by Joda day-of-week number, 1 for Monday through 7 for Sunday, with slot 0 left
     * empty so those numbers can be used directly as indexes.
     */
    static String[] dayLetters = new String[]{"", "M", "T", "W", "T", "F", "S", "S"};
    /**
     * Filled once by the static block below: slot n holds an instant whose weekday is Joda day n,
     * and formatDate prints a weekday name from it; slot 0 stays zero.
     */
    private static long[] dayOffsets = null;
    /**
     * Built on first use by formatLongPeriod and reused afterwards, so the resource texts read at
     * that first call stay in it.
     */
    private static org.joda.time.format.PeriodFormatter longPeriodFormatter = null;
    /**
     * Built on first use by formatShortPeriod and reused afterwards, holding the resource texts
     * read at that first call.
     */
    private static org.joda.time.format.PeriodFormatter shortPeriodFormatter = null;
    
    private static String[] cachedLabels = null;

    static
    {
        // withDayOfWeek(7) moves the current instant to the Sunday of the current Monday-to-Sunday
        // week, keeping the time of day; every other slot is whole days before or after it.
        long daySpecificDateTimeMillis = DateTime.now().withDayOfWeek(7).getMillis();
        dayOffsets = new long[8];
        dayOffsets[0] = 0;
        dayOffsets[7] = daySpecificDateTimeMillis;
        // Monday to Friday follow that Sunday by one to five days, while Saturday in slot 6 is
        // taken one day before it; each slot only needs the right weekday, not a date in one week.
        dayOffsets[1] = daySpecificDateTimeMillis + DateUtils.DAY_IN_MILLIS;
        dayOffsets[2] = daySpecificDateTimeMillis + (DateUtils.DAY_IN_MILLIS * 2);
        dayOffsets[3] = daySpecificDateTimeMillis + (DateUtils.DAY_IN_MILLIS * 3);
        dayOffsets[4] = daySpecificDateTimeMillis + (DateUtils.DAY_IN_MILLIS * 4);
        dayOffsets[5] = daySpecificDateTimeMillis + (DateUtils.DAY_IN_MILLIS * 5);
        dayOffsets[6] = daySpecificDateTimeMillis - DateUtils.DAY_IN_MILLIS;
    }

    public static String formatBracketedDuration(long millis)
    {
        //this value is shown as infinity
        if (millis == 33000000000000L)
            return "\u2768" + '@' + '\u221e' + "\u2769";
        // mediumTime prints millis as a time of day in the default zone, so the argument is read
        // as an instant rather than as an elapsed span.
        return "\u2768" + org.joda.time.format.DateTimeFormat.mediumTime().print(millis) + "\u2769";
    }

    public static CharSequence formatDayHourMinute(long durationMs, boolean appendBrackets)
    {
        // Components come from truncating division: 90061000 ms gives days 1, hours 1 and minutes
        // 1, printed as the day count with the short day suffix, then "1:01"; the leftover second
        // is dropped.
        int days = (int)(durationMs / DateUtils.DAY_IN_MILLIS);
        int hours = (int)(durationMs % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int)(durationMs % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);

        StringBuilder sb = DebugUtils.obtainBuilder();
        if (appendBrackets)
            sb.append(DebugUtils.leftMarker);
        // Hours and minutes print as H:MM with unpadded hours; with no whole hour the text starts
        // with a fixed "00:", so 125000 ms becomes "00:02".
        if (days > 0)
            sb.append(String.format("%d%s, %d:%02d", days, ResStrings.getString(R.string.days_short), hours, minutes));
        else if (hours > 0)
            sb.append(String.format("%d:%02d", hours, minutes));
        else
            sb.append("00:").append(String.format("%02d", minutes));
        if (appendBrackets)
            sb.append(DebugUtils.rightMarker);
        // The string is read before the builder goes back to releaseBuilder, so the returned value
        // no longer depends on the builder.
        String s = sb.toString();
        DebugUtils.releaseBuilder(sb);
        return s;
    }

    public static CharSequence formatDayHourMinuteSecond(long durationMs, boolean italicWithPlural)
    {
        int days = (int)(durationMs / DateUtils.DAY_IN_MILLIS);
        int hours = (int)(durationMs % DateUtils.DAY_IN_MILLIS / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int)(durationMs % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
        // Seconds are whole seconds modulo 60: 3725000 ms gives hours 1, minutes 2 and seconds 5,
        // printed "1:02:05", while 65000 ms prints "01:05".
        int seconds = (int)((durationMs / 1000) % 60);

        // With at least one day, italicWithPlural picks the plural day resource chosen by the day
        // count instead of the number plus the short day suffix; hours stay unpadded in both
        // forms.
        if (days > 0)
            if (italicWithPlural)
                return String.format("%s, %d:%02d:%02d", ResStrings.getQuantityString(R.plurals.plural_days, days), hours, minutes, seconds);
            else
                return String.format("%d%s, %d:%02d:%02d", days, ResStrings.getString(R.string.days_short), hours, minutes, seconds);
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format("%02d:%02d", minutes, seconds);
    }

    public static String formatTime(long millis)
    {
        // Short date and time in the default locale and zone; formatRelativeDay falls back to it
        // for anything outside its one-day window.
        return org.joda.time.format.DateTimeFormat.shortDateTime().print(millis);
    }

    public static String formatRelativeDay(long millis)
    {
        String result = "";
        // Only instants at most one day from now, in either direction, get a relative label; both
        // bounds are inclusive.
        if (millis - System.currentTimeMillis() <= DateUtils.DAY_IN_MILLIS && System.currentTimeMillis() - millis <= DateUtils.DAY_IN_MILLIS)
        {
            DateTime dt = new DateTime(millis);
            DateTime current = new DateTime();
            // Inside that window an equal weekday counts as today; otherwise a later instant means
            // tomorrow and an earlier one yesterday.
            if (dt.getDayOfWeek() == current.getDayOfWeek())
                result = ResStrings.getString(R.string.today) + ", " + net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, dt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
            else if (dt.isAfter(current))
            {
                // The check accepts the next day of the month, or the first of a month when today
                // is the last day of its month.
                DebugUtils.assertWithMessage(current.getDayOfMonth() + 1 == dt.getDayOfMonth() || dt.getDayOfMonth() == 1 && current.getDayOfMonth() == current.dayOfMonth().getMaximumValue(), "%s %s", current, dt);
                
                // Offsets are compared at both instants; they differ when a daylight-saving change
                // falls between now and dt, and then the zone's short name follows the time so the
                // shown clock time can be placed.
                int currentOffset = DateTimeZone.getDefault().getOffset(current);
                int offset = DateTimeZone.getDefault().getOffset(dt);
                String plusDays = " ";
                if (offset - currentOffset != 0)
                    plusDays += DateTimeZone.getDefault().getShortName(dt.getMillis());
                else
                    plusDays = "";
                // An instant at exactly 00:00 uses the midnight text instead of the tomorrow text;
                // both are followed by the abbreviated clock time.
                result = (dt.getHourOfDay() == 0 && dt.getMinuteOfHour() == 0 ? ResStrings.getString(R.string.at_midnight) : ResStrings.getString(R.string.tomorrow)) + ", " + net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, dt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL) + plusDays ;
            }
            else
                result = ResStrings.getString(R.string.yesterday) + ", " + net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, dt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
        }
        else
            result = formatTime(millis);
        return result;
    }

    private static void appendTimePartial(StringBuilder s, PB.DateTimePartial time, boolean useVoiceVariant)
    {
        // Both hour and minute are expected to be set on the partial before anything is written.
        DebugUtils.assertWithMessage(time.hasHourOfDay(), "%s", time);
        DebugUtils.assertWithMessage(time.hasMinuteOfHour(), "%s", time);
        
        int hourOfDay = time.getHourOfDay();
        // Hour 0 in the spoken variant becomes the midnight text with no colon; the written form
        // prints "0:", and any other hour prints its number and a colon, unpadded.
        if (hourOfDay == 0)
        {
            if (useVoiceVariant)
                s.append(ResStrings.getString(R.string.at_midnight));
            else
                s.append("0:");
        }
        else
        {
            s.append(hourOfDay);
            s.append(":");
        }
        int minuteOfHour = time.getMinuteOfHour();
        // The spoken midnight hour reads its minutes as words; otherwise minutes below 10 are
        // zero-padded, so 7 becomes "07".
        if (useVoiceVariant && hourOfDay == 0)
        {
            // At exactly 00:00 only the midnight text remains; 00:05 spoken becomes the midnight
            // text, the and text, 5 and the minutes plural.
            if (minuteOfHour > 0)
            {
            	s.append(" ");
                s.append(ResStrings.getString(R.string.and));
            	s.append(" ");
                s.append(minuteOfHour);
                s.append(" ");
                s.append(ResStrings.getQuantityString(R.plurals.plural_minutes, minuteOfHour));
            }
        }
        else if (minuteOfHour < 10)
        {
            s.append("0");
            s.append(minuteOfHour);
        }
        else
        {
            s.append(minuteOfHour);
        }
    }

    public static String formatWithPattern(String pattern, org.joda.time.MutableDateTime now)
    {
        // A new formatter is built from the pattern on every call, and printing uses the zone
        // carried by now.
        return org.joda.time.format.DateTimeFormat.forPattern(pattern).print(now);
    }

    public static String formatAlarmTime(long alarmTime, boolean longerFormat)
    {
        String result;
        // Zero means no alarm is set, so it is checked before any distance from the current clock
        // is measured.
        if (alarmTime == 0)
            result = ResStrings.getString(R.string.no_alarm);
        else if (alarmTime - System.currentTimeMillis() > 31536000000L)
            result = org.joda.time.format.DateTimeFormat.forStyle("F-").print(alarmTime);
        else if (alarmTime - System.currentTimeMillis() > DateUtils.WEEK_IN_MILLIS)
            result = org.joda.time.format.DateTimeFormat.forStyle(longerFormat ? "MS" : "L-").print(alarmTime);
        else
        {
            // Despite the local names, currentDay is the start of tomorrow and nextWeek the start
            // of the day after tomorrow, both in the default zone because the zone argument is
            // null.
            org.joda.time.LocalDate tomorrowInterval = org.joda.time.LocalDate.now().plusDays(1);
            DateTime currentDay = tomorrowInterval.toDateTimeAtStartOfDay((DateTimeZone)null);
            DateTime nextWeek = tomorrowInterval.plusDays(1).toDateTimeAtStartOfDay((DateTimeZone)null);

            // After the start of the day after tomorrow a weekday shows, with time in the longer
            // form; after the start of tomorrow, the tomorrow text; still ahead today, the today
            // text; anything not after now gets the past text in parentheses and a date.
            if (nextWeek.isBefore(alarmTime))
                result = org.joda.time.format.DateTimeFormat.forPattern(longerFormat ? "EEE, h:mm a" : "EEEE").print(alarmTime);
            else if (currentDay.isBefore(alarmTime))
                result = ResStrings.getString(R.string.tomorrow) + (longerFormat ? org.joda.time.format.DateTimeFormat.forPattern(", hh:mm a").print(alarmTime) : "");
            else if (alarmTime > System.currentTimeMillis())
            {
                StringBuilder s = DebugUtils.obtainBuilder();
                s.append(ResStrings.getString(R.string.today));

                // An alarm exactly at the start of tomorrow fails the isBefore test above and
                // lands here, so it reads as today at midnight.
                if (currentDay.isEqual(alarmTime))
                    s.append(' ').append(ResStrings.getString(R.string.at_midnight));
                else if (longerFormat)
                {
                    s.append(", ");
                    s.append(org.joda.time.format.DateTimeFormat.shortTime().print(alarmTime));
                }

                result = s.toString();
            }
            else
                result = "(" + ResStrings.getString(R.string.past) + ") " + (longerFormat ? org.joda.time.format.DateTimeFormat.shortDateTime().print(alarmTime) : org.joda.time.format.DateTimeFormat.shortDate().print(alarmTime));
        }
        return result;
    }

    public static void appendDifference(StringBuilder sb, DateTime before, DateTime now, boolean abbreviated)
    {
        // A standard period splits the span into years, months, weeks, days, hours and minutes by
        // calendar rules, so the same length can split differently depending on where it starts.
        org.joda.time.Period durationSince = new org.joda.time.Period(before, now, org.joda.time.PeriodType.standard());
        // Only the largest nonzero unit and at most one later unit are written, and a lower unit
        // is tried only when those between are zero. Example: 1 year, 0 months, 2 weeks and 3 days
        // gives years then weeks, and the days are dropped. Seconds never appear, a span under a
        // minute adds nothing, and when before is later than now every field is negative, so
        // nothing is appended.
        if (durationSince.getYears() > 0)
        {
            sb.append(ResStrings.getFormattedString(abbreviated ? R.string.yr_x : R.string.years_x, durationSince.getYears()));
            
            //next period
            if (durationSince.getMonths() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.mo_x : R.string.months_x, durationSince.getMonths()));
            }
            else if (durationSince.getWeeks() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.wk_x : R.string.weeks_x, durationSince.getWeeks()));
            }
            else if (durationSince.getDays() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.da_x : R.string.days_x, durationSince.getDays()));
            }
        }
        else if (durationSince.getMonths() > 0)
        {
            sb.append(ResStrings.getFormattedString(abbreviated ? R.string.mo_x : R.string.months_x, durationSince.getMonths()));

            //next period
            if (durationSince.getWeeks() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.wk_x : R.string.weeks_x, durationSince.getWeeks()));
            }
            else if (durationSince.getDays() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.da_x : R.string.days_x, durationSince.getDays()));
            }
        }
        else if (durationSince.getWeeks() > 0)
        {
            sb.append(ResStrings.getFormattedString(abbreviated ? R.string.wk_x : R.string.weeks_x, durationSince.getWeeks()));

            //next period
            if (durationSince.getDays() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.da_x : R.string.days_x, durationSince.getDays()));
            }
        }
        else if (durationSince.getDays() > 0)
        {
            // From the day level down the follow-up unit is hours, falling back to minutes;
            // abbreviated only swaps each resource for its short form.
            sb.append(ResStrings.getFormattedString(abbreviated ? R.string.da_x : R.string.days_x, durationSince.getDays()));

            //next period
            if (durationSince.getHours() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.h_x : R.string.hours_x, durationSince.getHours()));
            }
            else if (durationSince.getMinutes() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.m_x : R.string.minutes_x, durationSince.getMinutes()));
            }
        }
        else if (durationSince.getHours() > 0)
        {
            sb.append(ResStrings.getFormattedString(abbreviated ? R.string.h_x : R.string.hours_x, durationSince.getHours()));

            //next period
            if (durationSince.getMinutes() > 0)
            {
                sb.append(", ").append(ResStrings.getFormattedString(abbreviated ? R.string.m_x : R.string.minutes_x, durationSince.getMinutes()));
            }
        }
        else if (durationSince.getMinutes() > 0)
        {
            sb.append(ResStrings.getFormattedString(abbreviated ? R.string.m_x : R.string.minutes_x, durationSince.getMinutes()));
        }
    }

    public static void appendDuration(StringBuilder old, long millis, boolean largerLetters, int debugVariation)
    {
        DebugUtils.assertWithMessage(millis >= 0, "%s", millis);
        DebugUtils.assertWithMessage(millis < 31536000000000L, "%d supposed to be duration", millis);
        // The axis mark is appended only in the two-hour-to-one-day band, flagging a remainder
        // below whole minutes: "+" with largerLetters, otherwise "-".
        String axis = largerLetters ? "+" : "-";
        // Negative input is written with a "(-)" prefix and then formatted by its magnitude.
        if (millis < 0)
        {
            old.append("(-)");
            millis = -millis;
        }
        // From one day up the text comes from appendDifference between now minus millis and now,
        // abbreviated, so at most two calendar units appear.
        if (millis >= DateUtils.DAY_IN_MILLIS)
        {
            // Without largerLetters, a value that is not whole hours is shifted by debugVariation
            // hours first; with debugVariation 0 it is unchanged. The bands below repeat this with
            // minutes and seconds.
            if (!largerLetters)
            {
                if ((millis % DateUtils.HOUR_IN_MILLIS != 0))
                    millis += debugVariation * DateUtils.HOUR_IN_MILLIS;
            }
            DateTime now = DateTime.now();
            DateTime that = now.minus(millis);
            appendDifference(old, that, now, true);
        }
        else if (millis < DateUtils.DAY_IN_MILLIS && millis >= 2 * DateUtils.HOUR_IN_MILLIS)
        {
            if (!largerLetters)
            {
                if ((millis % DateUtils.MINUTE_IN_MILLIS != 0))
                    millis += debugVariation * DateUtils.MINUTE_IN_MILLIS;
            }
            // Example: 2h 30m 15s gives hours 2 and minutes 30, written "2h, 30m" and then the
            // axis mark, because 15 seconds remain.
            org.joda.time.Period duration = new org.joda.time.Period(millis);
            old.append(duration.getHours()).append("h");
            if (duration.getMinutes() > 0)
                old.append(", ").append(duration.getMinutes()).append("m");
            if(millis % DateUtils.MINUTE_IN_MILLIS != 0)
                old.append(axis);
        }
        else
        {
            if (!largerLetters)
            {
                if ((millis % DateUtils.SECOND_IN_MILLIS != 0))
                    millis += debugVariation * 1000;
            }
            // Under two hours a clock form is used: 5400000 ms prints "1:30:00", 90000 ms prints
            // "01:30", and zero appends nothing.
            if (millis >= DateUtils.HOUR_IN_MILLIS)
            {
                org.joda.time.Period duration = new org.joda.time.Period(millis);
                old.append(duration.getHours()).append(":");
                old.append(String.format("%02d", duration.getMinutes())).append(":");
                old.append(String.format("%02d", duration.getSeconds()));
            }
            else if (millis > 0)
            {
                org.joda.time.Period duration = new org.joda.time.Period(millis);
                old.append(String.format("%02d", duration.getMinutes())).append(":");
                old.append(String.format("%02d", duration.getSeconds()));
            }
        }
    }

    public static String formatEventAnchor(PB.EventActionsPbOrBuilder event, boolean isShort)
    {
        StringBuilder s = DebugUtils.obtainBuilder();
        // The anchor code picks the layout; a code not listed leaves the builder empty, so an
        // empty string is returned.
        switch (event.getAnchor())
        {
            case 1:
                // In the long form this case opens with the left marker and an arrow before the
                // countdown text.
                if (!isShort)
                    s.append(DebugUtils.leftMarker).append(DebugUtils.rightArrowChar);
                appendCountdown(s, event.getDeltaFromAnchor(), isShort);
                break;
            case 5:
                // Here the delta is printed as a raw number with a percent sign, not as a time;
                // the short form adds a newline and the passed text.
                s.append(event.getDeltaFromAnchor()).append('%');
                if (isShort)
                    s.append('\n').append(ResStrings.getString(R.string.passed));
                break;
            case 6:
                appendCountdown(s, event.getDeltaFromAnchor(), isShort);
                if (!isShort)
                    s.append(DebugUtils.circleChar);
                break;
            case 9:
                appendCountdown(s, event.getDeltaFromAnchor(), isShort);
                // The closing arrow and right marker are added only in the long form and only for
                // a nonzero delta, since zero already produced the time-is-up text.
                if (!isShort && event.getDeltaFromAnchor() != 0)
                    s.append(DebugUtils.rightArrowChar).append(DebugUtils.rightMarker);
                break;
            case 8:
                s.append(DebugUtils.circleChar);
                // isShort is passed on as useVoiceVariant, so the short form uses the spoken
                // midnight wording from appendTimePartial.
                appendTimePartial(s, event.getDateTimeAnchor(), isShort);
                break;
        }
        String s2 = s.toString();
        DebugUtils.releaseBuilder(s);
        return s2;
    }

    public static String formatApproxDuration(long delta, boolean approx1hLess3days)
    {
        String result = null;
        //if over 1 year (365 days)
        if (delta > 31536000000L)
        {
            // Each band rounds up into the next smaller unit: 400 days gives 1 year and a 35-day
            // remainder, which is one twelfth-year plus part of another, so months becomes 2 and
            // the text is the less_than text followed by 1 year 2 months.
            int years = (int)(delta / 31536000000L);
            int months = (int)((delta - years * 31536000000L) / 2628000000L) + 1;
            // A rounded-up count that reaches a full larger unit is carried: 12 months become one
            // more year, with months reset to 0.
            if (months > 11)
            {
                months = 0;
                years++;
            }
            org.joda.time.Period period = new org.joda.time.Period(years, months, 0, 0, 0, 0, 0, 0);
            result = ResStrings.getString(R.string.less_than) + " " + formatLongPeriod(period);
        }
        //if over 1 month (a twelfth of 365 days)
        else if (delta > 2628000000L)
        {
            // Example: 40 days gives months 1 and about 9.6 days left, one whole week, so weeks
            // becomes 2; 4 or more weeks carry into a month.
            int months = (int)(delta / 2628000000L);
            int weeks = (int)((delta - months * 2628000000L) / DateUtils.WEEK_IN_MILLIS) + 1;
            if (weeks > 3)
            {
                weeks = 0;
                months++;
            }
            org.joda.time.Period period = new org.joda.time.Period(0, months, weeks, 0, 0, 0, 0, 0);
            result = ResStrings.getString(R.string.less_than) + " " + formatLongPeriod(period);
        }
        else if (delta > 7 * DateUtils.DAY_IN_MILLIS)
        {
            // Example: 10 days gives weeks 1 and days 3 + 1 = 4; a count of 7 days carries into a
            // week.
            int weeks = (int)(delta / DateUtils.WEEK_IN_MILLIS);
            int days = (int)((delta - weeks * DateUtils.WEEK_IN_MILLIS) / DateUtils.DAY_IN_MILLIS) + 1;
            if (days > 6)
            {
                days = 0;
                weeks++;
            }
            org.joda.time.Period period = new org.joda.time.Period(0, 0, weeks, days, 0, 0, 0, 0);
            result = ResStrings.getString(R.string.less_than) + " " + formatLongPeriod(period);
        }
        else if (delta > DateUtils.DAY_IN_MILLIS)
        {
            int days = (int)(delta / DateUtils.DAY_IN_MILLIS);
            int hours = (int)((delta - days * DateUtils.DAY_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS);
            int minutes = 0;
            
            // Between one and two days, minutes are kept and rounded up by one while hours stay
            // truncated; from two days on, minutes are dropped and hours are rounded up instead.
            // Example: 1 day 5h 20m gives 1 day, 5 hours, 21 minutes; 3 days 5h gives 3 days, 6
            // hours.
            if (days < 2)
            {
                minutes = (int)((delta % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS)) + 1;
                DebugUtils.logCrashFormat("test if my change is correct: m=%s, time=%s", minutes, delta);
            }
            else
                hours++;

            // Twenty-four rounded hours carry into one more day.
            if (hours > 23)
            {
                hours = 0;
                days++;
            }
            // Days, hours and minutes go into this period.
            org.joda.time.Period period = new org.joda.time.Period(0, 0, 0, days, hours, minutes, 0, 0);
            result = ResStrings.getString(R.string.less_than) + " " + formatLongPeriod(period);
        }
        else if (approx1hLess3days)
        {
            // With the flag set, a span of a day or less is printed exactly by the long formatter,
            // without the less_than prefix.
            org.joda.time.Period period = new org.joda.time.Period(delta);
            result = formatLongPeriod(period);
        }
        else
        {
            //show xx:xx, rounded up by adding one minute
            
            int minutes = (int)(((delta + DateUtils.MINUTE_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS) % 60);
            // Adding one minute before dividing rounds up: 59m30s becomes 60 minutes, giving hours
            // 1 and minutes 0, and zero minutes are not printed. Through formatShortPeriod, the
            // less_than prefix shows only when hours is nonzero.
            int hours = (int)(((delta + DateUtils.MINUTE_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS) % 24);
            org.joda.time.Period period = new org.joda.time.Period(0, 0, 0, 0, hours, minutes, 0, 0);
            result = formatShortPeriod(period);
        }
        return result;
    }

    public static String formatClockTime(DateTime dateTime)
    {
    	// The pattern follows the device's 24-hour setting, read again on every call.
    	return (DateFormat.is24HourFormat(CdApplication.appContext) ? org.joda.time.format.DateTimeFormat.forPattern("HH:mm") : org.joda.time.format.DateTimeFormat.forPattern("h:mm aa")).print(dateTime);
    }

    public static String formatLongPeriod(org.joda.time.Period period)
    {
        if (longPeriodFormatter == null)
        {
            // Years to days print only when nonzero, each followed by the singular or plural
            // resource text chosen by its value. Hours then print even when zero, and minutes and
            // seconds always print with two digits after a colon. Example: 2 days 3 hours gives
            // the day count with its suffix, then 3:00:00.
            longPeriodFormatter = new org.joda.time.format.PeriodFormatterBuilder().printZeroNever().appendYears().appendSuffix(ResStrings.getString(R.string.year_1), ResStrings.getString(R.string.years_x)).appendMonths().appendSuffix(ResStrings.getString(R.string.month_1), ResStrings.getString(R.string.months_x)).appendWeeks().appendSuffix(ResStrings.getString(R.string.week_1), ResStrings.getString(R.string.weeks_x)).appendDays().appendSuffix(ResStrings.getString(R.string.day_1), ResStrings.getString(R.string.days_x)).printZeroIfSupported().appendHours().printZeroAlways().appendSeparator(":").minimumPrintedDigits(2).appendMinutes().appendSeparator(":").appendSeconds().appendSeparator(":").toFormatter();
        }

        return period.toString(longPeriodFormatter);
    }

    public static String formatShortPeriod(org.joda.time.Period period)
    {
        if (shortPeriodFormatter == null)
        {
            // The less_than prefix belongs to the hours field, so it is left out together with
            // zero hours. Only nonzero hours and minutes print, each with its short suffix, and an
            // all-zero period prints nothing.
            shortPeriodFormatter = new org.joda.time.format.PeriodFormatterBuilder().printZeroNever().appendPrefix(ResStrings.getString(R.string.less_than)).appendHours().appendSuffix(ResStrings.getString(R.string.hours_short)).appendMinutes().appendSuffix(ResStrings.getString(R.string.minutes_short)).toFormatter();
        }
        return period.toString(shortPeriodFormatter);
    }

    public static void appendRecurrence(com.google.ical.values.RRule rRule, StringBuilder appendTo)
    {
        // Nothing is appended when either argument is null.
        if (appendTo != null && rRule != null)
            appendTo.append(formatRecurrence(rRule));
    }

    public static void appendRRule(String rrule, StringBuilder appendTo)
    {

        try
        {
        	// The rule text is prefixed with "RRULE:" before parsing; a parse failure is printed
        	// and leaves appendTo unchanged.
        	appendRecurrence(new com.google.ical.values.RRule("RRULE:" + rrule), appendTo);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public static void appendHourMinute(PB.DateTimePartial time, StringBuilder s)
    {
        // A null builder is skipped, but time itself must not be null. Hours are unpadded and
        // minutes padded to two digits, so 9 and 5 give "9:05".
        if (s != null)
        {
            int hOfDay = time.getHourOfDay();
            int mOfHour = time.getMinuteOfHour();

            s.append(hOfDay).append(":");
            if (mOfHour < 10)
            {
                s.append("0");
                s.append(mOfHour);
            }
            else
            {
                s.append(mOfHour);
            }
        }
    }

    public static void showSnoozeButton(boolean isEnabled, long durationMS, TextView tv)
    {
        if (!isEnabled)
        {
        	tv.setText(ResStrings.getString(R.string.snooze_button_disabled));
        }
        else
        {
            long checkedDuration;
            // A zero duration stands for the default snooze period; the label then uses the
            // default text, and otherwise the text for the given minutes.
            if (durationMS == 0)
                checkedDuration = AppDefaults.snoozePeriodMs;
            else
                checkedDuration = durationMS;
            DebugUtils.assertWithMessage(checkedDuration >= 0, "todo: duration=%s", checkedDuration);
            
            StringBuilder sb = DebugUtils.obtainBuilder();
            if (durationMS == 0)
                sb.append(ResStrings.getFormattedString(R.string.default_snooze, AppDefaults.snoozePeriodMs / DateUtils.MINUTE_IN_MILLIS));
            else
                sb.append(ResStrings.getFormattedString(R.string.snooze_for_x_min, durationMS / DateUtils.MINUTE_IN_MILLIS));

            SpannableString spannable = new SpannableString(sb);
            // The underline covers the whole label, from index 0 to its length.
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
            tv.setText(spannable);
            DebugUtils.releaseBuilder(sb);
        }
    }

    /**
     * Builds either a spoken form from plural resources or a compact form with unit letters,
     * depending on useVoiceVariant.
     */
    public static void appendCountdown(StringBuilder stopwatch, long remaining, boolean useVoiceVariant)
    {
        //time left is localized. (variants in several languages)
        if (remaining == 0)
        {
            stopwatch.append(ResStrings.getString(R.string.time_is_up));
        }
    	else
    	{
            // The sign is kept in a flag and the rest works on the magnitude; the flag only picks
            // the remaining or passed text at the end of the spoken form.
            boolean lessDanZero = remaining < 0;

			remaining = Math.abs(remaining);
            // Days are whole days, hours wrap at 24, and minutes and seconds wrap at 60;
            // sub-second remainders are dropped, so 500 ms yields all zeros and no unit text.
            int days = (int) (remaining / (DateUtils.DAY_IN_MILLIS));
            int hours = (int) (remaining / DateUtils.HOUR_IN_MILLIS) % 24;
            int minutes = (int) ((remaining % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
            int seconds = (int) ((remaining / 1000) % 60);

            if (useVoiceVariant)
            {
                // For the ru_RU locale, days are folded into hours and the wording comes from
                // appendHoursMinutesSeconds; that path adds no newline and no remaining or passed
                // text.
                if ("ru_RU".equals(Locale.getDefault().toString()))
                    appendHoursMinutesSeconds(stopwatch, days * 24 + hours, minutes, seconds);
                else
                {
                	Resources resources = CdApplication.appContext.getResources();
                    if (days > 0)
                    {
                    	stopwatch.append(resources.getQuantityString(R.plurals.plural_days, days, days));
                        // The separator after a unit depends on how many later units are nonzero:
                        // two or more give a comma, exactly one gives the and text, and none gives
                        // nothing.
                        if (hours > 0 && minutes > 0 || hours > 0 && seconds > 0 || minutes > 0 && seconds > 0)
                            stopwatch.append(", ");
                        else if (hours > 0 || minutes > 0 || seconds > 0)
                        	stopwatch.append(' ').append(ResStrings.getString(R.string.and)).append(' ');
                    }
                    if (hours > 0)
                    {
                        // When hours are shown and minutes is exactly 30, one hours-and-a-half
                        // plural replaces both, and the minutes block below is skipped;
                        // minutes_and_half does the same for minutes with exactly 30 seconds.
                        if (minutes == 30)
                            stopwatch.append(resources.getQuantityString(R.plurals.plural_hours_and_half, hours, hours));
                        else
                        {
                        	stopwatch.append(resources.getQuantityString(R.plurals.plural_hours, hours, hours));

                            if (minutes > 0 && seconds > 0)
                            	stopwatch.append(", ");
                            else if (minutes > 0 || seconds > 0)
                            	stopwatch.append(' ').append(ResStrings.getString(R.string.and)).append(' ');
                        }
                    }
                    if (minutes > 0 && !(hours > 0 && minutes == 30))
                    {
                        if (seconds == 30)
                        	stopwatch.append(resources.getQuantityString(R.plurals.plural_minutes_and_half, minutes, minutes));
                        else
                        {
                        	stopwatch.append(resources.getQuantityString(R.plurals.plural_minutes, minutes, minutes));

                            if (seconds > 0)
                            	stopwatch.append(' ').append(ResStrings.getString(R.string.and)).append(' ');
                        }
                    }
                    if (seconds > 0 && !(minutes > 0 && seconds == 30))
                    	stopwatch.append(resources.getQuantityString(R.plurals.plural_seconds, seconds, seconds));
                    // The spoken form ends with a newline, then the remaining text for negative
                    // input or the passed text otherwise.
                    stopwatch.append('\n');
                    if (lessDanZero)
                        stopwatch.append(ResStrings.getString(R.string.remaining));
                    else
                        stopwatch.append(ResStrings.getString(R.string.passed));
                }
            }
            else
            {
                // The compact form uses d, h, m and s suffixes with the same separator rules, with
                // " & " in place of the and text: 1 day 2 h 3 min gives "1d, 2h & 3m", and adding
                // 4 s gives "1d, 2h, 3m & 4s". It adds no sign or trailing text.
                if (days > 0)
                {
                    stopwatch.append(days).append("d");
                    if (hours > 0 && minutes > 0 || hours > 0 && seconds > 0 || minutes > 0 && seconds > 0)
                        stopwatch.append(", ");
                    else if (hours > 0 || minutes > 0 || seconds > 0)
                        stopwatch.append(" & ");
                }
                if (hours > 0)
                {
                    stopwatch.append(hours).append("h");

                    if (minutes > 0 && seconds > 0)
                        stopwatch.append(", ");
                    else if (minutes > 0 || seconds > 0)
                        stopwatch.append(" & ");
                }
                if (minutes > 0)
                {
                    stopwatch.append(minutes).append("m");

                    if (seconds > 0)
                        stopwatch.append(" & ");
                }
                if (seconds > 0)
                {
                    stopwatch.append(seconds).append("s");
                }
            }
    	}
    }

    //Russian plural forms
    private static String appendHoursMinutesSeconds(StringBuilder sb, int hours, int minutes, int seconds)
    {
        // Each unit picks one of three resource forms from its value: a last digit of 0, or 11 to
        // 19, uses the x form; a last digit of 1 the single form; 2 to 4 the few form; the rest
        // the x form. So 21 takes the single form, 22 the few form and 12 the x form.
        if (hours > 0)
        {
            if (hours % 10 == 0 || hours > 10 && hours < 20)
                sb.append(ResStrings.getFormattedString(R.string.hours_x, hours));
            else if (hours % 10 == 1)
                sb.append(ResStrings.getFormattedString(R.string.hour_1, hours));
            else if (hours % 10 <= 4)
                sb.append(ResStrings.getFormattedString(R.string.hours_few, hours));
            else
                sb.append(ResStrings.getFormattedString(R.string.hours_x, hours));

            // Separators follow the rule used in appendCountdown: a comma when both later units
            // are nonzero, the and text when only one is.
            if (minutes > 0 && seconds > 0)
                sb.append(',').append(' ');
            else if (minutes > 0 || seconds > 0)
                sb.append(' ').append(ResStrings.getString(R.string.and)).append(' ');
        }
        if (minutes > 0)
        {
            if (minutes % 10 == 0 || minutes > 10 && minutes < 20)
                sb.append(ResStrings.getFormattedString(R.string.minutes_x, minutes));
            else if (minutes % 10 == 1)
                sb.append(ResStrings.getFormattedString(R.string.minute_1, minutes));
            else if (minutes % 10 <= 4)
                sb.append(ResStrings.getFormattedString(R.string.minutes_few, minutes));
            else
                sb.append(ResStrings.getFormattedString(R.string.minutes_x, minutes));

            if (seconds > 0)
                sb.append(' ').append(ResStrings.getString(R.string.and)).append(' ');
        }
        if (seconds > 0)
        {
            if (seconds % 10 == 0 || seconds > 10 && seconds < 20)
                sb.append(ResStrings.getFormattedString(R.string.seconds_x, seconds));
            else if (seconds % 10 == 1)
                sb.append(ResStrings.getFormattedString(R.string.second_1, seconds));
            else if (seconds % 10 <= 4)
                sb.append(ResStrings.getFormattedString(R.string.seconds_few, seconds));
            else
                sb.append(ResStrings.getFormattedString(R.string.seconds_x, seconds));
        }
        // The whole builder content is returned, including anything it held before this call;
        // appendCountdown ignores the returned value.
        sb.trimToSize();
        return sb.toString();
    }

    public static String formatNow2(DateTime now, DateTime nowRound)
    {
    	StringBuilder b = DebugUtils.obtainBuilder();
        // A difference of two hours or less in either direction yields an empty string; beyond
        // that, the clock-moved text names the direction and the span.
        if (nowRound.isAfter(now))
        {
            if (nowRound.isAfter(now.plusHours(2)))
            {
                b.append(ResStrings.getString(R.string.system_clock_moved)).append(" ").append(ResStrings.getString(R.string.forward)).append(" ");
                // The earlier instant is passed first so the period is positive and
                // appendDifference writes something. Example: nowRound three hours after now gives
                // the forward text followed by a three-hour span.
                appendDifference(b, now, nowRound, false);
            }
        }
        else if (nowRound.isBefore(now))
        {
            if (nowRound.isBefore(now.minusHours(2)))
            {
                b.append(ResStrings.getString(R.string.system_clock_moved)).append(" ").append(ResStrings.getString(R.string.backwards)).append(" ");
                appendDifference(b, nowRound, now, false);
            }
        }
        else
        {
            // Only exactly equal instants reach this branch, which reports the device's hour
            // format.
            b.append(android.text.format.DateFormat.is24HourFormat(CdApplication.appContext) ? "24H Format" : "12h am/pm Format");
        }
        
        String s = b.toString();
        DebugUtils.releaseBuilder(b);
        return s;
    }

    public static void appendRepeatSchedule(StringBuilder stringBuilder, PB.TimeToDef definition, boolean detailed)
    {
        // A missing rule is logged and does not stop the call; the plain start-time branch below
        // then handles the definition.
        if (!definition.hasRRule())
            DebugUtils.logCrashFormat("missing ical. (%s)", definition.toString());
        DebugUtils.assertWithMessage(!definition.hasInstanceCycle() || definition.getInstanceCycle() == 1 || definition.getRRule().contains("YEARLY"), "not supported yet: %s", definition);

        //If there is ical.
        if (definition.hasRRule())
        {
            if (definition.hasRRule())
            {
                try
                {
                    PB.DateTimePartial start = definition.getDateTimePartialOfStart();
                    // A date is written only when the start has a year or month. The extra space
                    // after it is added only when hour and minute are both nonzero, and one space
                    // is always added before the time.
                    if (start.hasYear() || start.hasMonthOfYear())
                    {
                        appendDate(stringBuilder, start);
                        if (start.getHourOfDay() != 0 && start.getMinuteOfHour() != 0)
                            stringBuilder.append(' ');
                    }

                    stringBuilder.append(' ');
                    appendHourMinute(start, stringBuilder);
                    // Only the detailed form parses and appends the recurrence text; a parse
                    // failure appends "err:" and the raw rule instead.
                    if (detailed)
                    {
                        stringBuilder.append(' ');
                        appendRecurrence(new com.google.ical.values.RRule("RRULE:" + definition.getRRule()), stringBuilder);
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    stringBuilder.append("err:" + definition.getRRule());
                }
            }
        }
        //If there is no ical, but there is a plain old time.
        else if (definition.hasDateTimePartialOfStart())
        {
            PB.DateTimePartial start = definition.getDateTimePartialOfStart();
            DebugUtils.assertWithMessage(start.hasHourOfDay(), "%s", definition);
            DebugUtils.assertWithMessage(start.hasMinuteOfHour(), "%s", definition);

            //Add hour & minute
            if (-1 != start.getHourOfDay() || -1 != start.getMinuteOfHour())
            {
                int hOfDay = start.getHourOfDay();
                int mOfHour = start.getMinuteOfHour();

                stringBuilder.append(hOfDay).append(":");
                if (mOfHour < 10)
                {
                    stringBuilder.append("0");
                    stringBuilder.append(mOfHour);
                }
                else
                {
                    stringBuilder.append(mOfHour);
                }
                stringBuilder.append(" ");
            }
        }
    }

    public static String formatNextOccurrence(int hours, int minutes, String rrule)
    {
        // Now is floored to the minute, so alarmTime built from it has zero seconds and
        // milliseconds, and an alarm set for the current minute does not count as before now.
        DateTime now = DateTime.now().minuteOfHour().roundFloorCopy();
        int currentOffset = DateTimeZone.getDefault().getOffset(now);
        String result = null;

        // alarmTime is today's date at the given hour and minute in the default zone.
        DateTime alarmTime = now.withHourOfDay(hours).withMinuteOfHour(minutes);


        //If this time is in the past, then the next alarm will be in the future
        if (alarmTime.isBefore(now))
        {
            // The step follows the frequency text found in the rule, with a null rule treated as
            // daily. Example: at 10:15, an alarm for 09:00 with no rule moves to 09:00 tomorrow.
            // An unrecognised frequency is logged and the time stays in the past.
            if (rrule == null || rrule.contains("FREQ=DAILY"))
                alarmTime = alarmTime.plusDays(1);
            else if (rrule.contains("FREQ=WEEKLY"))
                alarmTime = alarmTime.plusWeeks(1);
            else if (rrule.contains("FREQ=MONTHLY"))
                alarmTime = alarmTime.plusMonths(1);
            else if (rrule.contains("FREQ=YEARLY"))
                alarmTime = alarmTime.plusYears(1);
            else
                DebugUtils.logCrashFormat("todo: %s", rrule);
        	
        	// As in formatRelativeDay, the zone's short name is appended when the UTC offset at
        	// the alarm differs from the offset now.
        	int alarmOffset = DateTimeZone.getDefault().getOffset(alarmTime);
            String daysOffset = "";
            if (alarmOffset - currentOffset != 0)
                daysOffset = " " + DateTimeZone.getDefault().getShortName(alarmTime.getMillis());

            StringBuilder sb = DebugUtils.obtainBuilder();
            sb.append(net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, alarmTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
            sb.append(daysOffset);
            sb.append(", ");
            // Daily alarms show the tomorrow text, or the midnight text for 00:00; other
            // frequencies show the date of the next occurrence.
            if (rrule == null || rrule.contains("FREQ=DAILY"))
                sb.append((hours == 0 && minutes == 0 ? ResStrings.getString(R.string.at_midnight) : ResStrings.getString(R.string.tomorrow)));
            else
                sb.append(net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, alarmTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            result = sb.toString();
            DebugUtils.releaseBuilder(sb);
        }

        //If this alarm hasn't passed yet, the next time that it goes off is today
        else
        {
            // The alarm still lies ahead today, so its time is followed by the set-for-today text.
            StringBuilder sb = DebugUtils.obtainBuilder();
            sb.append(net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, alarmTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
            sb.append(", ");
            sb.append(ResStrings.getString(R.string.set_alarm_to_today));
            result = sb.toString();
            DebugUtils.releaseBuilder(sb);
        }
        return result;
    }

    private static void appendDate(StringBuilder s, PB.DateTimePartial start)
    {
        int month = start.getMonthOfYear();
        int day = start.getDayOfMonth();
        // The date is built in the current year. Month is set before day so the day is checked
        // against the saved month, for example a saved 31 March while today is in February.
        DateTime date = DateTime.now().withMonthOfYear(month).withDayOfMonth(day);
        // With a year the medium date style is used; without one, only month and day print as
        // MM/dd.
        if (start.hasYear())
        {
            date = date.withYear(start.getYear());
            s.append(org.joda.time.format.DateTimeFormat.mediumDate().print(date));
        }
        else
        {
            s.append(org.joda.time.format.DateTimeFormat.forPattern("MM/dd").print(date));
        }
    }

    public static CharSequence formatNow()
    {
    	// Date only, with no time, for the current instant.
    	return net.danlew.android.joda.DateUtils.formatDateTime(CdApplication.appContext, DateTime.now(), DateUtils.FORMAT_SHOW_DATE);
    }

    public static String formatDate(DateTime alarmTime, boolean moreIci)
    {
        // Only alarmTime's weekday is used: it selects the dayOffsets slot whose instant is
        // printed with the weekday flag, abbreviated when moreIci is set. Any Wednesday, for
        // example, reads slot 3.
        return DateUtils.formatDateTime(CdApplication.appContext, dayOffsets[alarmTime.getDayOfWeek()], (moreIci ? DateUtils.FORMAT_ABBREV_ALL : 0) | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    public static String formatElapsedSince(long elapsedTime)
    {
        StringBuilder s = DebugUtils.obtainBuilder();
        // Spans of a week or less give an empty string; longer ones are measured from now to now
        // plus elapsedTime and written abbreviated, with at most two units.
        if (elapsedTime > DateUtils.WEEK_IN_MILLIS)
        {
            long nowMillis = System.currentTimeMillis();
            appendDifference(s, new DateTime(), new DateTime(nowMillis + elapsedTime), true);
        }
        String result = s.toString();
        DebugUtils.releaseBuilder(s);
        return result;
    }

    public static CharSequence getRepeatButtonLabel(boolean enabled)
    {
        if (!enabled)
            return ResStrings.getString(R.string.repeat_button_disabled);
        return ResStrings.getString(R.string.repeat_button);
    }

    public static String formatRecurrence(com.google.ical.values.RRule rRule)
    {
        // A rule limited to one occurrence reads as the once text; every other rule is worded by
        // RecurrenceFormatter with the application's resources.
        if (rRule.getCount() == 1)
            return ResStrings.getString(R.string.once);
        return RecurrenceFormatter.formatRecurrence(CdApplication.appContext, CdApplication.appContext.getResources(), rRule, true);
    }

    public static String formatNextRepeat(String sRRuleByDaySelected, long this_desiredExecution2)
    {
        // The day numbers are passed to withDayOfWeek, so they must lie between 1 and 7.
        int[] daysIncluded = RecurrenceUtils.parseByDay(sRRuleByDaySelected);
        // An empty list is logged and returns "err"; with a single day the next repeat falls a
        // week later, so the next-week text is used.
        if (daysIncluded.length == 0)
        {
            DebugUtils.logCrashFormat("there must be at least one! %s", sRRuleByDaySelected);
            return "err";
        }
        else if (daysIncluded.length == 1)
            return ResStrings.getString(R.string.next_week);
        else
        {
            DateTime nearestWithActualDate = new DateTime(this_desiredExecution2);
            long nearestByDayLater = Long.MAX_VALUE;
            long nearestByDayDiffDay = Long.MAX_VALUE;
            // Each selected weekday is moved into the same Monday-to-Sunday week as the execution
            // time, keeping its time of day. The earliest one strictly after it wins, and the
            // execution's own day does not count as after.
            for (int i = 0; i < daysIncluded.length; i++)
            {
                DateTime dayToCompareTo = nearestWithActualDate.withDayOfWeek(daysIncluded[i]);
                if (dayToCompareTo.isAfter(this_desiredExecution2))
                    nearestByDayLater = Math.min(dayToCompareTo.getMillis(), nearestByDayLater);
                else
                    nearestByDayDiffDay = Math.min(dayToCompareTo.getMillis(), nearestByDayDiffDay);
            }

            DateTime result;
            // With no later day in that week, the earliest day plus one week is used. Example:
            // Monday and Wednesday with an execution on Wednesday give the following Monday.
            if (nearestByDayLater == Long.MAX_VALUE)
                result = new DateTime(nearestByDayDiffDay).plusWeeks(1);
            else
                result = new DateTime(nearestByDayLater);

            DebugUtils.assertWithMessage(result.isAfterNow(), "bug in calculation.");
            // If one day before the result is already past, the next repeat is less than a day
            // away and reads as tomorrow; otherwise the weekday text from formatDate is shown.
            return result.minusDays(1).isBeforeNow() ? ResStrings.getString(R.string.tomorrow) : formatDate(result, false);
        }
    }
}
