/*
 * Describes one countdown theme: where its archive lives, its frame padding, and a protobuf theme
 * definition held either as an immutable ThemeDef or as a Builder. setTimeFormat turns a format
 * string such as h:m:s plus a duration into per-digit layouts through applyTimeFormat and the
 * build*Layout helpers. loadForSize decodes the ten digit images and the colon from the theme
 * archive through ThemeLoader.readZipEntry, whose callback writes each decode into sourceBitmap.
 * It scales them to the requested height, publishes them into Digit's static state, then loads a
 * shade background from app assets. The static decodeOptions and digitScale are shared by every
 * instance.
 */
package com.melretia.model;

import android.content.res.AssetManager;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.Gravity;

import com.google.protobuf.Descriptors;
import com.evvivio.common.CompatHelper;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.ResStrings;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.Digit;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class ThemeWrapper extends BaseObservable {
    protected static final String logTag = ThemeWrapper.class.getSimpleName();
    /**
     * Used by every decode through loadCallback: no density scaling, mutable ARGB_8888 results,
     * full resolution. loadForSize also changes its reuse bitmap between decodes, so its state
     * depends on the last load.
     */
    static BitmapFactory.Options decodeOptions;

    static {
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = false;
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        decodeOptions.inDither = false;
        CompatHelper.setInMutable(decodeOptions, true);
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
    }

    @Keep
    public enum LOCATION {
        unknown,
        assets,
        files,
        unzipped,
        server,
        missing,
        cache
    }

    public String themeName = null;

    public int framePaddingX = 8;
    public int framePaddingY = 8;
    public NinePatchDrawable frameDrawable = null;

    public LOCATION location = LOCATION.unknown;
    public String themeId = null;
    Bitmap sourceBitmap = null;
    /**
     * Static, so it carries over between instances; loadForSize starts from the last stored value
     * so the shade can still be scaled when the digits need no reload.
     */
    private static float digitScale = 1;

    /**
     * Each readZipEntry call writes its result into sourceBitmap. If a decode throws
     * OutOfMemoryError, sourceBitmap is set to null.
     */
    private DataListener loadCallback = new DataListener() {
        @Override
        public void onStreamLoaded(InputStream is, String path) {
            try {
                // BitmapFactory returns null for data it cannot decode, which loadForSize treats
                // like a failed read.
                sourceBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            } catch (OutOfMemoryError e) {
                // ARGB_8888
                sourceBitmap = null;
            }
        }

        @Override
        public void onTextLoaded(String content) {
            // Text results are not used; this only reports through DebugUtils.logCrash and leaves
            // sourceBitmap as it was.
            DebugUtils.logCrash();

        }
    };

    /**
     * Id of the theme whose digits this instance last pushed into Digit; set only after all ten
     * digits decoded, and compared in loadForSize and isLoaded.
     */
    private String loadedThemeId = null;
    /**
     * Null until setTimeFormat, setThemeDef or the copying constructor sets it; the digit and
     * frame getters need it non-null.
     */
    private PB.ThemeDefOrBuilder themeDef = null;

    /**
     * Clears the digit list and walks timeFormat one character at a time. msToSeconds is compared
     * against unit lengths in milliseconds, so it is a duration in ms. previous records the last
     * unit that produced digits: 0 for none, 100 for days, or the letter h, m or s. The first unit
     * gets as many digits as the duration needs in that unit, and later units get fixed digits
     * that wrap at the next larger unit. A unit longer than the duration is skipped by continue,
     * leaving previous unchanged.
     */
    private static void applyTimeFormat(
            PB.ThemeDef.Builder themeDef,
            String timeFormat, long msToSeconds) {

        themeDef.clearDigit();
        char previous = 0;

        // addDigit(index, ...) inserts at that index, so each new unit's digits go in front. After
        // h then m, with two digits each, the list reads minute ones, minute tens, hour ones, hour
        // tens: least significant first.
        for (int i = 0; i < timeFormat.length(); i++) {
            switch (timeFormat.charAt(i)) {
                case 'd': {
                    if (msToSeconds < 86400000L)
                        continue;

                    if (previous == 0) {
                        // Decimal digit count of whole days: 345 days gives (int) log10(345) + 1 =
                        // 3. Places 1000, 1,000,000 and so on get a space to their right.
                        final int numberOfdigits = (int) Math.log10(msToSeconds / 86400000) + 1;
                        for (int digitId = 0; digitId < numberOfdigits; digitId++) {
                            final long ms = (long) Math.pow(10, digitId);

                            String msd = null;
                            if (digitId != 0 && digitId % 3 == 0)
                                msd = " ";

                            PB.DigitLayoutDef.Builder dayLayout =
                                    buildDayLayout(msd, ms);
                            themeDef.addDigit(digitId, dayLayout);
                        }
                    } else {
                        // A day unit after another unit adds no digits, only a crash log.
                        DebugUtils.logCrashFormat("todo: support months M and years Y");
                    }
                    previous = 100; // days
                }
                break;

                case 'h': {
                    // A repeated h, and likewise m and s below, adds nothing, so hh behaves like
                    // h.
                    if (msToSeconds < 3600000L || previous == 'h')
                        continue;

                    if (previous == 0) {
                        final int numberOfdigits = (int) Math.log10(msToSeconds / 3600000) + 1;
                        for (int digitId = 0; digitId < numberOfdigits; digitId++) {
                            final long ms = (long) Math.pow(10, digitId);

                            String msd = null;
                            if (digitId != 0 && digitId % 3 == 0)
                                msd = " ";

                            PB.DigitLayoutDef.Builder hourLayout =
                                    buildHourLayout(msd, ms, 9, -1, true, 0);
                            themeDef.addDigit(digitId, hourLayout);
                        }

                    } else {
                        DebugUtils.assertWithMessage(previous == 100, "didn't expect %c", previous);
                        // After days, hours get exactly two digits that wrap at 24 hours (modulus
                        // 86,400,000 ms), both with the same large autoHideLsdThreshold.
                        themeDef.addDigit(0, buildHourLayout(null, 1, 9, 8640000000000000L, true, 24 * 3600000L));
                        themeDef.addDigit(1, buildHourLayout(null, 10, 9, 8640000000000000L, true, 24 * 3600000L));
                    }
                    previous = 'h';
                }
                break;

                case 'm': {
                    // m might start as m:, m, m? whereas m? is not possible to come
                    // mm might increase to mmm
                    if (msToSeconds < 60000 || previous == 'm')
                        continue;

                    long ms4max; // ms when this digit should be 9
                    switch (previous) {
                        case 0:
                            // With no earlier unit the range is rounded up to a power of ten of
                            // minutes times 59,999 ms: 20 minutes (1,200,000 ms) gives 10^(1+1) *
                            // 59,999 = 5,999,900.
                            ms4max = (long) (Math.pow(10,
                                    Math.floor(Math.log10(msToSeconds / 60000)) + 1)) * 59999;
                            break;

                        case 'h':
                            ms4max = 3600000;
                            break;

                        case 100:
                            ms4max = 24 * 3600000;
                            break;

                        // An earlier s unit lands here, is logged, and falls back to an hour
                        // range.
                        default:
                            DebugUtils.logCrashFormat("%c ??", previous);
                            ms4max = 3600000;
                            break;
                    }

                    // For the 5,999,900 example: (int) log10(99) + 1 = 2 digits, and
                    // leadingDigit(98) = 9 caps the top one. After h the range is 3,600,000,
                    // giving two digits with the tens capped at leadingDigit(59) = 5.
                    final int digits = (int) Math.log10(ms4max / 60000) + 1;
                    final int layoutMaxDigit = leadingDigit((int) (ms4max / 60000) - 1);

                    for (int digitId = 0; digitId < digits; digitId++) {
                        final long ms = (long) Math.pow(10, digitId);

                        String msd = null;
                        if (digitId != 0 && digitId % 3 == 0)
                            msd = " ";

                        PB.DigitLayoutDef.Builder minuteLayout =
                                buildMinuteLayout(
                                        msd,
                                        ms,
                                        (digitId == digits - 1) ? layoutMaxDigit : 9,
                                        -1,
                                        false,
                                        ms4max);

                        themeDef.addDigit(digitId, minuteLayout);
                    }
                    previous = 'm';
                }
                break;

                case 's': {
                    if (msToSeconds < 1000 || previous == 's')
                        continue;

                    if (previous == 0) {
                        // With no earlier unit, seconds get as many digits as whole seconds need:
                        // 90,000 ms gives 90, so 2 digits.
                        final int numberOfdigits = (int) Math.log10(msToSeconds / 1000) + 1;
                        for (int digitId = 0; digitId < numberOfdigits; digitId++) {

                            final long ms = (long) Math.pow(10, digitId);
                            String msd = null;
                            if (digitId != 0 && digitId % 3 == 0) {
                                msd = " ";
                            }

                            PB.DigitLayoutDef.Builder secondLayout =
                                    buildSecondLayout(msd, ms, 9, -1L);
                            themeDef.addDigit(digitId, secondLayout);
                        }

                    } else {
                        DebugUtils.assertWithMessage(previous == 'm',
                                "didn't expect %c", previous);
                        // After minutes, seconds get a ones digit up to 9 and a tens digit up to
                        // 5; buildSecondLayout sets no modulus.
                        themeDef.addDigit(0, buildSecondLayout(null, 1, 9, 8640000000L));
                        themeDef.addDigit(1, buildSecondLayout(null, 10, 5, 8640000000L));
                    }
                    previous = 's';
                }
                break;

                case ':':
                case ' ':
                    // A separator before any digit is dropped. Otherwise it becomes the sign to
                    // the right of digit 0, the lowest digit of the unit just added, for example
                    // the hour ones digit in h:m.
                    if (themeDef.getDigitCount() == 0) {
                        continue;
                    }
                    themeDef.getDigitBuilder(0).setSignToTheRight(String.valueOf(timeFormat.charAt(i)));
                    break;

                default:
                    // Any other character adds nothing and is only logged.
                    DebugUtils.logCrashFormat("todo: support %s", timeFormat.charAt(i));
                    break;
            }
        }
    }


    /**
     * Sets only the location; themeDef stays null, so getDigit, getDigitCount and the frame
     * padding getters fail until a definition is set.
     */
    public ThemeWrapper(LOCATION location) {
        this.location = location;
    }

    /**
     * Starts from a copy of originalTw's built ThemeDef and overlays every field that themeDef
     * reports in getAllFields. Singular fields overwrite, and repeated fields replace the whole
     * list rather than append to it. Fields absent from getAllFields keep the original's values.
     * The remaining members are copied by reference, so frameDrawable is shared; sourceBitmap is
     * not copied.
     */
    public ThemeWrapper(ThemeWrapper originalTw, PB.ThemeDefOrBuilder themeDef) {

        PB.ThemeDef.Builder tdb =
                PB.ThemeDef.newBuilder(originalTw.getThemeDef());

        if (themeDef != null) {
            Map<Descriptors.FieldDescriptor, Object> map = themeDef.getAllFields();
            for (Descriptors.FieldDescriptor fd : map.keySet()) {

                if(!fd.isRepeated()){
                    tdb.setField(fd, map.get(fd));
                }
                else {
                    tdb.clearField(fd);
                    tdb.setField(fd, map.get(fd));
                }
            }
        }

        this.themeDef = tdb;

        this.themeId = originalTw.themeId;
        this.loadedThemeId = originalTw.loadedThemeId;

        this.themeName = originalTw.themeName;

        this.framePaddingX = originalTw.framePaddingX;
        this.framePaddingY = originalTw.framePaddingY;
        this.frameDrawable = originalTw.frameDrawable;
        this.location = originalTw.location;
    }

    /**
     * Most significant decimal digit of |i|: 59 gives floor(59 / 10^1) = 5, and 98 gives 9. 0
     * returns early because log10(0) is negative infinity.
     */
    private static int leadingDigit(int i) {
        if (i == 0)
            return 0;

        i = Math.abs(i);
        return (int) Math.floor(i / Math.pow(10, Math.floor(Math.log10(i))));

    }

    /**
     * Returns hiResBmp scaled by scale on both axes with filtering; newIconSize is only checked to
     * be non-zero. Bitmap.createBitmap may return the source object itself when nothing changes,
     * which loadForSize checks for. On OutOfMemoryError it retries at 1, 1/2 and so on down to 1/9
     * of the original, regardless of the requested scale. If all of those fail it returns an
     * RGB_565 copy at the original size, so the result can differ from the requested size.
     */
    public static Bitmap scaleBitmap(Bitmap hiResBmp, int newIconSize, float scale) {

        int inputWidth = hiResBmp.getWidth();
        final int inputHeight = hiResBmp.getHeight();

        DebugUtils.assertWithMessage(newIconSize != 0, "%s", newIconSize);

        final Matrix scalerMatrix = new Matrix();
        scalerMatrix.setScale(scale, scale);

        long heapSize = Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();

        if (Build.VERSION.SDK_INT < 11) {
            final int hiResBytes = 4;
            long targetSizeBytes = (long) (scale * scale * hiResBytes * inputWidth * inputHeight * 10.0f);


            //noinspection ConstantConditions
            if (targetSizeBytes > heapSize) {
                heapSize = heapSize / 10;
            }
        }

        try {
            return Bitmap.createBitmap(hiResBmp,
                    0,
                    0,
                    inputWidth,
                    inputHeight,
                    scalerMatrix,
                    true);
        } catch (OutOfMemoryError e) {
            // retry with ever smaller scales
            for (int dRatio = 1; dRatio < 10; dRatio++) {
                final float newScale = (float) 1 / (float) dRatio;
                final float ss = (float) 1 / (float) dRatio;
                scalerMatrix.setScale(newScale, ss);
                try {
                    return Bitmap.createBitmap(hiResBmp,
                            0,
                            0,
                            inputWidth,
                            inputHeight,
                            scalerMatrix,
                            true);
                } catch (OutOfMemoryError ignored) {

                }

            }
            return hiResBmp.copy(Bitmap.Config.RGB_565, false);
        }
    }

    /**
     * Builds one day digit whose place value ms (1, 10, 100...) is stored as ms * 86,400,000;
     * place 100 gives 8,640,000,000 ms. The 1 and 10 places append the d1 string to the number,
     * and larger places show just the number. The digit is top-aligned, drawn at 80% horizontal
     * size, and auto-hides the most significant digit.
     */
    private static PB.DigitLayoutDef.Builder buildDayLayout(String msd, long ms) {

        PB.DigitLayoutDef.Builder digitLayoutBuilder =
                PB.DigitLayoutDef.newBuilder()
                        .setDigitType("d")
                        .setMs(ms * (24 * 3600000L))
                        .setMaxDigit(9)

                        .setSizePercentAcH(80)
                        .setSizePercentAcV(100)
                        .setSizePercentEdH(80)
                        .setSizePercentEdV(100)
                        .setGravity(Gravity.TOP)
                        .setAutoHideMsd(true)
                        .setMatrixInvertContrast(-0.25f);

        if (ms == 1) {
            digitLayoutBuilder.setLabel(Long.toString(ms) + ResStrings.getStringUncached(R.string.d1));
        } else if (ms == 10) {
            digitLayoutBuilder.setLabel(Long.toString(ms) + ResStrings.getStringUncached(R.string.d1));
        } else {
            digitLayoutBuilder.setLabel(Long.toString(ms));
        }


        if (msd != null) {
            digitLayoutBuilder.setSignToTheRight(msd);
        }
        return digitLayoutBuilder;
    }

    /**
     * hours is the place value, 1 or 10 hours per step. A threshold or modulus of 0 or below
     * leaves that field unset, which is how applyTimeFormat's -1 and 0 arguments act. The 1 place
     * is labelled with the h1 string alone and the 10 place with 10 plus h1.
     */
    private static PB.DigitLayoutDef.Builder buildHourLayout(String msd, long hours, int maxDigit, long autoHideLsdThreshold, boolean autoHideMsd, long modulus) {
        PB.DigitLayoutDef.Builder digitLayout =
                PB.DigitLayoutDef.newBuilder()
                        .setDigitType("h")
                        .setMs(hours * 3600000L)
                        .setMaxDigit(maxDigit);

        if (autoHideLsdThreshold > 0) {
            digitLayout.setAutoHideLsdThreshold(autoHideLsdThreshold);
        }

        if (autoHideMsd) {
            digitLayout.setAutoHideMsd(true);
        }

        if (hours == 1) {
            digitLayout.setLabel(ResStrings.getStringUncached(R.string.h1));
        } else if (hours == 10) {
            digitLayout.setLabel(Long.toString(hours) + ResStrings.getStringUncached(R.string.h1));
        } else {
            digitLayout.setLabel(Long.toString(hours));
        }

        if (modulus > 0)
            digitLayout.setModulus(modulus);

        if (msd != null) {
            digitLayout.setSignToTheRight(msd);
        }
        return digitLayout;
    }

    /**
     * Same scheme as buildHourLayout for minutes, with m as the separator placed to the right.
     */
    private static PB.DigitLayoutDef.Builder buildMinuteLayout(String m, long minutes, int maxDigit, long autoHideLsdThreshold, boolean autoHideMsd, long modulus) {
        PB.DigitLayoutDef.Builder digitLayout =
                PB.DigitLayoutDef.newBuilder()
                        .setDigitType("m")
                        .setMs(minutes * 60000L)
                        .setMaxDigit(maxDigit);

        if (autoHideLsdThreshold > 0) {
            digitLayout.setAutoHideLsdThreshold(autoHideLsdThreshold);
        }

        if (autoHideMsd) {
            digitLayout.setAutoHideMsd(true);
        }

        if (minutes == 1) {
            digitLayout.setLabel(ResStrings.getStringUncached(R.string.m1));
        } else if (minutes == 10) {
            digitLayout.setLabel(Long.toString(minutes) + ResStrings.getStringUncached(R.string.m1));
        } else {
            digitLayout.setLabel(Long.toString(minutes));
        }

        if (m != null) {
            digitLayout.setSignToTheRight(m);
        }

        if (modulus > 0)
            digitLayout.setModulus(modulus);

        return digitLayout;
    }

    /**
     * Seconds are drawn smaller (60% on the Ac sizes) and bottom-aligned, unlike days; a threshold
     * of 0 or below leaves it unset.
     */
    private static PB.DigitLayoutDef.Builder buildSecondLayout(String msd, long seconds, int maxDigit, long autoHideLsdThreshold) {
        PB.DigitLayoutDef.Builder digitLayout =
                PB.DigitLayoutDef.newBuilder()
                        .setDigitType("s")
                        .setMs(seconds * 1000L)
                        .setMaxDigit(maxDigit)

                        .setSizePercentAcH(60)
                        .setSizePercentAcV(60)
                        .setSizePercentEdH(80)
                        .setSizePercentEdV(100)
                        .setGravity(Gravity.BOTTOM)
                        .setMatrixInvertContrast(0.75f);

        if (autoHideLsdThreshold > 0) {
            digitLayout.setAutoHideLsdThreshold(autoHideLsdThreshold);
        }

        // don't set modulus!

        if (seconds == 1) {
            digitLayout.setLabel(ResStrings.getStringUncached(R.string.s1));
        } else if (seconds == 10) {
            digitLayout.setLabel(Long.toString(seconds) + ResStrings.getStringUncached(R.string.s1));
        } else {
            digitLayout.setLabel(Long.toString(seconds));
        }


        if (msd != null) {
            digitLayout.setSignToTheRight(msd);
        }
        return digitLayout;
    }

    @SuppressWarnings("WeakerAccess")
    public int getDefaultColor() {
        return 0xFF333333;
    }

    @Override
    public String toString() {
        // Null for a wrapper whose themeId was never set.
        return themeId;
    }

    public String getThemeId() {
        return themeId;
    }

    /**
     * Reloads the digits only when needed: nothing loaded yet, Digit has no digit 0, Digit's width
     * differs from h, themeId changed, or Digit's label is another theme's id. The shade
     * background is reloaded on every call. scale starts from the stored digitScale, so the shade
     * still has a factor when the digit reload is skipped.
     */
    public void loadForSize(int h, boolean altLayout, boolean forceReloadingAll, String themeType) {
        final AssetManager assets = CdApplication.appContext.getAssets();
        try {

            float scale = digitScale;
            if (loadedThemeId == null ||
                    Digit.getDigitBitmap(0) == null ||
                    Digit.getBmpWidth() != h ||
                    !loadedThemeId.equals(themeId) ||
                    !loadedThemeId.equals(Digit.getLabel())
                    ) {
                int bestFitSize = 0;
                // Takes the first DebugUtils.largeSizes entry whose value times 1.1 exceeds h, or
                // else the last entry. With sizes 100 and 200 and h = 150, 110 fails and 220
                // passes, so 200 is used.
                for (int rangeIndex = 0; rangeIndex < DebugUtils.largeSizes.length; rangeIndex++) {
                    if ((DebugUtils.largeSizes[rangeIndex] * 1.1) > h) {
                        bestFitSize = DebugUtils.largeSizes[rangeIndex];
                        break;
                    }
                }
                if (bestFitSize == 0) {
                    bestFitSize = DebugUtils.largeSizes[DebugUtils.largeSizes.length - 1];
                }


                CrashlyticsWrapper.setInt("digit_dir_source", bestFitSize);
                // Before API 11 only: estimates ten ARGB digits (4 bytes a pixel) at h over the
                // width of the previous sourceBitmap. If they exceed the free heap, h is shrunk so
                // they fit in a tenth of it. Skipped when no bitmap was decoded earlier.
                if (Build.VERSION.SDK_INT < 11) {
                    if (sourceBitmap != null) {
                        final int sourceWidth = sourceBitmap.getWidth();
                        final int sourceHeight = sourceBitmap.getHeight();

                        scale = (float) h / sourceWidth;

                        final long maxHeapSizeBytes =
                                Runtime.getRuntime().maxMemory() -
                                        Debug.getNativeHeapAllocatedSize();

                        if (maxHeapSizeBytes < (long) (scale * scale * sourceWidth * sourceHeight * 4.0f * 10.0f)) {

                            // shrink the target size so ten digits fit into a tenth of the free heap
                            final long heapFreeForDigits = maxHeapSizeBytes / 10;

                            final int bytesPerPixel = 4;
                            final int bytesPerBitmap = sourceWidth * sourceHeight * bytesPerPixel;

                            // Example: a 200x300 source with h = 100 has scale 0.5 and needs
                            // 600,000 bytes. With 400,000 free, 40,000 / 240,000 = 0.167, whose
                            // square root 0.408 is below 0.5, so h becomes 40.
                            float bitmapScale = heapFreeForDigits / (1.0f * bytesPerBitmap);
                            bitmapScale = (float) Math.sqrt(bitmapScale);
                            bitmapScale = Math.min(scale, bitmapScale);

                            h = (int) (bitmapScale * h);
                        }
                    }
                }

                // A fresh array each call, published to Digit only after all ten decode, so a
                // failure leaves the old digits in place.
                final Bitmap[] tempBitmaps = new Bitmap[10];

                StringBuilder sb = DebugUtils.obtainBuilder();

                for (int i = 0; i < 10; i++) {
                    sb.setLength(0);
                    String s = sb.append("dig/").append(bestFitSize).append("/dig_").append(i).append(".png").toString();

                    DebugUtils.assertWithMessage(location != LOCATION.unknown,
                            "supposed to be checked before arriving here");
                    DebugUtils.assertWithMessage(location.equals(LOCATION.assets) || location.equals(LOCATION.files),
                            "theme location not supported, %s", location);

                    // The lines after this read sourceBitmap as loadCallback stored it for this
                    // entry.
                    ThemeLoader.readZipEntry(CdApplication.appContext,
                            location,
                            "art/themes/" + themeId + ".tth",
                            s,
                            loadCallback);

                    if (tempBitmaps[i] != null && Build.VERSION.SDK_INT < 11) {
                        tempBitmaps[i].recycle();
                    }

                    // Missing digit: logs, releases the string builder and returns without
                    // updating Digit, loadedThemeId or digitScale, and without reaching the final
                    // assertion.
                    if (sourceBitmap == null) {
                        Log.e(logTag, "avoided NPE: " + s);
                        DebugUtils.logCrashFormat(s);
                        DebugUtils.releaseBuilder(sb);
                        return;
                    }

                    // scale is recomputed from each decoded width, so the colon and the shade use
                    // the last digit's factor.
                    scale = (float) h / (float) sourceBitmap.getWidth();
                    tempBitmaps[i] = scaleBitmap(sourceBitmap, h, scale);

                    // The decoded source is offered for reuse by the next decode only if
                    // scaleBitmap produced a new object. When it returned the source itself, that
                    // bitmap now lives in tempBitmaps and null is passed instead.
                    CompatHelper.setInBitmap(decodeOptions, sourceBitmap.equals(tempBitmaps[i]) ? null : sourceBitmap, true);
                }
                DebugUtils.releaseBuilder(sb);

                // Reuse is switched off before the colon decode and everything after it.
                CompatHelper.setInBitmap(decodeOptions, null, false);

                ThemeLoader.readZipEntry(CdApplication.appContext,
                        location,
                        "art/themes/" + themeId + ".tth",
                        "dig/" + bestFitSize + "/col.png",
                        loadCallback);


                // If col.png cannot be read, the previous colon bitmap stays in
                // Digit.sColonBitmap.
                if (sourceBitmap != null) {
                    if (Digit.sColonBitmap != null && Build.VERSION.SDK_INT < 11) {
                        Digit.sColonBitmap.recycle();
                    }

                    Digit.sColonBitmap = scaleBitmap(sourceBitmap, h, scale);

                    if (Build.VERSION.SDK_INT < 11) {
                        sourceBitmap.recycle();
                    }
                }

                // Stored only after the whole digit loop succeeded.
                loadedThemeId = themeId;
                digitScale = scale;

                Digit.setDigitBitmaps(tempBitmaps);
                Digit.setLabel(loadedThemeId);
            }

            int bestFitShadeSize = 0;

            // Shade size: the first DebugUtils.smallSizes entry whose double exceeds h, or else
            // the last entry.
            for (int rangeIndex = 0; rangeIndex < DebugUtils.smallSizes.length; rangeIndex++) {
                if ((DebugUtils.smallSizes[rangeIndex] * 2) > h) {
                    bestFitShadeSize = DebugUtils.smallSizes[rangeIndex];
                    break;
                }
            }
            if (bestFitShadeSize == 0) {
                bestFitShadeSize = DebugUtils.smallSizes[DebugUtils.smallSizes.length - 1];
            }
            // Stopwatch, yearly and from-time types always use one column. Other types use 3 in
            // portrait, 2 with altLayout, and 1 in landscape. themeType must be non-null. The
            // result goes into the shared DebugUtils.columns and selects the shade folder.
            if (themeType.equals("st_stopwatch") ||
                    themeType.equals("st_yearly") ||
                    themeType.equals("st_from_time")) {
                DebugUtils.columns = 1;
            } else {

                if (CdApplication.appContext.getResources().getConfiguration().orientation ==
                        android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    if (altLayout) {
                        DebugUtils.columns = 2;
                    } else {
                        DebugUtils.columns = 3;
                    }
                } else {
                    DebugUtils.columns = 1;
                }
            }

            // Read from the app's own assets, not the theme archive, with default decode options;
            // an IOException from open is caught below.
            sourceBitmap = BitmapFactory.decodeStream(assets
                    .open("art/shade/" + DebugUtils.columns + "/" + bestFitShadeSize + "/shade.png"));
            if (sourceBitmap != null) {

                if (Build.VERSION.SDK_INT < 11) {
                    Digit.recycleBackground();
                }
                // scaleBitmap only checks the target size h / 8 to be non-zero, so an h below 8
                // trips that assertion; the actual factor applied is scale.
                Digit.setBackgroundBitmap(scaleBitmap(sourceBitmap, h / 8, scale));

                if (Build.VERSION.SDK_INT < 11) {
                    sourceBitmap.recycle();
                    sourceBitmap = null;
                }
            }
        } catch (IOException e) {
            // Only IOExceptions are caught; after logging, the method still runs the final checks.
            CrashlyticsWrapper.logException(e, null);
        }

        // Reached after success or an IOException, not after the early return for a missing digit.
        DebugUtils.assertCondition(Digit.getDigitBitmap(0) != null);
        CrashlyticsWrapper.setInt("digit_width", Digit.getBmpWidth());
    }

    public String getThemePath() {
        return "art/themes/" + themeId + ".tth";
    }

    /**
     * Padding counts only when the theme definition has a frame; otherwise this returns 0.
     */
    public int getFramePaddingX() {
        return themeDef.getHasFrame() ? framePaddingX : 0;
    }

    public int getFramePaddingY() {
        return themeDef.getHasFrame() ? framePaddingY : 0;
    }

    public void setFramePaddingX(int framePaddingX) {
        this.framePaddingX = framePaddingX;
    }

    public void setFramePaddingY(int framePaddingY) {
        this.framePaddingY = framePaddingY;
    }

    public PB.DigitLayoutDef getDigit(int absPosition) {
        DebugUtils.assertWithMessage(themeDef != null, "null theme def");
        return themeDef.getDigit(absPosition);
    }

    public int getDigitCount() {
        DebugUtils.assertWithMessage(themeDef != null, "null theme def");
        return themeDef.getDigitCount();
    }

    /**
     * An immutable ThemeDef is first copied into a Builder, and the field then holds that Builder,
     * so each later getThemeDef call builds a fresh message.
     */
    public void setTimeFormat(String timeFormat, long msToSeconds) {
        PB.ThemeDef.Builder themeDef = getOrCreateBuilder();
        applyTimeFormat(themeDef, timeFormat, msToSeconds);
        this.themeDef = themeDef;
    }

    /**
     * Reuses a stored Builder, so edits go straight into this wrapper's definition. An immutable
     * ThemeDef is copied, and when nothing is stored a new empty Builder is stored right away.
     */
    private PB.ThemeDef.Builder getOrCreateBuilder() {

        PB.ThemeDef.Builder builder;
        if (this.themeDef == null) {
            this.themeDef = PB.ThemeDef.newBuilder();
            builder = (PB.ThemeDef.Builder) this.themeDef;
        } else {

            if (themeDef instanceof PB.ThemeDef.Builder) {
                builder = (PB.ThemeDef.Builder) this.themeDef;
            } else {
                builder = PB.ThemeDef.newBuilder((PB.ThemeDef) this.themeDef);
            }
        }
        return builder;
    }

    public List<PB.DigitLayoutDef> getDigitList() {
        return themeDef.getDigitList();
    }

    /**
     * Builds a new immutable message from a Builder on each call, so later Builder edits do not
     * show in messages already returned.
     */
    public PB.ThemeDef getThemeDef() {
        return themeDef instanceof PB.ThemeDef ? (PB.ThemeDef) themeDef : ((PB.ThemeDef.Builder) themeDef).build();
    }

    /**
     * Returns the stored object itself; if it is a Builder, changes made by callers alter this
     * wrapper.
     */
    public PB.ThemeDefOrBuilder getThemeDefOrBuilder() {
        return themeDef;
    }

    public int getColorSession() {

        return themeDef.getColorSession();
    }

    /**
     * Replaces the whole definition, including any digits added by setTimeFormat.
     */
    public void setThemeDef(PB.ThemeDef info) {
        themeDef = info;
    }

    /**
     * True only when this instance, or the one it was copied from, loaded digits for the current
     * themeId; it does not check whether Digit still holds them.
     */
    public boolean isLoaded() {
        return loadedThemeId != null && loadedThemeId.equals(getThemeId());
    }
}
