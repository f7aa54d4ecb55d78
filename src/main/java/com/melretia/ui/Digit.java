/*
 * Draws one rolling digit wheel of a time display and maps it to and from time values. Each wheel
 * is a vertical strip of the shared digit bitmaps, shifted by a non-positive strip Y held in its
 * placement; up to four neighbouring digit images are drawn through a colour-filtered paint. The
 * static bitmaps, sizes and debug paint are shared by every instance, so setDigitBitmaps and
 * initSizes must run before any drawing. configure and then setBmpHeight fix the layout
 * definition, cycle length and scaled sizes. Touch moves the wheel through scrollBy and fling,
 * update animates and snaps it, setTime/updateTime derive the digit from a timestamp, and
 * toAbsoluteTime turns the chosen digit back into milliseconds.
 */
package com.melretia.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Log;

import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.ColorFilters;
import com.evvivio.util.IdentityRectF;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.pb.PB;

import java.util.List;

import org.joda.time.DateTimeUtils;

import static com.melretia.DebugUtils.assertNotNull;
import static com.melretia.DebugUtils.assertWithMessage;
import static com.melretia.DebugUtils.logCrashFormat;
import static com.melretia.DebugUtils.obtainRect;
import static com.melretia.DebugUtils.releaseRectF3;
import static com.melretia.DebugUtils.showColon;

