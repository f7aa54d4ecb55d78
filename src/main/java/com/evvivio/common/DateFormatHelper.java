/*
 * Wraps DateFormat.getBestDateTimePattern (API 18), which turns a skeleton such as "Hm" into the
 * locale's preferred pattern.
 */
package com.evvivio.common;

import android.text.format.DateFormat;

import java.util.Locale;

public class DateFormatHelper {
    public static String getBestPattern(Locale locale, String format) {
        return DateFormat.getBestDateTimePattern(locale, format);
    }
}
