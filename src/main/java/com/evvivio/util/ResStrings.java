/*
 * Loads Android string resources through the application's Resources and keeps them in one static
 * SparseArray, with the plain text under the resource id and the newline-free text under the
 * negated id. getFormattedString checks the placeholders of a cached string before formatting it,
 * and getStringByIndex reaches a fixed table of ids by position.
 */
package com.evvivio.util;

import android.util.SparseArray;

import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.presenter.R;

public class ResStrings {
    private static final String tag = ResStrings.class.getSimpleName();

    /**
     * Position in this array is the index getStringByIndex takes, so reordering entries changes
     * which string each index returns.
     */
    public static final int[] stringIds = new int[]{
            R.string.ts_app_name, R.string.activate, R.string.app_defaults, R.string.cancel,
            R.string.info, R.string.menu_active_sessions, R.string.menu_previous,
            R.string.menu_sop_pause, R.string.ok, R.string.repeat_button, R.string.reset,
            R.string.session_configuration, R.string.stop, R.string.zero_0, R.string.start_stopwatch,
            R.string.start_countdown, R.string.start_time_to, R.string.start_time_from,
            R.string.help, R.string.sync_time
    };

    // positive keys hold plain strings, negative keys hold their single line versions
    private static SparseArray<String> cache = new SparseArray<String>();

    public static String getString(final int stringResId) {
        DebugUtils.assertCondition(cache != null);
        DebugUtils.assertCondition(cache.get(-2) == null);
        String ret;
        // indexOfKey gives the key's position in the sorted keys or a negative value when absent,
        // so the entry at position 0 (the lowest key) is reloaded and stored again on each call.
        if (cache.indexOfKey(stringResId) > 0) {
            ret = cache.get(stringResId);
        } else {
            ret = CdApplication.getInstance().getResources().getString(stringResId);

            DebugUtils.assertCondition(ret != null);
            cache.put(stringResId, ret);

            // The "?" fallback only reaches the caller; a null result is still the value put in
            // the cache.
            if (ret == null)
                ret = "?";
        }

        return ret;
    }

    public static String getFormattedString(final int stringResId, final Object... args) {
        String s = getString(stringResId);

        // The count of '%' signs must equal args.length, e.g. "%1$s of %2$d" splits into "", "1$s
        // of ", "2$d": two signs for two args.
        String[] split = s.split("%");

        DebugUtils.assertWithMessage(split.length - 1 == args.length, "num of args doesn't match for %s  VALUE=%s", s, args);

        // Checks that pieces 1 to args.length-1 begin with their own position number; in the
        // example above only piece 1 is checked.
        for (int i = 1; i < args.length; i++) {
            final boolean startsWith = split[i].startsWith("" + i);
            DebugUtils.assertWithMessage(startsWith, "arg num %d doesn't match its location", i);
        }

        return String.format(getString(stringResId), args).toString();
    }

    public static String getStringByIndex(final int index) {
        DebugUtils.assertWithMessage(index <= stringIds.length, "%s: %s", index, stringIds.length);
        return getString(stringIds[index]);
    }

    /**
     * Same as getString, but with replacement of all "\n" with spaces.
     */
    public static String getSingleLineString(final int stringResId) {
        String ret;
        // Same position-0 rule as in getString applies to the negated key.
        if (cache.indexOfKey(-stringResId) > 0) {
            ret = cache.get(-stringResId);
        } else {
            // The text is stored under the negated id with every '\n' turned into a space, then
            // read back from the cache.
            cache.put(-stringResId, CdApplication.getInstance().getResources().getString(stringResId).replace('\n', ' '));
            ret = cache.get(-stringResId);
        }
        return ret;
    }

    public static String getStringUncached(final int stringResId) {
        return CdApplication.getInstance().getResources().getString(stringResId);
    }

    public static String getQuantityString(int plextId, int num) {
        // num is passed both to select the plural form and as its format argument, so a "%d" in
        // the plural text shows the same number.
        return CdApplication.getInstance().getResources().getQuantityString(plextId, num, num);
    }
}
