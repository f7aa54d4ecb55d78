/*
 * Maps four time skeletons to fixed patterns for devices without getBestDateTimePattern. Any other
 * skeleton is logged and replaced with Joda-Time's locale pattern for style "MM". The locale is
 * used only in that fallback.
 */
package com.evvivio.common;

import com.melretia.DebugUtils;

import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

public class LocalizedPatternHelper {
    public static String getPattern(Locale locale, String format) {
        String result;

        switch (format) {
            case "Hm":
                result = "HH:mm";
                break;

            case "hma":
                result = "h:mm a";
                break;

            case "EHm":
                result = "EEE, HH:mm";
                break;

            case "Ehma":
                result = "EEE, h:mm a";
                break;

            default:
                DebugUtils.logCrashFormat("todo: %s", format);
                // "MM" asks Joda-Time for medium style for both the date part and the time part.
                result = DateTimeFormat.patternForStyle("MM", locale);
        }

        return result;
    }
}
