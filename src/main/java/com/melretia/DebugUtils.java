/*
 * Holds process-wide static state for the UI: symbol characters, flags, counters and object pools
 * for placements, rectangles and string builders. The static initializer creates the pools. Each
 * obtain method takes a pooled object, or makes a new one when the pool is empty, and the matching
 * release method returns it. The assertion and crash helpers build an AssertionError tagged with
 * stepSize and processTag and send it through CrashlyticsWrapper, but only while suppressCrashes
 * is false. initGlyphs measures symbols with a Paint and swaps in plain fallbacks for those the
 * font cannot draw.
 */
package com.melretia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.crashlytics.android.Crashlytics;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.IdentityRectF;
import com.melretia.ui.Digit;
import com.melretia.ui.WheelLayout;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.UUID;

public class DebugUtils {
    /**
     * The first 8 characters of a random UUID, made once per process and appended to every
     * assertion message so reports from one run can be grouped.
     */
    public static final String processTag = "PID" + UUID.randomUUID().toString().substring(0, 8);
    public static final int[] largeSizes = {64, 128, 256, 512};
    public static final int[] smallSizes = new int[]{128, 512};
    public static boolean widgetUsed = false;
    public static long lastTick = -3;
    private static int savedIndex;
    public static int ratingStatus = 0;
    public static long lastDuration = -3;
    public static float speed = 0.0F;
    static float lineSpacing = 1.2F;
    public static String unit = "";
    public static long widgetToastCount = 0;
    private static android.support.v4.util.Pools.SimplePool<StringBuilder> builderPool = null;
    private static NumberFormat numberFormat;
    public static boolean debugEnabled = false;
    private static int poolCount = 0;
    public static long bootTimeMs = 0;
    public static char resetChar = '\u21ba';
    public static char bulletChar = '\u2022';
    public static char crossChar = '\u2717';
    public static boolean paused = false;
    public static char checkChar = '\u2713';
    public static float scale = 1.0F;
    public static char circleChar = '\u2299';
    public static char dashChar = '\u2504';
    public static float velocity = 0.0F;
    public static Bitmap cachedBitmap = null;
    public static long helpStartCounter = 0;
    public static char arrowChar = '\u21e2';
    public static boolean[] flags = new boolean[9];
    private static android.support.v4.util.Pools.SimplePool<Digit.DPlacement> digitPlacementPool = null;
    private static android.support.v4.util.Pools.SimplePool<IdentityRectF> rectPool = null;
    public static boolean needsRedraw = false;
    public static boolean showHints = true;
    public static boolean soundDebugEnabled = false;
    public static boolean verbose = false;
    private static android.support.v4.util.Pools.SimplePool<WheelLayout.WPlacement> wheelPlacementPool = null;
    public static char rightArrowChar = '\u2192';
    public static boolean hasFocus = true;
    public static boolean autoRotate = false;
    public static boolean helpEnabled = false;
    public static long lastValue = -2;
    public static boolean animate = true;
    private static boolean crashAsserted = false;
    /**
     * Starts as true, so all assertion and crash helpers stay silent until it is cleared.
     */
    public static boolean suppressCrashes = true;
    public static boolean fading = false;
    public static int minIndex = 0;
    public static int selectedIndex = -1;
    private static StringBuilder textBuilder;
    private static StringBuilder logBuilder = new StringBuilder();
    public static int pending = 0;
    public static boolean fullscreen = false;
    static android.support.v4.util.SparseArrayCompat<String> stringCache = null;
    public static int lastIndex = -1;
    public static boolean strict = false;
    static android.support.v4.util.SparseArrayCompat<Integer> intCache = null;
    public static boolean animateNotification = true;
    public static boolean flagEnabled = true;
    public static char playChar = '\u25b6';
    public static int maxRetries = 5;
    public static long stepSize = 1;
    public static boolean visible = true;
    public static String leftMarker = "";
    public static long lastSeen = -1;
    public static boolean locked = false;
    public static boolean dirty = false;
    public static String lastLabel = null;
    public static String rightMarker = "";
    public static int columns = 3;
    public static float offset = 0;
    public static boolean showColon = true;
    public static float progress = -1;
    public static int maxIndex = 0;
    static long elapsedTime = 0;
    static boolean inLayout = false;
    public static boolean loggingEnabled;
    public static boolean printToConsole = false;
    public static boolean screenOn = true;

