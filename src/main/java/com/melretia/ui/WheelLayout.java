/*
 * Computes the geometry of a row of digit views. applyLayout picks the digits to show from the
 * session's time values and theme, sizes them to fit the screen width, and stores the overall
 * extents as rects "4" and "3" in the shared WPlacement. relayout then places each digit from
 * right to left, rebuilds the per-type rects, and centres the block through the translate values.
 * relayout reads the session field and rects "3" and "4", so setSession (or copyFrom) and
 * applyLayout must run first. copyPlacement and setPlacement hand out pooled copies of the
 * placement and take them back. getTargetTime estimates how far the current time is from the next
 * change in which digits are shown.
 */
package com.melretia.ui;

import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.Gravity;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.IdentityRectF;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.model.AnalyticsLogger;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeWrapper;
import com.melretia.pb.PB.DigitLayoutDef;
import com.melretia.pb.PB.ThemeDefOrBuilder;

import java.util.Arrays;
import java.util.HashMap;

import static com.melretia.DebugUtils.assertCondition;
import static com.melretia.DebugUtils.assertWithMessage;
import static com.melretia.DebugUtils.logCrashFormat;
import static com.melretia.DebugUtils.obtainRect;
import static com.melretia.DebugUtils.obtainRectFromBounds;
import static com.melretia.DebugUtils.obtainRectFromRectF;
import static com.melretia.DebugUtils.obtainWheelPlacement;
import static com.melretia.DebugUtils.releaseRectF3;
import static com.melretia.DebugUtils.releaseWheelPlacement;

public class WheelLayout {

    /**
     * Holds string-keyed rectangles plus offsets and flags for one layout. Every rect in the map
     * is taken from the DebugUtils pool and given back to it by clear, so ownership stays with the
     * placement that holds it.
     */
    public static class WPlacement {

        /**
         * relayout sets this to its wheelHeight argument. copyFrom, setPlacement and clear leave
         * it unchanged.
         */
        public int mLayoutMode = 0;
        /**
         * Keys are used exactly as written ("1" to "4", digit types such as "s" or "d"). Values
         * are pooled IdentityRectF instances that callers may edit in place.
         */
        final HashMap<String, IdentityRectF> rects = new HashMap<>();
        float baseX = 0.0F;

        /**
         * relayout uses baseY as the top edge of the rects it builds for full-size digits and for
         * "1".
         */
        float baseY = 0.0F;
        /**
         * relayout writes these so that rect "3" is centred within the available screen area.
         */
        float translateX = 0.0F;
        float translateY = 0.0F;
        float height = 0f;
        float width = 0f;
        /**
         * relayout resets both flags and then sets them again while it places reduced-size digits.
         */
        boolean dayCompact = false;
        boolean secondsCompact = false;

        @Keep
        public WPlacement getAnimationFrame() {
            return this;
        }

        /**
         * An absent key trips the assertion and then yields 0 instead of throwing, which
         * applyLayout's later assertions on rect "4" depend on.
         */
        public float getRight(String str) {
            IdentityRectF rect = this.rects.get(str);
            assertWithMessage(rect != null, "key %s points to a null object", str);
            return rect == null ? 0 : rect.right;
        }

        /**
         * Unlike getRight, there is no fallback here: an absent key ends in a NullPointerException
         * when .bottom is read, unless the assertion has already stopped execution.
         */
        public float getBottom(String str) {
            assertWithMessage(this.rects.containsKey(str), "missing key %s", str);
            return this.rects.get(str).bottom;
        }


        /**
         * Keeps the rect anchored at the origin. An existing rect keeps its instance and its top;
         * only right and bottom change. A new rect is (0, 0, right, bottom). Key "s" is asserted
         * against.
         */
        public void setExtent(String str, float right, float bottom) {
            assertWithMessage(!"s".equals(str), "what does %s do here??", str);
            if (this.rects.containsKey(str)) {
                assertWithMessage(this.rects.get(str).left == 0.0f, "%s", this.rects.get(str).left);
                this.rects.get(str).right = right;
                this.rects.get(str).bottom = bottom;
                return;
            }
            this.rects.put(str, obtainRectFromBounds(0.0f, 0.0f, right, bottom));
        }

        /**
         * Returns the stored instance, so changes made by the caller land in this placement. A
         * missing key gets a fresh pooled rect first.
         */
        public IdentityRectF getOrCreateRect(String str) {
            if (!this.rects.containsKey(str)) {
                this.rects.put(str, obtainRect(4));
            }
            return this.rects.get(str);
        }

        /**
         * Each rect goes back to the pool before the map is emptied, so no pooled instance stays
         * reachable from here. mLayoutMode is not reset.
         */
        public void clear() {
            for (RectF rect : this.rects.values()) {
                releaseRectF3((IdentityRectF) rect);
            }
            this.rects.clear();
            this.baseX = 0.0F;
            this.baseY = 0.0F;
            this.translateX = 0.0F;
            this.translateY = 0.0F;
            this.height = 0.0F;
            this.width = 0.0F;
            this.dayCompact = false;
            this.secondsCompact = false;
        }

        /**
         * An existing rect is updated in place, so anyone already holding that instance sees the
         * new bounds.
         */
        public void setRect(String str, float left, float top, float right, float bottom) {
            if (this.rects.containsKey(str)) {
                assertWithMessage(this.rects.get(str).left == 0.0f, "%s", this.rects.get(str).left);
                this.rects.get(str).set(left, top, right, bottom);
                return;
            }
            this.rects.put(str, obtainRectFromBounds(left, top, right, bottom));
        }