public class Digit {
    private static final String TAG = Digit.class.getSimpleName();
    private final Paint colorPaint;
    /**
     * Shared by all digits: used for debug text and lines, and as the fill when no background
     * bitmap is available; its size and colour are set in initSizes.
     */
    private static final Paint sTextPaint = new Paint();
    private final DPlacement placement;
    /**
     * Must be non-null when setBmpHeight runs, because that method reads its width and height into
     * the placement.
     */
    public static Bitmap sColonBitmap = null;
    private static String sLabel = null;
    private static int sBmpWidth;
    private static int sBmpHeight;
    private static Bitmap[] sDigitBitmaps = null;
    private static Bitmap sBackgroundBitmap = null;
    boolean visible = false;
    /**
     * One rectangle reused for every draw call of this digit, so drawing allocates nothing;
     * validateRect hands it back to the pool.
     */
    private RectF tmpRect = obtainRect(4);
    /**
     * Number of positions on the wheel (max digit + 1), set by configure; setTime and updateTime
     * use it as the modulus, so it must be set before they run.
     */
    private int cycleLength = 0;
    private float lastOffset;
    /**
     * Fixed per-frame step chosen when a slow snap starts; it is reset to zero once the strip is
     * within a pixel of its goal.
     */
    private float snapStep = 0;
    private int currentDigit = 0;
    private int extraFlags;
    private int textBaseline = 40;
    private PB.DigitLayoutDef dDef;
    private int stripIndex = 456788;
    private int lastDigit = -1;
    /**
     * Strip Y seen by the previous drawStrip call, compared with the current one to decide whether
     * another frame is needed.
     */
    private float lastStripY = 1.2312312E8f;
    /**
     * Wall-clock time of the previous fling step; update multiplies velocity by the elapsed
     * milliseconds, so velocity is in pixels per millisecond.
     */
    private long lastTimeMillis = -1;
    private float velocity = 0;
    /**
     * Stays -1 until computeMaxDigit first runs, and drawStrip refuses to draw while it is -1.
     */
    private int maxDigit = -1;
    private org.joda.time.DurationFieldType chronology;
    /**
     * Frees both shared bitmap sets and drops the references, so getDigitBitmap then returns null
     * and drawBackground falls back to a filled rectangle.
     */
    public static void recycleAll() {
        recycleDigits();
        sDigitBitmaps = null;
        recycleBackground();
        sBackgroundBitmap = null;
    }
    /**
     * A null source rect stretches the whole bitmap over screenRect; a missing or recycled bitmap
     * is replaced by a rectangle filled with the debug paint.
     */
    public static void drawBackground(Canvas canvas, RectF screenRect) {
        if (sBackgroundBitmap != null && !sBackgroundBitmap.isRecycled()) {
            canvas.drawBitmap(sBackgroundBitmap, null, screenRect, null);
        } else {
            canvas.drawRect(screenRect, sTextPaint);
        }
    }
    public static void drawBackgroundBitmap(Canvas canvas, RectF screenRect) {
        if (sBackgroundBitmap != null && !sBackgroundBitmap.isRecycled()) {
            canvas.drawBitmap(sBackgroundBitmap, null, screenRect, null);
        }
    }
    public static String getLabel() {
        return sLabel;
    }
    /**
     * No bounds check: i must be a valid index into the digit array.
     */
    public static Bitmap getDigitBitmap(int i) {
        return sDigitBitmaps == null ? null : sDigitBitmaps[i];
    }
    public static int getBmpHeight() {
        return sBmpHeight;
    }
    public static int getBmpWidth() {
        return sBmpWidth;
    }
    /**
     * Takes the sizes from the first digit bitmap, so all digit bitmaps are expected to share its
     * size and the array must already be set. The text size is one fifth of the height, so a 200
     * px digit gives 40 px text.
     */
    public static void initSizes() {
        sBmpWidth = sDigitBitmaps[0].getWidth();
        sBmpHeight = sDigitBitmaps[0].getHeight();
        assertWithMessage(sBmpWidth > 0, "sWBmp_=%d and sHBmp_=%d", sBmpWidth, sBmpHeight);
        assertWithMessage(sBmpHeight > 0, "sWBmp_=%d and sHBmp_=%d", sBmpWidth, sBmpHeight);
        sTextPaint.setTextSize(sBmpHeight / 5f);
        sTextPaint.setColor(0xffff00ff);
        sTextPaint.setStrokeWidth(2f);
        sTextPaint.setFilterBitmap(true);
    }
    /**
     * Recycles the bitmaps but keeps the array reference; recycleAll clears it afterwards.
     */
    public static void recycleDigits() {
        if (sDigitBitmaps != null) {
            for (Bitmap sDigitBitmap : sDigitBitmaps) {
                if (sDigitBitmap != null && !sDigitBitmap.isRecycled()) {
                    sDigitBitmap.recycle();
                }
            }
        }
    }
    public static void recycleBackground() {
        if (sBackgroundBitmap != null && !sBackgroundBitmap.isRecycled()) {
            sBackgroundBitmap.recycle();
        }
    }
    public static void setLabel(String label) {
        sLabel = label;
    }
    /**
     * The new array is installed before the old bitmaps are recycled, so readers never see
     * recycled entries through sDigitBitmaps; every entry of the old array must be non-null.
     */
    public static void setDigitBitmaps(Bitmap[] bitmaps) {
        Bitmap[] tmp = sDigitBitmaps;
        sDigitBitmaps = bitmaps;
        if (tmp != null) {
            for (Bitmap bitmap : tmp) {
                bitmap.recycle();
            }
        }
    }
    public static void setBackgroundBitmap(Bitmap bmp) {
        sBackgroundBitmap = bmp;
    }
    /**
     * True once initSizes or setBmpHeight has stored positive sizes.
     */
    public static boolean isReady() {
        return sBmpHeight > 0 && sBmpWidth > 0;
    }
    public Digit() {
        this.velocity = 0;
        colorPaint = new Paint();
        placement = new DPlacement();
    }
    public Digit(Digit other) {
        this();
        assertWithMessage(other.placement.mDigitPlaceDbg >= 0, "%d ; %s", placement.mDigitPlaceDbg, other);
        copyFrom(other, "CTOR");
    }
    public float getScaledWidth() {
        assertWithMessage(sBmpWidth * placement.scaleFactorHor > 0, "%d * %f == 0 !!", sBmpWidth, placement.scaleFactorHor);
        return placement.mWBmp_scaled;
    }
    /**
     * Called once per frame; it returns true while the wheel is still moving. It has three phases:
     * a fling scrolls by velocity times elapsed time, a snap pulls the strip onto the nearest
     * digit, and idle does nothing. Example: velocity 1.0 over a 16 ms frame scrolls 16 px and
     * leaves velocity at 0.9.
     */
    public boolean update(final SessionWrapper state) {
        boolean ret;
        assertWithMessage(placement.mCurrStripY != 456789f, "dP.mCurrStripY not set");
        if (Math.abs(velocity) > 0.2f) { // if flinging
            ret = true;
            final long timeMillis = System.currentTimeMillis();
            final long dt = timeMillis - lastTimeMillis;
            scrollBy((float) (velocity * dt), state);
            lastTimeMillis = timeMillis;
            // The decay is applied per call, not per millisecond, so how fast a fling slows down
            // depends on the frame rate.
            velocity *= 0.9f;
        } else {
            if (velocity != 0) {// if need to glue to a digit:
                ret = true;
                // Digit n rests at strip Y -n*height; with height 100, digit 3 rests at -300.
                final float eachDigitHeight = -placement.mHBmp_scaled;
                final float goalY = currentDigit * eachDigitHeight;
                float dy = goalY - placement.mCurrStripY;
                // Wraps dy into half a wheel so the snap goes the short way round. With wheel
                // height 1000, goal -900 and strip -50, dy is -850, becomes +150, and scrollBy
                // then wraps 100 to -900.
                if (dy > placement.mMaxHeight_scaled / 2f) {
                    dy -= placement.mMaxHeight_scaled;
                }
                if (dy < -placement.mMaxHeight_scaled / 2f) {
                    dy += placement.mMaxHeight_scaled;
                }
                // While more than a pixel away: in the active state, and when the distance exceeds
                // the step, the strip moves by constant steps of one fifteenth of the first
                // distance; otherwise it covers 60% of the remaining distance each frame.
                if (dy > 1f || dy < -1f) {
                    if (state.isActive() && dy > snapStep) {
                        if (snapStep == 0) {
                            snapStep = dy / 15f;
                        }
                        scrollBy(snapStep, state);
                    } else {
                        scrollBy(dy * 0.6f, state);
                    }
                } else {
                    // Within a pixel: land exactly on the goal and end the animation.
                    snapStep = 0;
                    scrollBy(goalY - placement.mCurrStripY, state);
                    velocity = 0;
                    ret = false;
                }
            } else {
                velocity = 0;
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Places the colon at its native bitmap size, centred vertically on baseY and horizontally
     * halfway between this digit's left edge and the right digit's right edge. Example: this at x
     * 0, right digit at 120 with width 100 gives midX (0+100+120+2)/2 = 111. Nothing is drawn when
     * midX is negative.
     */
    public void drawColon(final Canvas canvas, Digit rightDigit, boolean flash) {
        if (showColon) {
            if (flash && SystemClock.elapsedRealtime() % 500 > 300) {
            }
            if (sColonBitmap != null) {
                float midX = (this.placement.mBaseX + rightDigit.getScaledWidth() + rightDigit.placement.mBaseX + 2) / 2f;
                if (midX < 0) {
                    return;
                }
                float midY = placement.mBaseY;
                if (!sColonBitmap.isRecycled()) {
                    tmpRect.set(midX - placement.colonW / 2f - 1, midY - placement.colonH / 2f,
                            midX + placement.colonW / 2f - 1, midY + placement.colonH / 2f);
                    canvas.drawBitmap(sColonBitmap, null, tmpRect, colorPaint);
                }
            }
        }
    }
    /**
     * Draws the label at textBaseline, a 60 px underline below it, and a vertical marker delta
     * pixels right of the digit's left edge.
     */
    public void drawDebugInfo(Canvas canvas, String label, int delta) {
        canvas.drawText(label, this.placement.mBaseX, textBaseline, sTextPaint);
        canvas.drawLine(this.placement.mBaseX, textBaseline + 2, this.placement.mBaseX + 60, textBaseline + 2, sTextPaint);
        canvas.drawLine(delta + this.placement.mBaseX, 0, delta + this.placement.mBaseX, textBaseline + 2, sTextPaint);
    }
    /**
     * Draws the digit above the current one, the current one and the two below it, stacked from
     * the strip position. It returns true only when the strip moved since the last call, so the
     * caller keeps redrawing while animating; it returns false when state or bitmaps are missing.
     */
    boolean drawStrip(final Canvas canvas) {
        boolean needRedraw = false;
        final float eachDigitHeight = placement.mHBmp_scaled;
        tmpRect.left = placement.mBaseX;
        tmpRect.right = placement.mBaseX + placement.mWBmp_scaled;
        if (dDef.getMaxDigit() == 0) {
            logCrashFormat("ever happens?? %s", dDef);
            return false;
        }
        if (placement.mCurrStripY == 456789f) {
            return false; // strip position not set yet
        }
        // Brings a positive strip Y back into the negative range; exactly -wheelHeight shows the
        // same image as 0, so it is reset to 0.
        if (placement.mCurrStripY > 0) {
            placement.setStripY(placement.mCurrStripY - placement.mMaxHeight_scaled);
        } else if (placement.mCurrStripY == -placement.mMaxHeight_scaled) {
            placement.setStripY(0);
        }
        // Index of the digit at the top of the view: with height 100 and strip -250 it is 2.
        stripIndex = (int) (-placement.mCurrStripY / eachDigitHeight);
        if (this.maxDigit == -1) {
            logCrashFormat("ever happsn? %s", this);
            return false;
        }
        assertWithMessage(maxDigit > 0, "illegal state %d", maxDigit);
        assertWithMessage(maxDigit > 0, "%s", maxDigit);
        // An out-of-range index is repaired by reducing strip Y modulo one wheel and folding the
        // index into 0..maxDigit-1.
        if (stripIndex < 0 || stripIndex > maxDigit) {
            placement.setStripY(placement.mCurrStripY % (maxDigit * eachDigitHeight));
            stripIndex = ((stripIndex % maxDigit) + maxDigit) % maxDigit;
        }
        // Half a digit of offset centres the current digit on baseY: for index 2, strip -200 and
        // height 100, the upper digit's top is baseY-150, so the current one spans baseY-50 to
        // baseY+50.
        final float offsetY = eachDigitHeight / 2f;
        // Neighbours wrap around: above 0 comes maxDigit, and below maxDigit comes 0.
        final int digitUpIndex = (stripIndex - 1 < 0 ? maxDigit : stripIndex - 1);
        final int digitDownIndex = (stripIndex + 1 > maxDigit ? 0 : stripIndex + 1);
        final int digitDownIndex2 = (digitDownIndex + 1 > maxDigit ? 0 : digitDownIndex + 1);
        if (sDigitBitmaps[digitUpIndex] == null || sDigitBitmaps[digitUpIndex].isRecycled()) {
            return false;
        }
        // A wrapped upper digit has no slot above the strip start, so it is placed one height
        // above it: for index 0 at strip 0 its top is baseY-150 with height 100.
        if (digitUpIndex == maxDigit) {
            tmpRect.top = placement.mBaseY + placement.mCurrStripY - offsetY - eachDigitHeight;
        } else {
            tmpRect.top = placement.mBaseY + placement.mCurrStripY - offsetY + digitUpIndex * eachDigitHeight;
        }
        tmpRect.bottom = tmpRect.top + eachDigitHeight;
        canvas.drawBitmap(sDigitBitmaps[digitUpIndex], null, tmpRect, colorPaint);
        if (sDigitBitmaps[this.stripIndex] == null || sDigitBitmaps[this.stripIndex].isRecycled()) {
            return false;
        }
        // Each following image starts at the previous bottom, so the four images form one
        // continuous column.
        tmpRect.top = tmpRect.bottom;
        tmpRect.bottom = tmpRect.top + eachDigitHeight;
        canvas.drawBitmap(sDigitBitmaps[this.stripIndex], null, tmpRect, colorPaint);
        if (digitDownIndex > 0) {
            if (sDigitBitmaps[digitDownIndex] == null || sDigitBitmaps[digitDownIndex].isRecycled()) {
                return needRedraw;
            }
            tmpRect.top = tmpRect.bottom;
            tmpRect.bottom = tmpRect.top + eachDigitHeight;
            canvas.drawBitmap(sDigitBitmaps[digitDownIndex], null, tmpRect, colorPaint);
        } else {
            if (sDigitBitmaps[digitDownIndex] == null || sDigitBitmaps[digitDownIndex].isRecycled()) {
                return needRedraw;
            }
            tmpRect.top = tmpRect.bottom;
            tmpRect.bottom = tmpRect.top + eachDigitHeight;
            canvas.drawBitmap(sDigitBitmaps[digitDownIndex], null, tmpRect, colorPaint);
        }
        if (digitDownIndex2 > 1) {
            if (sDigitBitmaps[digitDownIndex2] == null || sDigitBitmaps[digitDownIndex2].isRecycled()) {
                return needRedraw;
            }
            tmpRect.top = tmpRect.bottom;
            tmpRect.bottom = tmpRect.top + eachDigitHeight;
            canvas.drawBitmap(sDigitBitmaps[digitDownIndex2], null, tmpRect, colorPaint);
        } else {
            if (sDigitBitmaps[digitDownIndex2] == null || sDigitBitmaps[digitDownIndex2].isRecycled()) {
                return needRedraw;
            }
            tmpRect.top = tmpRect.bottom;
            tmpRect.bottom = tmpRect.top + eachDigitHeight;
            canvas.drawBitmap(sDigitBitmaps[digitDownIndex2], null, tmpRect, colorPaint);
        }
        // Remembering the drawn position means a wheel at rest stops asking for redraws.
        if (this.lastStripY != placement.mCurrStripY) {
            this.lastStripY = placement.mCurrStripY;
            needRedraw = true;
        }
        return needRedraw;
    }
    public int getCurrentDigit() {
        return currentDigit;
    }
    public float getBaseX() {
        return placement.mBaseX;
    }
    public void setBaseX(float baseX) {
        placement.mBaseX = baseX;
    }
    /**
     * Inclusive hit test on the digit's horizontal span, shifted right by digitSpace.
     */
    public boolean containsX(float x, float digitSpace) {
        return x >= placement.mBaseX + digitSpace && x <= placement.mBaseX + getScaledWidth() + digitSpace;
    }
    /**
     * Moves the strip, wraps it by one wheel height into the range -wheelHeight..0, recomputes the
     * wheel size for the session, then rounds to the nearest digit and vibrates once for each
     * change. Example: height 100, max digit 9, strip -260 rounds 2.6 to 3.
     */
    public void scrollBy(final float delta, final SessionWrapper state) {
        assertWithMessage(placement.mCurrStripY != 456789f, "dP.mCurrStripY not set");
        if (delta != 0) {
            placement.setStripY(placement.mCurrStripY + delta);
            if (placement.mCurrStripY < -placement.mMaxHeight_scaled) {
                placement.setStripY(placement.mCurrStripY + placement.mMaxHeight_scaled);
            } else if (placement.mCurrStripY > 0) {
                placement.setStripY(placement.mCurrStripY - placement.mMaxHeight_scaled);
            }
            // The top digit can change with the session time, so it must be recomputed before the
            // digit is taken modulo maxDigit + 1.
            computeMaxDigit(state);
            currentDigit = (int) (Math.round(Math.abs(placement.mCurrStripY) / placement.mHBmp_scaled) % (maxDigit + 1));
            if (lastDigit != currentDigit) {
                AlarmSoundPlayer.vibrateTick();
            }
            lastDigit = currentDigit;
        }
    }
    /**
     * Jumps the strip straight to digit dig; only the lower bound of dig is asserted, so callers
     * keep it within the wheel.
     */
    public void setDigit(int dig) {
        assertWithMessage(placement.mCurrStripY != 456789f, "dP.mCurrStripY not set");
        assertWithMessage(dig >= 0, "%s", dig);
        currentDigit = dig;
        lastDigit = dig;
        placement.setStripY(-placement.mHBmp_scaled * dig);
    }
    /**
     * With a modulus the digit is the ms-sized step inside the modulus, kept to one decimal digit:
     * ms 10000, modulus 60000 and time 95000 give 35000/10000 = 3. Without one, ms 1000, cycle 10
     * and time 47300 give 47 % 10 = 7.
     */
    public void setTime(final long timeInMillis) {
        assertWithMessage(dDef.getMaxDigit() > 0, "illegal state %d", dDef.getMaxDigit());
        if (chronology == null) {
            if (dDef.hasModulus()) {
                currentDigit = (int) ((timeInMillis % dDef.getModulus()) / dDef.getMs() % 10);
            } else {
                currentDigit = (int) ((timeInMillis / dDef.getMs()) % cycleLength);
            }
        } else {
            logCrashFormat("todo: calc dig using joda field");
        }
        lastDigit = currentDigit;
        assertWithMessage(placement.mHBmp_scaled > 0, "bmp sizes are not set.. %s, %s", placement.mHBmp_scaled, this.toString());
        placement.setStripY(-placement.mHBmp_scaled * currentDigit);
    }
    /**
     * Positions the strip for a timestamp and rolls it smoothly into the next digit during a
     * window of millisToForward ms. It returns -1 while sizes are unset, 1 while the strip sits
     * between two digits, and 0 otherwise. lookBehind moves the time basis forward by 1000 -
     * millisToForward so the roll happens at the start of a second instead of its end.
     */
    public int updateTime(final long timeInMillis, final long millisToForward, boolean lookBehind) {
        if (placement.mHBmp_scaled == 0) {
            return -1;
        }
        assertWithMessage(placement.mWBmp_scaled != 0, "bitmaps not ready");
        int currTimeToNextTimeVisualOverlap = 0;
        // Adding the modulus first keeps the remainder non-negative for times down to -modulus.
        long tsModulus = (dDef.hasModulus() ? (dDef.getModulus() + timeInMillis) % dDef.getModulus() : timeInMillis);
        final long millisToForwardMinus900 = lookBehind ? tsModulus - millisToForward + 1000 : tsModulus;
        final long millisToForward45deg = millisToForwardMinus900 + 1000;
        // Sub-second part folded into 0..999 even for negative times.
        int ms = (int) ((tsModulus % 1000 + 1000) % 1000);
        assertWithMessage(ms >= 0, "timeInMillis=%s ==> ms=%s", tsModulus, ms);
        int nextMsDigit;
        if (chronology == null) {
            if (dDef.hasModulus()) {
                // Adding cycleLength before the remainder keeps the digit non-negative when the
                // shifted time is negative.
                int tmp = (int) (((millisToForwardMinus900 % dDef.getModulus()) / dDef.getMs() + cycleLength) % cycleLength);
                currentDigit = tmp % cycleLength;
                // The next digit is the one shown a second later; the strip only rolls when it
                // differs from the current one.
                nextMsDigit = (int) ((((millisToForward45deg % dDef.getModulus()) / dDef.getMs() + cycleLength) % cycleLength) % cycleLength);
            } else {
                currentDigit = (int) ((((millisToForwardMinus900) / dDef.getMs() + cycleLength) % cycleLength)) % cycleLength;
                nextMsDigit = (int) ((((millisToForward45deg) / dDef.getMs() + cycleLength) % cycleLength)) % cycleLength;
            }
            assertWithMessage(currentDigit >= 0,
                    "%s = (int) ((%s / %s) %% %s); ts=%s Digit=%s",
                    currentDigit, millisToForwardMinus900, dDef.getMs(), cycleLength, tsModulus, this);
        } else {
            logCrashFormat("todo: calc w/ field");
            currentDigit = 0;
            nextMsDigit = 2;
        }
        // Look-behind roll during the first millisToForward ms of a second: with a 300 ms window,
        // ms 150, height 100 and digit 4, the strip sits at -400 - 50 = -450.
        if (nextMsDigit != currentDigit && lookBehind && ms < millisToForward) { // overlap?
            // with "-"
            placement.setStripY(currentDigit * -placement.mHBmp_scaled - placement.mHBmp_scaled * (ms / (float) millisToForward));
            currTimeToNextTimeVisualOverlap = 1;
        } else if (nextMsDigit != currentDigit && !lookBehind && ms > 1000 - millisToForward) { // overlap?
            // with "+"
            placement.setStripY(-placement.mHBmp_scaled * currentDigit - placement.mHBmp_scaled * ((ms + millisToForward - 1000) / (float) millisToForward));
            // Forward roll during the last millisToForward ms: with a 300 ms window and ms 850 the
            // fraction is 150/300 = 0.5, so digit 4 sits halfway to 5.
            stripIndex = (int) (currentDigit + (ms + millisToForward - 1000) / (float) millisToForward);
            currTimeToNextTimeVisualOverlap = 1;
        } else { // no overlap
            placement.setStripY(currentDigit * -placement.mHBmp_scaled);
        }
        return currTimeToNextTimeVisualOverlap;
    }
    /**
     * Sets the top digit of the wheel and the wheel height. With a modulus it depends on the
     * snapped session time, moved two steps back in the repeating state or two steps ahead in the
     * auto state. Example: modulus 86400000 with ms 3600000 gives modPerMs 23, tens 2, units 3,
     * and tensInMs 72000000; before that point the top digit is the layout's max digit, after it
     * only 3.
     */
    public int computeMaxDigit(final SessionWrapper state) {
        if (dDef.hasModulus() && state != null) {
            long timeInMillis = state.getDigitSnapped();
            if (state.isRepeatingState()) {
                timeInMillis -= dDef.getMs() * 2;
            } else if (state.isAutoState()) {
                timeInMillis += dDef.getMs() * 2;
            }
            final long tsModulus = (timeInMillis + dDef.getModulus()) % dDef.getModulus();
            final int modPerMs = (int) ((dDef.getModulus() - 1) / dDef.getMs());
            final int tens = (modPerMs / 10);
            final int units = modPerMs % 10;
            long tensInMs = tens * dDef.getMs() * 10;
            if (tsModulus % dDef.getModulus() < tensInMs) {
                // the last digit can repeat (to the end of the modulus period)
                this.maxDigit = dDef.getMaxDigit();
                assertWithMessage(maxDigit == 9 || maxDigit == 5,
                        "todo: support max digit other then 9 or 5 in this case .. modPerMs=%d, tens=%d, units=%d, tensInMs=%s, timeInMillis=%s .. %s", modPerMs, tens, units, tensInMs, tsModulus, dDef);
            } else {
                // the last digit will occupy it's own remaining space
                this.maxDigit = units;
            }
        } else {
            this.maxDigit = dDef.getMaxDigit();
        }
        // Wheel height covers every digit once: max digit 9 at height 80 gives 800.
        placement.mMaxHeight_scaled = placement.mHBmp_scaled * (this.maxDigit + 1);
        return maxDigit;
    }
    /**
     * Must run before drawing or any time method, since it stores the layout definition, cycle
     * length and scale factors. The colour source is chosen in order: the layout's own override
     * matrix, then the caller's matrix only if it has exactly 20 values, then the default matrix
     * with the layout's contrast, and finally the default matrix with contrast 1.
     */
    public void configure(int placeIndex,
                          final PB.DigitLayoutDef dDef,
                          final org.joda.time.DurationFieldType chronology,
                          final SessionWrapper state,
                          final List<Float> overrideColorMatrix) {
        this.dDef = dDef;
        final boolean activeState = state.isActive();
        this.chronology = chronology;
        this.cycleLength = (computeMaxDigit(state) + 1);
        placement.mDigitPlaceDbg = placeIndex;
        // Percentages become factors, so 80 gives 0.8 and an absent value gives 1; the active
        // state reads one pair of percentages and every other state the other pair.
        placement.scaleFactorHor = activeState ? (dDef.hasSizePercentAcH() ? dDef.getSizePercentAcH() / 100f : 1) : (dDef.hasSizePercentEdH() ? dDef.getSizePercentEdH() / 100f : 1);
        placement.scaleFactorVer = activeState ? (dDef.hasSizePercentAcV() ? dDef.getSizePercentAcV() / 100f : 1) : (dDef.hasSizePercentEdV() ? dDef.getSizePercentEdV() / 100f : 1);

        if (dDef.getColorMatrixOverrideCount() > 0) {
            applyColorMatrix(dDef.getColorMatrixOverrideList(), dDef.getMatrixInvertContrast());
        } else if (overrideColorMatrix != null && overrideColorMatrix.size() == 20) {
            applyColorMatrix(overrideColorMatrix, dDef.getMatrixInvertContrast());
        } else if (dDef.hasMatrixInvertContrast()) {
            applyColorMatrix(null, dDef.getMatrixInvertContrast());
        } else {
            applyColorMatrix(null, 1f);
        }
    }
    /**
     * Builds a 4x5 row-major RGBA colour matrix, from the list or from the fixed default colour
     * via ThemeLoader. A contrast of 0 or 1 leaves the matrix unchanged; any other value is
     * applied through ColorFilters.applyContrast.
     */
    private void applyColorMatrix(List<Float> cmatrix, float matrixInvertContrast) {
        if (cmatrix != null) assertWithMessage(cmatrix.size() == 20, "%s", cmatrix);
        float[] matrix;
        if (cmatrix == null) {
            matrix = ThemeLoader.colorToMatrix(0xff700000);
        } else {
            matrix = new float[]{
                    cmatrix.get(0), cmatrix.get(1), cmatrix.get(2), cmatrix.get(3), cmatrix.get(4), // R
                    cmatrix.get(5), cmatrix.get(6), cmatrix.get(7), cmatrix.get(8), cmatrix.get(9), // G
                    cmatrix.get(10), cmatrix.get(11), cmatrix.get(12), cmatrix.get(13), cmatrix.get(14), // B
                    cmatrix.get(15), cmatrix.get(16), cmatrix.get(17), cmatrix.get(18), cmatrix.get(19)   // A
            };
        }
        final ColorMatrixColorFilter colorMatrixColorFilter;
        if (matrixInvertContrast != 0 && matrixInvertContrast != 1) {
            final ColorMatrix colorMatrix = new ColorMatrix(matrix);
            ColorFilters.applyContrast(colorMatrix, matrixInvertContrast);
            colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        } else {
            colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
        }
        colorPaint.setColorFilter(colorMatrixColorFilter);
    }
    /**
     * Overwrites the height shared by all digits, then derives this digit's scaled height, wheel
     * height and debug baseline. It needs configure first because computeMaxDigit reads the layout
     * definition. Example: height 100 and vertical factor 0.8 give 80, a top digit of 9 gives 800,
     * and the baseline is 20.
     */
    public void setBmpHeight(int height, SessionWrapper state) {
        assertWithMessage(height > 0, "bmp height not set yet. %d to %s", height, getDigitBitmap(0));
        sBmpHeight = height;
        placement.mHBmp_scaled = sBmpHeight * placement.scaleFactorVer;
        placement.mMaxHeight_scaled = placement.mHBmp_scaled * (computeMaxDigit(state) + 1);
        textBaseline = (int) (placement.mHBmp_scaled / 4f);
        placement.colonW = sColonBitmap.getWidth();
        placement.colonH = sColonBitmap.getHeight();
        if (placement.mMaxHeight_scaled <= 0) {
            Log.i(TAG, "digit not set: " + this);
        }
        assertWithMessage(placement.mMaxHeight_scaled > 0, "%s", placement.mMaxHeight_scaled);
    }
    /**
     * Once both scaled sizes exceed 10 px, the height is rescaled by the ratio of the new width to
     * the old one, keeping the aspect ratio: 80x60 at width 90 and factor 1 becomes 120 high and
     * 90 wide.
     */
    public void updateScale(boolean activeState, int width) {
        this.placement.scaleFactorHor = activeState ? (dDef.hasSizePercentAcH() ? dDef.getSizePercentAcH() / 100f : 1) : (dDef.hasSizePercentEdH() ? dDef.getSizePercentEdH() / 100f : 1);
        this.placement.scaleFactorVer = activeState ? (dDef.hasSizePercentAcV() ? dDef.getSizePercentAcV() / 100f : 1) : (dDef.hasSizePercentEdV() ? dDef.getSizePercentEdV() / 100f : 1);
        if (placement.mHBmp_scaled > 10 && placement.mWBmp_scaled > 10) {
            placement.mHBmp_scaled = placement.mHBmp_scaled * (width * placement.scaleFactorHor) / placement.mWBmp_scaled;
        }
        placement.mWBmp_scaled = width * placement.scaleFactorHor;
    }
    /**
     * vy is in pixels per millisecond; the timestamp makes the first update measure its elapsed
     * time from the fling.
     */
    public void fling(float vy) {
        velocity = vy;
        lastTimeMillis = System.currentTimeMillis();
    }
    @Override
    public String toString() {
        return Integer.toHexString(this.hashCode());
    }
    /**
     * Copies the animation and digit state and the paint, and shares the layout definition
     * reference. maxDigit is recomputed without a session, which gives the layout's plain max
     * digit. The source must already be sized, and passing false to apply makes it copy the strip
     * position too.
     */
    public void copyFrom(Digit src, String dbg) {
        if (src.placement.mMaxHeight_scaled <= 0) {
            Log.i(TAG, "digit not set: " + src);
        }
        assertWithMessage(src.placement.mMaxHeight_scaled > 0, "sizes not defined yet %f for digit %d.. src=@%s, this=%s", src.placement.mMaxHeight_scaled, placement.mDigitPlaceDbg, src.hashCode(), this.hashCode());
        placement.mDigitPlaceDbg = src.placement.mDigitPlaceDbg;
        this.dDef = src.dDef;
        this.snapStep = src.snapStep;
        this.lastOffset = src.lastOffset;
        this.currentDigit = src.currentDigit;
        this.extraFlags = src.extraFlags;
        this.textBaseline = src.textBaseline;
        this.stripIndex = src.stripIndex;
        this.lastTimeMillis = src.lastTimeMillis;
        this.velocity = src.velocity;
        this.lastDigit = src.lastDigit;
        this.cycleLength = src.cycleLength;
        this.chronology = src.chronology;

        this.colorPaint.set(src.colorPaint);
        computeMaxDigit(null);
        placement.apply(src.getPlacement(), false, null);
    }
    /**
     * Adds the current digit's span to the base time: digit 3 with ms 10000 adds 30000. With a
     * field type, the addition goes through that Joda field of the default chronology instead.
     */
    public long toAbsoluteTime(final long timeInMillis) {
        long absoluteTimeInMs;
        if (chronology == null) {
            absoluteTimeInMs = timeInMillis + (currentDigit * dDef.getMs());
        } else {
            final org.joda.time.Chronology chrono = DateTimeUtils.getChronology((org.joda.time.Chronology) null);
            absoluteTimeInMs = (chronology.getField(chrono)).add(timeInMillis, (currentDigit * dDef.getMs()));
        }
        return absoluteTimeInMs;
    }
    public PB.DigitLayoutDef getLayoutDef() {
        return dDef;
    }
    public float getBaseY() {
        return placement.mBaseY;
    }
    public void setBaseY(float baseY) {
        placement.mBaseY = baseY;
    }
    public float getScaledHeight() {
        return placement.mHBmp_scaled;
    }
    public float getRight() {
        return placement.mBaseX + placement.mWBmp_scaled;
    }
    public float getLeft() {
        return placement.mBaseX;
    }
    public String getDigitType() {
        return dDef.getDigitType();
    }
    @Keep
    public DPlacement getPlacement() {
        return placement;
    }
    @Keep
    public void setPlacement(DPlacement placement) {
        // Passing true copies only the geometry, so the strip is then realigned to this digit's
        // own current value.
        this.placement.apply(placement, true, null);
        this.placement.setStripY(-this.placement.mHBmp_scaled * currentDigit);
        assertNotNull(placement);
    }
    /**
     * Releases the {@link #tmpRect}.
     */
    public void validateRect() {
        releaseRectF3((IdentityRectF) tmpRect);
    }

    /**
     * Geometry of one wheel: base position, scaled digit size, wheel height, scale factors, colon
     * size and strip offset, copied between digits through apply.
     */
    @Keep
    public static class DPlacement {
        public float mBaseY = 0; // the starting Y to place to strip into
        float colonH = 0;
        float colonW = 0;
        StringBuilder dbgString = null;
        float dbgY = 0;
        float mBaseX = 0; // the starting X to place to strip into
        /**
         * Vertical strip offset: 0 shows digit 0 and -n*height shows digit n; scrollBy keeps it
         * within -wheelHeight..0.
         */
        float mCurrStripY = 0;
        float mHBmp_scaled = 0;// individual character height (same in the height of each single number strip/wheel)
        float mMaxHeight_scaled = -1;// height of one digit times (max digit + 1)
        float mWBmp_scaled = 0;// individual character width (same in the width of each single number strip)
        float scaleFactorHor = 1;
        float scaleFactorVer = 1;
        // Digit related:
        private String dbg = "?";
        private int mDigitPlaceDbg = -1; // used for debug

        void setStripY(float y) {
            mCurrStripY = y;
        }
        /**
         * Copies base position, sizes, scale factors and colon size; the strip offset is copied
         * only when copyStripY_ is false.
         */
        public void apply(DPlacement p, boolean copyStripY_, String dbg) {
            mBaseX = p.mBaseX;
            mBaseY = p.mBaseY;
            mHBmp_scaled = p.mHBmp_scaled;
            mWBmp_scaled = p.mWBmp_scaled;
            mMaxHeight_scaled = p.mMaxHeight_scaled;
            scaleFactorHor = p.scaleFactorHor;
            scaleFactorVer = p.scaleFactorVer;
            colonW = p.colonW;
            colonH = p.colonH;
            if (copyStripY_) {
                if (mCurrStripY != p.mCurrStripY) {
                }
            } else {
                setStripY(p.mCurrStripY);
            }
        }
        public String getDbgLabel() {
            return dbg;
        }
        public void setDbgLabel(String dbg) {
            this.dbg = dbg;
        }

        /**
         * Reuses one builder for each call instead of allocating a new one.
         */
        @Override
        public String toString() {
            if (dbgString == null) {
                dbgString = new StringBuilder();
            }
            dbgString.setLength(0);
            return dbgString.append(dbg).append(":(").append(mBaseX).append(",\t").append(mBaseY).append(" :: ").append(mWBmp_scaled).append("x").append(mHBmp_scaled).append(") .. mCurrStripY==").append(mCurrStripY).append(" @").append(Integer.toHexString(this.hashCode())).toString();
        }

    }
}