    public static enum SoundStatus
    {
        SOUND_FAILED_LOAD,
        SOUND_LOW_VOL,
        SOUND_NOT_SILENT_RT,
        SOUND_OK,
        SOUND_SILENT_RT;

        private SoundStatus() {}
    }

    /**
     * Returns a pooled placement or a new one; savedIndex is read and written back unchanged.
     * Giving objects back through releaseDigitPlacement lets the pool of 10 refill.
     */
    public static Digit.DPlacement obtainDigitPlacement() {
        Digit.DPlacement value = digitPlacementPool.acquire();
        int index = savedIndex;
        if (value == null) {
            value = new Digit.DPlacement();
        }
        savedIndex = index;
        return value;
    }

    /**
     * Takes from the rectangle pool of up to 100, or allocates a new rectangle when the pool is
     * empty.
     */
    public static IdentityRectF obtainRect(int depth) {
        IdentityRectF value = rectPool.acquire();
        if (value == null) {
            value = new IdentityRectF();
        }
        return value;
    }

    /**
     * Fills a pooled rectangle, so the caller owns it until it is released with releaseRectF3.
     */
    public static IdentityRectF obtainRectFromBounds(float left, float top, float right, float bottom) {
        IdentityRectF value = obtainRect(5);
        value.set(left,top,right, bottom);
        return value;
    }

    public static IdentityRectF obtainRectFromRectF(RectF rect) {
        IdentityRectF value = obtainRect(5);
        value.set(rect.left, rect.top, rect.right, rect.bottom);
        return value;
    }

    /**
     * A reused builder is cleared first, so every caller starts from an empty builder.
     */
    public static StringBuilder obtainBuilder() {
        StringBuilder b = builderPool.acquire();
        if (b == null) {
            b = new StringBuilder();
        } else {
            b.setLength(0);
        }
        return b;
    }

    public static WheelLayout.WPlacement obtainWheelPlacement() {
        WheelLayout.WPlacement value = wheelPlacementPool.acquire();
        if (value == null) {
            value = new WheelLayout.WPlacement();
        }
        return value;
    }

