/*
 * Holds global mutable settings: a debug switch that starts off and the app's package name.
 */
package com.evvivio.util;

public class AppConstants {
    public static boolean debugEnabled = false;
    public static String packageName = "com.melretia.presenter";
}