        /**
         * Copies only the values. Reading the source through getOrCreateRect means a key the
         * source lacks would be created there as a pooled rect.
         */
        public void copyRect(String str, WPlacement wPlacement) {
            assertWithMessage(wPlacement.hasRect(str), "src missing %s", str);
            if (this.rects.containsKey(str)) {
                this.rects.get(str).set(wPlacement.getOrCreateRect(str));
                return;
            }
            IdentityRectF obtainRect = obtainRect(4);
            obtainRect.set(wPlacement.getOrCreateRect(str));
            this.rects.put(str, obtainRect);
        }


        private boolean hasRect(String str) {
            return this.rects.containsKey(str);
        }

        /**
         * Deep copy: each rectangle is copied by value into this placement's own pooled instance,
         * so the two placements never share a IdentityRectF. Keys present only in this placement are
         * kept, and mLayoutMode is not copied.
         */
        public void copyFrom(WPlacement wPlacement) {
            for (String str : wPlacement.rects.keySet()) {
                IdentityRectF rectF3 = wPlacement.rects.get(str);
                if (this.rects.containsKey(str)) {
                    this.rects.get(str).set(rectF3);
                } else {
                    this.rects.put(str, obtainRectFromRectF(rectF3));
                }
                // Checks that no rect instance ends up shared between the two placements. Identity
                // hash codes are logged next to hashCode so the message can tell instance identity
                // apart from coordinate values.
                assertWithMessage(rectF3 != this.rects.get(str), "clone failed for %s: src/%s == rects/%s .. %s, %s", str, rectF3.hashCode(), this.rects.get(str).hashCode(), System.identityHashCode(rectF3), System.identityHashCode(this.rects.get(str)));
            }
            this.dayCompact = wPlacement.dayCompact;
            this.secondsCompact = wPlacement.secondsCompact;
            this.baseX = wPlacement.baseX;
            this.baseY = wPlacement.baseY;
            this.translateX = wPlacement.translateX;
            this.translateY = wPlacement.translateY;
            this.height = wPlacement.height;
            this.width = wPlacement.width;
        }

        @Override
        public String toString() {
            return "WPlacement: base(" + this.baseX + "," + this.baseY + ") translate(" + this.translateX + "," + this.translateY + ") size(" + this.width + "x" + this.height + ") mini(s=" + this.secondsCompact + ",d=" + this.dayCompact + ") " + this.rects;
        }
    }

    /**
     * This one instance is final. setPlacement and copyFrom overwrite its contents instead of
     * replacing it, so references taken through getPlacement2 stay valid.
     */
    private final WPlacement placement;

    /**
     * Theme indices whose sign to the right is ":", in ascending order. The field is null when no
     * such digit exists, and findColonIndices rebuilds it.
     */
    private int[] mColonIndices;
    /**
     * Indexed by theme digit index. A newly allocated array keeps null entries below the first
     * index that applyLayout configures.
     */
    private Digit[] mDigits;
    /**
     * Holds the digit size computed by applyLayout. scaleByOrientation scales it to give the
     * bottom of rect "4".
     */
    private int margin;
    /**
     * relayout places digits from this index upward going leftward. Digits below it are placed by
     * layoutDigitsFromRight.
     */
    private int mFirstDigitIndex;
    private ThemeWrapper mTheme;
    private SessionWrapper session;

    public WheelLayout() {
        this.placement = new WPlacement();
        this.mColonIndices = null;
        this.margin = 0;
        this.mDigits = null;
        this.mTheme = null;
        this.mFirstDigitIndex = 0;
    }

    /**
     * Orientation 1 is Configuration.ORIENTATION_PORTRAIT. The cast truncates toward zero. For
     * example, size 256 gives 600 in portrait for other session types and 350 in landscape or for
     * the two listed types.
     */
    static int scaleByOrientation(SessionWrapper sessionWrapper, int size) {
        if (CdApplication.appContext.getResources().getConfiguration().orientation == 1) {
            if (sessionWrapper.getSessionType().equals("st_stopwatch") || sessionWrapper.getSessionType().equals("st_from_time")) {
                return (int) (((float) size) * 1.3671875f);
            }
            if (sessionWrapper.getState() != 0) {
                return (int) (((float) size) * 2.34375f);
            }
            return (int) (2.34375f * ((float) size));
        } else {
            return (int) (((float) size) * 1.3671875f);
        }
    }