    /**
     * Compares the frames at stack indices 4 and 5 against each given class; a match at either
     * returns quietly. If nothing matches, a crash is reported naming the class at index 4.
     */
    public static void assertCallerIn(Class... cls) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement ele = stack[4];
        StackTraceElement ele2 = stack[5];
        for(Class c : cls) {
            if (ele.getClassName().equals(c.getName())) {
                return;
            }
            if (ele2.getClassName().equals(c.getName())) {
                return;
            }
        }
        logCrashFormat("Expected caller to be in (%s) but got %s", cls, ele.getClassName());
        return;
    }

    public static void assertNotNull(Object object) {
        if(object == null && !suppressCrashes) {
            CrashlyticsWrapper.logException(newAssertionError("null object"), null);
        }
    }

    /**
     * Reports only when success is false and suppressCrashes is false. msg is used as a format for
     * the varargs, so each %d or %s needs a matching argument.
     */
    public static void assertWithMessage(boolean success, String msg, Object... message) {
        if(!(success || suppressCrashes)) {
            CrashlyticsWrapper.logException(newAssertionError(message != null?String.format(msg, message):"[no-comment]"), null);
        }
    }

    public static void assertCondition(boolean success) {
        if(!(success || suppressCrashes)) {
            CrashlyticsWrapper.logException(newAssertionError("no-comment"), null);
        }
    }

    public static void logCrash() {
        if(!suppressCrashes) {
            CrashlyticsWrapper.logException(newAssertionError("[crash-without-comment]"), null);
        }
    }

    /**
     * Uses a fixed placeholder text when either the format or the argument array is null.
     */
    public static void logCrashFormat(String str, Object... args) {
        if(!suppressCrashes) {
            CrashlyticsWrapper.logException(newAssertionError(args != null && str!= null?String.format(str, args):"[crash-without-comment]"), null);
        }
    }

    // Replaces symbols the font cannot draw with plain fallbacks
    public static void initGlyphs() {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize((float) 18);
        p.setAntiAlias(false);
        Rect rectNotFound = new Rect();
        char[] notFound = new char[]{};
        p.getTextBounds(notFound, 0, notFound.length, rectNotFound);
        // Each symbol keeps its default when it measures differently from the reference bounds,
        // and otherwise takes the plain fallback. For example, a font without the check mark sets
        // checkChar to 'v'.
        bulletChar = hasGlyph(p, rectNotFound, new char[] { bulletChar })? bulletChar: '*';
        rightArrowChar = hasGlyph(p, rectNotFound, new char[] { rightArrowChar })? rightArrowChar: '>';
        circleChar = hasGlyph(p, rectNotFound, new char[] { circleChar })? circleChar: '^';
        checkChar = hasGlyph(p, rectNotFound, new char[] { checkChar })? checkChar: 'v';
        crossChar = hasGlyph(p, rectNotFound, new char[]{crossChar})? crossChar: 'x';
        resetChar = hasGlyph(p, rectNotFound, new char[]{resetChar})? resetChar: '/';
        if(!hasGlyph(p, rectNotFound, new char[]{})) {
            dashChar = '\u2500';
        }

        if(!hasGlyph(p, rectNotFound, new char[]{})) {
            arrowChar = '\u2192';
        }

        // Falls back to arrowChar, so arrowChar has to be settled by the steps above first.
        if(!hasGlyph(p, rectNotFound, new char[]{playChar})) {
            playChar = arrowChar;
        }

        if(!hasGlyph(p, rectNotFound, new char[]{})) {
            if(hasGlyph(p, rectNotFound, new char[]{})) {
                rightMarker = "";
            } else if(hasGlyph(p, rectNotFound, new char[]{})) {
                rightMarker = "";
            } else {
                rightMarker = ">";
            }
        }

        if(!hasGlyph(p, rectNotFound, new char[]{})) {
            if(hasGlyph(p, rectNotFound, new char[]{})) {
                leftMarker = "";
            } else if(hasGlyph(p, rectNotFound, new char[]{})) {
                leftMarker = "";
            } else {
                leftMarker = "<";
            }
        }
    }

    /**
     * Removes the two innermost frames, this method and the helper that called it, so a report's
     * top frame is the code that asserted.
     */
    private static AssertionError newAssertionError(String msg) {
        AssertionError e = new AssertionError(msg + "" + stepSize + "/" + processTag);
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        e.setStackTrace(Arrays.copyOfRange(stackTraceElements, 2, stackTraceElements.length));
        return e;
    }

    public static boolean isCrashed() {
        return crashAsserted;
    }

    // A glyph is missing when it measures the same as the reference "not found" glyph
    private static boolean hasGlyph(Paint p, Rect notFound, char... chars) {
        Rect test = new Rect();
        p.getTextBounds(chars, 0, chars.length, test);
        return !test.equals(notFound);
    }

    /**
     * True for a non-empty range, e.g. minIndex 0 and maxIndex 3; equal values give false.
     */
    public static boolean hasMoreItems() {
        return maxIndex > minIndex;
    }

    /**
     * Borrows a pooled builder and returns it before handing back the string. A null element is
     * appended as the text null.
     */
    public static String concatObjects(Object... obj) {
        StringBuilder builder = obtainBuilder();
        for(Object o : obj) {
            builder.append(o);
        }
        String value = builder.toString();
        releaseBuilder(builder);
        return value;
    }


    /**
     * When ln is above 1, the location comes from index 6 of a new stack trace instead of ele.
     * logMessage passes 0, so it uses its own frame.
     */
    private static void appendLocation(StringBuilder builder, StackTraceElement ele, int ln) {
        if (ln > 1) {
            final StackTraceElement[] stack2 = Thread.currentThread().getStackTrace();
            final StackTraceElement ele2 = stack2[6];
            builder.append(" (").append(ele2.getFileName()).append(':').append(ele2.getLineNumber()).append(')');
        } else {
            builder.append(" (").append(ele.getFileName()).append(':').append(ele.getLineNumber()).append(')');
        }
    }

    public static void releaseDigitPlacement(Digit.DPlacement target) {
        digitPlacementPool.release(target);
    }

    public static void releaseRectF3(IdentityRectF rect) {
        // SimplePool.release returns false when the pool already holds its capacity, and that case
        // is reported as a failed assertion.
        assertWithMessage(rectPool.release(rect), "", poolCount, stringCache);
    }

    /**
     * SimplePool.release throws IllegalStateException for an instance already pooled; here that is
     * logged and the builder is not added twice.
     */
    public static void releaseBuilder(StringBuilder builder) {
        try {
            builderPool.release(builder);
        } catch (IllegalStateException | ArrayIndexOutOfBoundsException e) {
            logCrashFormat("Trying to release a StringBuilder already in the pool. %s", e);
        }
    }

    public static void releaseWheelPlacement(WheelLayout.WPlacement target) {
        wheelPlacementPool.release(target);
    }

    public static void setCrashed(boolean crash) {
        crashAsserted = crash;
    }

    public static void traceWithMessage(final Object label, final String msg) {

    }

    public static void traceObjectWithMessage(final Object label, final String msg) {

    }

    public static void traceObject(Object label) {

    }

    /**
     * Writes an info line to Crashlytics. The line holds the current time in milliseconds modulo
     * 100000, the message with line breaks turned into " / ", and the file and line of stack frame
     * 3. logBuilder is one shared buffer, reset at the start of each call.
     */
    public static void logMessage(String msg) {
        StackTraceElement res = Thread.currentThread().getStackTrace()[3];
        logBuilder.setLength(0);
        logBuilder.append(numberFormat.format((System.currentTimeMillis()%100000))).append("").append("");
        if (msg != null) {
            if (msg.contains("\n")) {
                msg = msg.replace("\n", " / ");
            }
            logBuilder.append(msg);
        }
        appendLocation(logBuilder, res, 0);
        // Drops the last five characters of the file name, so DashBody.java becomes the tag
        // DashBody.
        String fileName = res.getFileName().substring(0, res.getFileName().length() - 5);
        Crashlytics.log(android.util.Log.INFO, fileName, logBuilder.toString());
    }

    /**
     * Prints to standard output when printToConsole is set, without the tag. Otherwise it writes
     * to the Android log at debug or error level under the given tag.
     */
    public static class Logger {

        public static void debug(String tag, String m) {
            if (printToConsole) {
                System.out.println("" + m);
            } else {
                android.util.Log.d(tag, m);
            }

        }

        public static void error(String tag, String m) {
            if (printToConsole) {
                System.out.println("" + m);
            } else {
                android.util.Log.e(tag, m);
            }
        }

    }

    static {
        // Runs before any static method of the class, so the pools exist before any obtain or
        // release call. Capacities are 100 rectangles, 10 digit placements, 5 wheel placements and
        // 50 builders.
        NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        loggingEnabled = false;

        DebugUtils.rectPool = new android.support.v4.util.Pools.SimplePool<IdentityRectF>(100);
        DebugUtils.digitPlacementPool = new android.support.v4.util.Pools.SimplePool<Digit.DPlacement>(10);
        DebugUtils.wheelPlacementPool = new android.support.v4.util.Pools.SimplePool<WheelLayout.WPlacement>(5);
        // Builders are taken on the main and the background thread alike.
        DebugUtils.builderPool = new android.support.v4.util.Pools.SynchronizedPool<StringBuilder>(50);
        textBuilder = new StringBuilder();
        numberFormat = integerFormat;
    }
}
