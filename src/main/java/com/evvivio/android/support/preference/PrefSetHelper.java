/*
 * Reads a string set from shared preferences, returning defValues whenever the key holds nothing.
 */
package com.evvivio.android.support.preference;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Reads string sets from shared preferences.
 */
public class PrefSetHelper {

    public static Set<String> getStringSet(SharedPreferences prefs, String key, Set<String> defValues) {
        return prefs.getStringSet(key, defValues);
    }
}