    /**
     * Returns the lowest index whose digit has no LSD threshold, or whose threshold is still above
     * time. When the session is not active this is always 0. For example, with a threshold of
     * 60000 on digit 0 and none on digit 1, time 30000 gives 0 and time 90000 gives 1. If every
     * threshold has passed, it falls back to 0.
     */
    private static int findFirstDigitIndex(ThemeWrapper themeWrapper, SessionWrapper sessionWrapper, long time) {
        if (sessionWrapper.isInactive()) {
            return 0;
        }
        for (int i = 0; i < themeWrapper.getDigitCount(); i++) {
            DigitLayoutDef digit = themeWrapper.getDigit(i);
            if (!digit.hasAutoHideLsdThreshold()) {
                return i;
            }
            if (!sessionWrapper.isActive() || time < digit.getAutoHideLsdThreshold()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Scans from the highest index downward. It returns the first digit that either has no
     * autoHideMsd or whose ms is at most time. For example, if digit 5 has ms 1000 and digit 4 has
     * no autoHideMsd, time 500 skips 5 and returns 4. A theme with no digits logs and returns 4.
     */
    private static int findMsdIndex(ThemeWrapper themeWrapper, long time) {
        int digitCount = themeWrapper.getDigitCount();
        while (true) {
            digitCount--;
            if (digitCount < 0) {
                logCrashFormat("wtf we're doing here?? %s", themeWrapper.getDigitList());
                return 4;
            }
            DigitLayoutDef digit = themeWrapper.getDigit(digitCount);
            if (!digit.hasAutoHideMsd()) {
                return digitCount;
            }
            assertWithMessage(digit.getAutoHideMsd(), "autoHideMsd supposed to be defined only if it's true, but: %s", digit);
            if (digit.getMs() <= time) {
                return digitCount;
            }
        }
    }

    /**
     * Stops at the first null entry and logs an analytics event, so digits after a gap keep their
     * old bitmap height.
     */
    public static void updateDigits(Digit[] digitArr, int bmpHeight, SessionWrapper sessionWrapper) {
        for (int index = 0; index < digitArr.length; index++) {
            assertWithMessage(digitArr[index] != null, "NPE: null object in [%d] %s", Integer.valueOf(index), Arrays.toString(digitArr));
            if (digitArr[index] == null) {
                AnalyticsLogger.logGenericEvent("bug", "dodge", "missing digits", index);
                return;
            }
            digitArr[index].setBmpHeight(bmpHeight, sessionWrapper);
        }
    }

    /**
     * Uses the same null handling as updateDigits: the scan ends at the first null entry, so later
     * digits are not rescaled.
     */
    public static void updateDigitsFlag(Digit[] digitArr, boolean active, int size) {
        for (int index = 0; index < digitArr.length; index++) {
            assertWithMessage(digitArr[index] != null, "NPE: null object in [%d] %s", Integer.valueOf(index), Arrays.toString(digitArr));
            if (digitArr[index] == null) {
                AnalyticsLogger.logGenericEvent("bug", "dodge", "missing digits", index);
                return;
            }
            digitArr[index].updateScale(active, size);
        }
    }

    /**
     * An inactive session gets the large constant. Otherwise the offset is moved by 2000: it is
     * increased in repeating state and decreased in any other state.
     */
    public long getTargetTime(SessionWrapper sessionWrapper) {
        if (sessionWrapper.isInactive()) {
            return 33000000000000L;
        }
        long computeDigitOffset = computeDigitOffset(sessionWrapper, sessionWrapper.getActiveTime());
        return sessionWrapper.isRepeatingState() ? computeDigitOffset + 2000 : computeDigitOffset - 2000;
    }

    /**
     * Measures the distance from time to the nearest auto-hide boundary (a digit's ms or its LSD
     * threshold). It looks upward in one case and downward in the other. It returns 0 when the
     * digit owning that boundary is not the last shown one, unless lastShown kept its default of
     * 2.
     */
    private long computeDigitOffset(SessionWrapper sessionWrapper, long time) {
        long candidate;
        long lowerCandidate;
        if (this.mDigits == null) {
            return 5000;
        }
        ThemeWrapper theme = getTheme();
        if (sessionWrapper.isInactive()) {
            return 33000000000000L;
        }
        int lastShown = 2;
        // lastShown is the digit just below the first one, from index 2 upward, whose right edge
        // is not positive. If every digit from 2 on has a positive right edge, it stays 2.
        for (int index = 2; index < this.mDigits.length; index++) {
            if (this.mDigits[index].getRight() <= 0.0f) {
                lastShown = index - 1;
                break;
            }
        }
        if (sessionWrapper.isRepeatingState() && sessionWrapper.getPb().getEndOperationBlocking_a().isBlocking()) {
        }
        // When getState() is at least 50 or time is not positive, the search uses |time| and looks
        // for the smallest boundary at or above it. For example, at time 5000 with ms 8000 on one
        // digit and a threshold of 6000 on another, nearest becomes 6000 and the result is 1000.
        if (sessionWrapper.getState() >= 50 || time <= 0) {
            if (time < 0) {
                time = -time;
            }
            long nearest = 33000000000000L;
            int digitCount = theme.getDigitCount();
            int nearestIndex = lastShown;
            while (true) {
                digitCount--;
                if (digitCount < 0) {
                    break;
                }
                DigitLayoutDef digit = theme.getDigit(digitCount);
                // For each digit, the candidate is its ms if that has not yet passed (otherwise
                // the large constant), narrowed to its LSD threshold when that threshold is at or
                // above time.
                if (digit.hasAutoHideMsd() || digit.hasAutoHideLsdThreshold()) {
                    if (digit.hasAutoHideMsd()) {
                        assertWithMessage(digit.getAutoHideMsd(), "suppose to be true or undefined: %s", Boolean.valueOf(digit.getAutoHideMsd()));
                        candidate = digit.getMs();
                        if (candidate < time) {
                            candidate = 33000000000000L;
                        }
                    } else {
                        candidate = 33000000000000L;
                    }
                    if (digit.hasAutoHideLsdThreshold()) {
                        long autoHideLsdThreshold = digit.getAutoHideLsdThreshold();
                        if (autoHideLsdThreshold >= time) {
                            candidate = Math.min(autoHideLsdThreshold, candidate);
                        }
                    }
                    // nearest keeps the running minimum and nearestIndex keeps the digit it came
                    // from. The two assignments that follow leave nearest unchanged.
                    if (time <= candidate && candidate < nearest) {
                        nearestIndex = digitCount;
                        nearest = candidate;
                    }
                    candidate = nearest;
                } else {
                    candidate = nearest;
                }
                nearest = candidate;
            }
            // With no boundary found, nearest is still the large constant, so the returned gap is
            // very large.
            if (lastShown == 2 || nearestIndex == lastShown) {
                return nearest - time;
            }
            return 0;
        }
        // In all other cases the search looks for the largest boundary at or below time. For
        // example, at time 5000 with ms 3000 on one digit and a threshold of 4000 on another,
        // latest becomes 4000 and the result is 1000.
        long latest = 0;
        int digitIndex = theme.getDigitCount();
        int latestIndex = lastShown;
        while (true) {
            digitIndex--;
            if (digitIndex >= 0) {
                DigitLayoutDef layoutDef = theme.getDigit(digitIndex);
                if (layoutDef.hasAutoHideMsd() || layoutDef.hasAutoHideLsdThreshold()) {
                    if (layoutDef.hasAutoHideMsd()) {
                        assertWithMessage(layoutDef.getAutoHideMsd(), "suppose to be true or undefined: %s", Boolean.valueOf(layoutDef.getAutoHideMsd()));
                        lowerCandidate = layoutDef.getMs();
                        if (lowerCandidate > time) {
                            lowerCandidate = 0;
                        }
                    } else {
                        lowerCandidate = 0;
                    }
                    if (layoutDef.hasAutoHideLsdThreshold()) {
                        long lsdThreshold = layoutDef.getAutoHideLsdThreshold();
                        if (lsdThreshold <= time) {
                            lowerCandidate = Math.max(lsdThreshold, lowerCandidate);
                        }
                    }
                    // A candidate replaces latest only if it does not exceed time and is strictly
                    // larger. Ties keep the digit found first, which is the higher index.
                    if (time < lowerCandidate || lowerCandidate <= latest) {
                        lowerCandidate = latest;
                    } else {
                        latestIndex = digitIndex;
                    }
                    latest = lowerCandidate;
                }
            } else if (lastShown == 2 || latestIndex == lastShown) {
                // With no boundary found, latest stays 0, so the result is time itself.
                return time - latest;
            } else {
                return 0;
            }
        }
    }

    @Override
    public String toString() {
        return "WheelLayout " + this.placement.toString() + " " + Arrays.toString(this.mDigits);
    }

    /**
     * Takes the digits to build from findFirstDigitIndex at time 0 and findMsdIndex at the snapped
     * value. Only the digits between the active first index and the MSD index at the snap limit
     * count toward width. Returns the per-digit size that it also stores as the margin.
     */
    public int applyLayout(SessionWrapper sessionWrapper, int screenWidth) {
        int sizePercent;
        ThemeWrapper theme = sessionWrapper.getTheme();
        theme.setTimeFormat(sessionWrapper.getPb().getDigitsPattern(), sessionWrapper.getDigitMax());
        if (this.mTheme != theme) {
        }
        setTheme(theme);
        assertCondition(screenWidth > 0);
        assertCondition(DebugUtils.minIndex > 0);
        assertCondition(getTheme() != null);
        // This static flag lives on WheelView and is set on every call.
        WheelView.sRendering = true;

        // Records the screen width and the theme's frame flag as crash-report keys before the
        // layout math runs.
        CrashlyticsWrapper.setInt("screen_width", screenWidth);
        CrashlyticsWrapper.setBoolean("HasFrame", theme.getThemeDefOrBuilder().getHasFrame());

        // The active range uses the session's active time and snap limit. It decides which digits
        // count toward width and is kept for relayout.
        this.mFirstDigitIndex = findFirstDigitIndex(theme, sessionWrapper, sessionWrapper.getActiveTime());
        long snapTarget = sessionWrapper.getDigitSnapLimit();
        int activeMsdIndex = findMsdIndex(theme, snapTarget);

        // The build range uses time 0 and the snapped value. It decides which Digit objects exist
        // and how long the array is.
        int firstIndex = findFirstDigitIndex(theme, sessionWrapper, 0);
        snapTarget = sessionWrapper.getDigitSnapped();
        int lastIndex = findMsdIndex(theme, snapTarget);

        Digit[] mdigits = this.mDigits;
        // The current array is reused only when its length matches. Otherwise a new one is filled,
        // and it replaces mDigits only at the end, so mDigits stays valid during the work.
        if (mdigits == null || mdigits.length != lastIndex + 1) {
            mdigits = new Digit[(lastIndex + 1)];
        }
        int sizeSum = 0;
        int charWidth = 1;
        // Each built digit is reconfigured from its theme definition every time, even when the
        // Digit object is reused.
        for (int digitIndex = firstIndex; digitIndex < lastIndex + 1; digitIndex++) {
            if (mdigits[digitIndex] == null) {
                mdigits[digitIndex] = new Digit();
            }
            DigitLayoutDef colorMatrices = getTheme().getDigit(digitIndex);

            mdigits[digitIndex].configure(digitIndex, colorMatrices, null, sessionWrapper, getThemeDef().getColorMatrixList());

            // sizeSum adds each counted digit's horizontal size percent (default 100). charWidth
            // adds 1 per counted digit plus 2 more for a digit that has a sign to its right.
            if (digitIndex >= this.mFirstDigitIndex && digitIndex <= activeMsdIndex) {
                if (sessionWrapper.isActive()) {
                    sizePercent = colorMatrices.hasSizePercentAcH() ? colorMatrices.getSizePercentAcH() : 100;
                } else {
                    sizePercent = colorMatrices.hasSizePercentEdH() ? colorMatrices.getSizePercentEdH() : 100;
                }
                sizeSum += sizePercent;
                charWidth += 1;
                if (colorMatrices.hasSignToTheRight()) {
                    charWidth += 2;
                }
            }
        }
        findColonIndices(mdigits, this.mFirstDigitIndex);
        if (screenWidth == 0) {
            CompatHelper.updateDisplaySize();
        }
        // Example: screen 1080, frame padding X 20, three counted digits at 100%, one with a sign.
        // Then charWidth = 1+3+2 = 6 and sizeFactor = 1080-40-2-6 = 1032.
        int sizeFactor = ((screenWidth - (getThemeWidth() * 2)) - 2) - (1 * charWidth);
        // Raising sizeSum to at least 100 keeps the division from being by zero and stops a row of
        // small digits from growing past full size.
        if (sizeSum < 100) {
            sizeSum = 100;
        }
        // Continuing the example: 1032*100/300 = 344, using integer division.
        int digitSize = (sizeFactor * 100) / sizeSum;
        setMargin(digitSize);
        updateDigitsFlag(mdigits, sessionWrapper.isActive(), digitSize);
        // Continuing the example: 344*300/100 + 6 = 1038. Then 40 + 1038 + 2 = 1080 is not larger
        // than the screen width, so the clamp below does not apply.
        float scaledWidth = (float) (((digitSize * sizeSum) / 100) + (charWidth * 1));

        if (getThemeWidth() * 2.0F + scaledWidth + 2.0F > screenWidth) {
            scaledWidth = (screenWidth - (getThemeWidth() * 2)) - 2;
        }
        // The bottom of rect "4" is the margin scaled by orientation, so its height does not
        // follow the width math.
        float digitBottom = (float) scaleByOrientation(sessionWrapper, getMargin());
        setDigitBounds(scaledWidth, digitBottom);
        assertCondition(getTheme() != null);
        assertCondition(getRectRight("4") != 0.0f);
        assertCondition(getRectBottom("4") != 0.0f);
        // Old digits are passed to validateRect before the new array replaces them.
        if (this.mDigits != mdigits) {
            recycleDigits();
            this.mDigits = mdigits;
        }
        return digitSize;
    }

    private void recycleDigits() {
        if (this.mDigits != null) {
            for (Digit digit : this.mDigits) {
                digit.validateRect();
            }
            this.mDigits = null;
        }
    }

    /**
     * Both rects are anchored at the origin. "3" is "4" grown by twice the frame padding plus 1 on
     * each axis. With the example above and padding 20, its right edge is 1038+40+1 = 1079.
     */
    private void setDigitBounds(float extentX, float extentY) {
        this.placement.setExtent("4", extentX, extentY);
        this.placement.setExtent("3", (extentX + ((float) (getThemeWidth() * 2))) + 1.0f, (extentY + ((float) (getThemeHeight() * 2))) + 1.0f);
    }


    /**
     * relayout places every digit and rebuilds the per-type rects and rect "1" from the current
     * digits. It needs session, mDigits and rects "3" and "4" to be set first. wheelHeight drives
     * the vertical positions, and the screen size minus padding drives the centring.
     */
    void relayout(int wheelHeight, int digitWidth, int paddingX, int paddingY, int screenWidth, int screenHeight) {
        int bmpHeight;
        this.placement.mLayoutMode = wheelHeight;
        // Starts 1 inside the right edge of rect "4". Each digit placed in the main loop moves
        // this leftward.
        float right = this.placement.getRight("4") - 1.0f;
        this.placement.secondsCompact = false;
        this.placement.dayCompact = false;

        // These keys are dropped from the map so the loops below rebuild them. Rects "3" and "4"
        // survive.
        if (this.placement.rects.containsKey("s")) {
            com.melretia.DebugUtils.assertNotNull(this.placement.rects.remove("s"));
        }

        if (this.placement.rects.containsKey("m")) {
            com.melretia.DebugUtils.assertNotNull(this.placement.rects.remove("m"));
        }
        if (this.placement.rects.containsKey("h")) {
            com.melretia.DebugUtils.assertNotNull(this.placement.rects.remove("h"));
        }
        if (this.placement.rects.containsKey("d")) {
            com.melretia.DebugUtils.assertNotNull(this.placement.rects.remove("d"));
        }
        if (this.placement.rects.containsKey("1")) {
            com.melretia.DebugUtils.assertNotNull(this.placement.rects.remove("1"));
        }
        if (this.placement.rects.containsKey("2")) {
            com.melretia.DebugUtils.assertNotNull(this.placement.rects.remove("2"));
        }

        int w = Digit.getBmpWidth();
        int h = Digit.getBmpHeight();
        DebugUtils.assertWithMessage(h > 0, "h=%s .. %s", h, Digit.isReady());

        // Scales the bitmap height by the width ratio. For example, with a bitmap of 100x160 and
        // digitWidth 50, the height becomes 80.
        if (digitWidth != w) {
            bmpHeight = (int) (h * ((digitWidth * 1.0f) / (w * 1.0f)));
        } else {
            bmpHeight = h;
        }
        updateDigits(getDigits(), bmpHeight, session);
        // Digits below mFirstDigitIndex are placed first, starting at the same right edge and
        // moving rightward, beyond rect "4".
        if (this.mFirstDigitIndex > 0) {
            layoutDigitsFromRight(right, wheelHeight);
        }
        // Walks right to left: each digit's left edge becomes the next digit's right edge.
        for (int index = this.mFirstDigitIndex; index < this.mDigits.length; index++) {
            DigitLayoutDef layoutDef = this.mDigits[index].getLayoutDef();
            // The gap is 4 for a digit with a sign to its right and 1 otherwise. For example, with
            // right 1037 and a width of 344, the left edge is 1036-344 = 692.
            float digitRight = layoutDef.hasSignToTheRight() ? right - 4.0f : right - 1.0f;
            int sizePercent = 100;
            if (session.isActive()) {
                if (layoutDef.hasSizePercentAcV()) {
                    sizePercent = layoutDef.getSizePercentAcV();
                }
            } else if (layoutDef.hasSizePercentEdV()) {
                sizePercent = layoutDef.getSizePercentEdV();
            }
            float left = digitRight - this.mDigits[index].getScaledWidth();
            right = left;
            this.mDigits[index].setBaseX(left);
            float scaledHeight = this.mDigits[index].getScaledHeight();
            // The vertical percent (AcV when active, EdV otherwise) picks the reduced-size path.
            // There, gravity TOP, CENTER and BOTTOM set baseY to 0.4, 0.5 and 0.6 of wheelHeight,
            // and any other gravity leaves baseY unchanged.
            if (sizePercent < 100) {
                if (layoutDef.getGravity() == Gravity.TOP) {
                    this.mDigits[index].setBaseY(wheelHeight * 0.4f);
                } else if (layoutDef.getGravity() == Gravity.CENTER) {
                    this.mDigits[index].setBaseY(wheelHeight * 0.5f);
                } else if (layoutDef.getGravity() == Gravity.BOTTOM) {
                    this.mDigits[index].setBaseY(wheelHeight * 0.6f);
                }
                // The first digit of a type creates the rect with its own right edge. Later digits
                // of the same type, which lie further left, only move its left edge, so the rect
                // covers the whole group.
                if (this.placement.rects.containsKey(layoutDef.getDigitType())) {
                    this.placement.rects.get(layoutDef.getDigitType()).left = left;
                } else {
                    this.placement.rects.put(layoutDef.getDigitType(), DebugUtils.obtainRectFromBounds(left, this.mDigits[index].getBaseY() - (0.6f * scaledHeight), left + this.mDigits[index].getScaledWidth(), this.mDigits[index].getBaseY() + (scaledHeight * 0.6f)));
                }
                // Only the seconds unit decides the flag.
                // getRect("s") is null, and this throws, if a unit typed "s" has no rect.
                if ("s".equals(this.mDigits[index].getDigitType()) && getRect("s").right <= getOrCreateRect("4").right) {
                    this.placement.secondsCompact = true;
                }
                if ("d".equals(this.mDigits[index].getDigitType())) {
                    this.placement.dayCompact = true;
                }
            } else {
                // A full-size digit is centred vertically. Its type rect spans 1.5 times its
                // height above baseY and below wheelHeight.
                this.mDigits[index].setBaseY(wheelHeight / 2.0f);
                if (this.placement.rects.containsKey(layoutDef.getDigitType())) {
                    this.placement.rects.get(layoutDef.getDigitType()).left = left;
                } else {
                    float padding = 0.0f;
                    this.placement.rects.put(layoutDef.getDigitType(), DebugUtils.obtainRectFromBounds(left - (0.0f * 1.5f), this.placement.baseY - (1.5f * scaledHeight), left + this.mDigits[index].getScaledWidth() + (padding * 1.5f), wheelHeight + (scaledHeight * 1.5f)));
                }
                // Rect "1" grows the same way across all full-size digits: its right edge comes
                // from the first one, its left edge from the last, and its bottom from rect "4".
                if (this.placement.rects.containsKey("1")) {
                    this.placement.rects.get("1").left = left;
                } else {
                    this.placement.rects.put("1", DebugUtils.obtainRectFromBounds(left, this.placement.baseY, left + this.mDigits[index].getScaledWidth(), this.placement.rects.get("4").bottom));
                }
            }
        }
        // Centres rect "3" in the screen area minus padding, truncated to a whole pixel. For
        // example, (1080-0-1079)/2 = 0.5 becomes 0.
        setTranslateX((float) ((int) ((((float) (screenWidth - paddingX)) - getRectRight("3")) / 2.0f)));
        setTranslateY((float) ((int) ((((float) (screenHeight - paddingY)) - getRectBottom("3")) / 2.0f)));
    }

    /**
     * Places the digits below mFirstDigitIndex, going from index mFirstDigitIndex-1 down to 0 and
     * moving rightward from startX. It uses the same size, gravity and rect rules as relayout's
     * main loop.
     */
    private void layoutDigitsFromRight(float startX, int wheelHeight) {
        float padding = 0.0f;
        float x = startX;
        for (int index = this.mFirstDigitIndex - 1; index >= 0; index--) {
            int sizePercent = 100;
            DigitLayoutDef layoutDef = this.mDigits[index].getLayoutDef();
            // The gap depends on the sign of the digit one index higher, the one already placed
            // beside this digit.
            float left = this.mDigits[index + 1].getLayoutDef().hasSignToTheRight() ? 4.0f + x : 1.0f + x;
            if (session.isActive()) {
                if (layoutDef.hasSizePercentAcV()) {
                    sizePercent = layoutDef.getSizePercentAcV();
                }
            } else if (layoutDef.hasSizePercentEdV()) {
                sizePercent = layoutDef.getSizePercentEdV();
            }
            this.mDigits[index].setBaseX(left);
            float scaledHeight = this.mDigits[index].getScaledHeight();
            if (sizePercent < 100) {
                if (layoutDef.getGravity() == Gravity.TOP) {
                    this.mDigits[index].setBaseY(wheelHeight * 0.4f);
                } else if (layoutDef.getGravity() == Gravity.CENTER) {
                    this.mDigits[index].setBaseY(wheelHeight * 0.5f);
                } else if (layoutDef.getGravity() == Gravity.BOTTOM) {
                    this.mDigits[index].setBaseY(wheelHeight * 0.6f);
                }
                if (this.placement.rects.containsKey(layoutDef.getDigitType())) {
                    this.placement.rects.get(layoutDef.getDigitType()).left = left;
                } else {
                    this.placement.rects.put(layoutDef.getDigitType(), DebugUtils.obtainRectFromBounds(left, this.mDigits[index].getBaseY() - (scaledHeight * 0.6f), left + this.mDigits[index].getScaledWidth(), (scaledHeight * 0.6f) + this.mDigits[index].getBaseY()));
                }
                if ("s".equals(this.mDigits[index].getDigitType()) && getRect("s").right <= getOrCreateRect("4").right) {
                    this.placement.secondsCompact = true;
                }
                if ("d".equals(this.mDigits[index].getDigitType())) {
                    this.placement.dayCompact = true;
                }
            } else {
                this.mDigits[index].setBaseY(wheelHeight / 2.0f);
                if (this.placement.rects.containsKey(layoutDef.getDigitType())) {
                    this.placement.rects.get(layoutDef.getDigitType()).left = left;
                } else {
                    this.placement.rects.put(layoutDef.getDigitType(), DebugUtils.obtainRectFromBounds(left - (0.0f * 1.5f), this.placement.baseY - (1.5f * scaledHeight), left + this.mDigits[index].getScaledWidth() + (padding * 1.5f), wheelHeight + (scaledHeight * 1.5f)));
                }
                if (this.placement.rects.containsKey("1")) {
                    this.placement.rects.get("1").left = left;
                } else {
                    this.placement.rects.put("1", DebugUtils.obtainRectFromBounds(left, this.placement.baseY, left + this.mDigits[index].getScaledWidth(), this.placement.rects.get("4").bottom));
                }
            }
            // The next digit starts at this digit's right edge.
            x = left + this.mDigits[index].getScaledWidth();
        }
    }


    /**
     * The theme always comes from the session, so the two stay consistent.
     */
    public void setSession(SessionWrapper sessionWrapper) {
        this.session = sessionWrapper;
        setTheme(sessionWrapper.getTheme());
    }

    /**
     * Shares the other layout's session and theme. A partial copy takes only rect "2" and the two
     * flags, and asserts that the source has "2". Digit state is copied into this layout's own
     * Digit objects, and the array is reallocated when its length differs.
     */
    public void copyFrom(WheelLayout wheelLayout, boolean partial) {
        this.session = wheelLayout.session;
        if (!partial) {
            this.placement.copyFrom(wheelLayout.getPlacement2());
        } else {
            this.placement.copyRect("2", wheelLayout.placement);
            this.placement.secondsCompact = wheelLayout.placement.secondsCompact;
            this.placement.dayCompact = wheelLayout.placement.dayCompact;
        }
        setTheme(wheelLayout.getTheme());
        setMargin(wheelLayout.getMargin());
        if (this.mDigits == null || getDigitsLength() != wheelLayout.getDigitsLength()) {
            this.mDigits = new Digit[wheelLayout.getDigitsLength()];
        }
        for (int i = 0; i < wheelLayout.getDigitsLength(); i++) {
            Digit digit = wheelLayout.getDigit(i);
            if (this.mDigits[i] == null) {
                this.mDigits[i] = new Digit(digit);
                this.mDigits[i].getPlacement().apply(digit.getPlacement(), false, null);
            } else {
                getDigit(i).copyFrom(digit, null);
            }
        }
        // The colon list is recomputed from the theme instead of copied, starting at the copied
        // first index.
        this.mFirstDigitIndex = wheelLayout.mFirstDigitIndex;
        findColonIndices(this.mDigits, this.mFirstDigitIndex);
    }

    /**
     * Collects the indices of digits whose sign is ":", from start onward, growing the array by
     * one for each. For example, colons at 1 and 3 give [1, 3]. A " " sign is skipped and any
     * other sign is logged. The theme must define at least as many digits as the array holds.
     */
    private void findColonIndices(Digit[] digitArr, int start) {
        this.mColonIndices = null;
        for (int index = start; index < digitArr.length; index++) {
            DigitLayoutDef layoutDef = getTheme().getDigit(index);
            if (layoutDef.hasSignToTheRight()) {
                if (":".equals(layoutDef.getSignToTheRight())) {
                    if (this.mColonIndices == null) {
                        this.mColonIndices = new int[]{index};
                    } else {
                        int[] copyOf = Arrays.copyOf(this.mColonIndices, this.mColonIndices.length + 1);
                        copyOf[this.mColonIndices.length] = index;
                        this.mColonIndices = copyOf;
                    }
                } else if (!" ".equals(layoutDef.getSignToTheRight())) {
                    logCrashFormat("todo: support '%s'", layoutDef.getSignToTheRight());
                }
            }
        }
    }

    /**
     * Frame padding on X. The width math uses it doubled, once for each side.
     */
    public int getThemeWidth() {
        return getTheme().getFramePaddingX();
    }

    public int getThemeHeight() {
        return getTheme().getFramePaddingY();
    }

    public ThemeWrapper getTheme() {
        return this.mTheme;
    }

    public void setTheme(ThemeWrapper themeWrapper) {
        this.mTheme = themeWrapper;
    }

    public ThemeDefOrBuilder getThemeDef() {
        return this.mTheme.getThemeDefOrBuilder();
    }

    public Digit getDigit(int i) {
        return this.mDigits[i];
    }

    /**
     * Returns 0 for a layout that has no digits yet.
     */
    public int getDigitCount() {
        return this.mDigits == null ? 0 : this.mDigits.length;
    }

    public float getTranslateX() {
        return this.placement.translateX;
    }

    public void setTranslateX(float f) {
        this.placement.translateX = f;
    }

    public float getTranslateY() {
        return this.placement.translateY;
    }

    public void setTranslateY(float f) {
        this.placement.translateY = f;
    }

    public int getMargin() {
        return this.margin;
    }

    public void setMargin(int i) {
        this.margin = i;
    }

    public int getDigitsLength() {
        return this.mDigits == null ? 0 : this.mDigits.length;
    }

    public int[] getColonIndices() {
        return this.mColonIndices;
    }

    public Digit[] getDigits() {
        return this.mDigits;
    }

    public int getUnitSpacing() {
        return 1;
    }

    public boolean hasPlacementKey(String str) {
        return this.placement.rects.containsKey(str);
    }

    public IdentityRectF getRect(String str) {
        return this.placement.rects.get(str);
    }

    public boolean containsRect(String str) {
        return this.placement.rects.containsKey(str);
    }

    /**
     * Returns the live rect from the placement, so edits change this layout directly.
     */
    public RectF getOrCreateRect(String str) {
        return this.placement.getOrCreateRect(str);
    }

    public float getRectRight(String str) {
        return this.placement.getRight(str);
    }

    public float getRectBottom(String str) {
        return this.placement.getBottom(str);
    }

    public boolean isSecondsCompact() {
        return this.placement.secondsCompact;
    }

    public boolean isDayCompact() {
        return this.placement.dayCompact;
    }

    /**
     * Returns the live placement, not a copy.
     */
    public WPlacement getPlacement2() {
        return this.placement;
    }

    /**
     * Consumes its argument. Each rect's values go into this placement's existing instance, so
     * every key must already exist here. The source rects and the source placement itself go back
     * to the pool, so the caller must not use the argument afterwards.
     */
    @Keep
    public void setPlacement(WPlacement wPlacement) {
        for (String str : wPlacement.rects.keySet()) {
            assertWithMessage(wPlacement.rects.containsKey(str), "src (@%d) missing key %s", Integer.valueOf(wPlacement.hashCode()), str);
            assertWithMessage(this.placement.rects.containsKey(str), "this layout (@%d) is missing key %s", Integer.valueOf(hashCode()), str);
            RectF rectF3 = wPlacement.rects.get(str);
            this.placement.rects.get(str).set(rectF3);
            DebugUtils.releaseRectF3((IdentityRectF) rectF3);
        }
        wPlacement.rects.clear();
        this.placement.dayCompact = wPlacement.dayCompact;
        this.placement.secondsCompact = wPlacement.secondsCompact;
        this.placement.baseX = wPlacement.baseX;
        this.placement.baseY = wPlacement.baseY;
        this.placement.translateX = wPlacement.translateX;
        this.placement.translateY = wPlacement.translateY;
        this.placement.height = wPlacement.height;
        this.placement.width = wPlacement.width;
        releaseWheelPlacement(wPlacement);
    }

    /**
     * Returns a pooled deep copy owned by the caller. Handing it to setPlacement copies it back
     * and releases it.
     */
    public WPlacement copyPlacement() {
        WPlacement obtainWheelPlacement = obtainWheelPlacement();
        obtainWheelPlacement.copyFrom(this.placement);
        return obtainWheelPlacement;
    }

    public void setRect(String str, float left, float top, float right, float bottom) {
        this.placement.setRect(str, left, top, right, bottom);
    }

    /**
     * Requires a non-null array with a digit at index 0.
     */
    public float getFirstDigitSize() {
        return this.mDigits[0].getScaledHeight();
    }

    /**
     * Keeps this layout's digits at the low indices and takes the other layout's Digit objects for
     * the rest, so both arrays then hold the same instances.
     */
    public void appendDigits(WheelLayout wheelLayout) {
        assertWithMessage(wheelLayout.mDigits.length > this.mDigits.length, "%s <=?? %s ", Integer.valueOf(wheelLayout.getDigitCount()), Integer.valueOf(getDigitCount()));
        Digit[] digitArr = new Digit[wheelLayout.mDigits.length];
        int i = 0;
        while (i < this.mDigits.length) {
            digitArr[i] = this.mDigits[i];
            i++;
        }
        for (int index = i; index < wheelLayout.mDigits.length; index++) {
            digitArr[index] = wheelLayout.mDigits[index];
        }
        this.mDigits = digitArr;
    }

    /**
     * Keeps the first count digits. count must not exceed the current length, and the digits
     * dropped are not recycled.
     */
    public void truncateDigits(int count) {
        Digit[] digitArr = new Digit[count];
        for (int index = 0; index < count; index++) {
            digitArr[index] = this.mDigits[index];
        }
        this.mDigits = digitArr;
    }
}
