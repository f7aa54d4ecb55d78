/*
 * Draws an analog clock with an inner ring at radius 0.43 for AM hours and an outer ring at 0.499
 * for PM hours, plus hands and, when an alarm is set, a marker on the matching ring and an arc
 * from now to the alarm. init and refresh capture the current local time. setAlarmTime stores the
 * alarm as a fractional hour and builds its label. update sets the visible and highlighted flags
 * that choose colours and whether the hands show. onDraw centres and scales the canvas, then draws
 * the rings, a digital readout in large mode, the arc, the hands, the centre dot and the marker.
 * Touches go to an optional overlay linked by setOverlay, which receives the clock's screen centre
 * on each layout.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RemoteViews;

import java.util.TimeZone;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;

import org.joda.time.DateTime;

@RemoteViews.RemoteView
public class WidgetAnalogClock extends TimeWidgetBase {
    private static final String TAG10 = WidgetAnalogClock.class.getSimpleName();

    Bitmap faceBitmap = null;

    Icon dialSvg = null;
    Icon alarmSvg = null;

    private float currentHour, currentMinute;
    /**
     * Read by the digital readout and refreshed only by init, so the readout shows the time of the
     * last init or refresh.
     */
    org.joda.time.LocalTime now = org.joda.time.LocalTime.now();

    private boolean alarmWithinDay = true;
    private boolean alarmVisible = true;
    /**
     * -1 means no alarm is set. The arc, the marker and the large-mode alarm row all check
     * alarmHour < 0 or >= 0.
     */
    private float alarmHour = -1;
    private float alarmMinute = 0;
    private long alarmMillis = 0;
    private String alarmLabel = null;
    private boolean alarmHighlighted = false;

    Paint bitmapPaint = new Paint();
    Paint handPaint = new Paint();
    Paint ringPaint = new Paint();
    private WidgetAnalogClockOverlay overlay = null;
    /**
     * Captured once at construction. Adding it to epoch millis makes a modulo of a day or an hour
     * yield local time-of-day.
     */
    private long timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

    public WidgetAnalogClock(Context context) {
        this(context, null);
    }

    public WidgetAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetAnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setAntiAlias(true);
        ringPaint.setShadowLayer(2.0f, 1, 1, 0x99000000);
        dashEffect = new DashPathEffect(new float[]{3, 4}, 0);


        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeWidth(1.5f);
        bitmapPaint.setFilterBitmap(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
        ViewCompat.setLayerType(this, 2, bitmapPaint);

        // Outside the layout editor the dial and alarm icons come from the SVG cache. In the
        // editor, a sample alarm of hour 9 is set instead.
        if (!isInEditMode()) {
            DebugUtils.assertWithMessage(!DebugUtils.suppressCrashes, "%s", DebugUtils.suppressCrashes);
            dialSvg = SvgCache.getSvgByKey("dial");
            dialSvg.setFillColor(0xffff0000);
            alarmSvg = SvgCache.getSvgByKey("type_alarm");
            alarmSvg.setFillColor(0xffeeeeee);
        } else {
            DebugUtils.assertWithMessage(DebugUtils.suppressCrashes, "%s", DebugUtils.suppressCrashes);
            alarmHour = 9f;
            alarmMinute = 25f;
        }

        // This overrides the FILL style set at the top, so the rings and arcs are drawn as 3-pixel
        // strokes.
        ringPaint.setStrokeWidth(3.0f);
        ringPaint.setStyle(Paint.Style.STROKE);

        // the layout editor has no SVG cache, so use an inline placeholder shape
        if (isInEditMode()) {
            dialSvg = SvgCache.loadSvg("err", "m 323.467,386.15913 -128.29394,34.39914 81.32519,46.95313 46.96875,-81.35227 z m 6.11631,3.53125 -46.96875,81.35226 81.35226,46.96875 -34.38351,-128.32101 z m -137.9842,36.99563 34.38351,128.32102 46.96876,-81.35226 -81.35227,-46.96876 z m 87.46857,50.5 -46.96875,81.35226 128.34808,-34.36788 -81.37933,-46.98438 z");
            alarmSvg = SvgCache.loadSvg("err", "m 323.467,386.15913 -128.29394,34.39914 81.32519,46.95313 46.96875,-81.35227 z m 6.11631,3.53125 -46.96875,81.35226 81.35226,46.96875 -34.38351,-128.32101 z m -137.9842,36.99563 34.38351,128.32102 46.96876,-81.35226 -81.35227,-46.96876 z m 87.46857,50.5 -46.96875,81.35226 128.34808,-34.36788 -81.37933,-46.98438 z");
        }
    }

    /**
     * With an overlay attached, a press first takes focus, which works because the view is
     * focusable in touch mode. Every event is then passed to the overlay and its result is
     * returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (overlay != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                requestFocus();
            }
            return overlay.handleTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsLayout) {
            needsLayout = false;
        }

        // Local wall-clock millis, so % DAY_IN_MILLIS gives milliseconds since local midnight for
        // the arc and the hands.
        long millis = System.currentTimeMillis() + timeZoneOffset;

        // Everything below is drawn around the view centre at 80% size, in units scaled by
        // diameter.
        ClockDrawer.translateScaled(canvas, 0.5f, 0.5f, size);
        canvas.scale(0.8f, 0.8f);

        // the ring of the current half of the day is highlighted
        if (currentHour >= 12f) {
            ringPaint.setColor(0x55FFFFFF);
        } else {
            ringPaint.setColor(0x22FFFFFF);
        }
        ClockDrawer.drawScaledCircle(canvas, 0, 0, 0.499f, ringPaint, diameter);

        if (currentHour < 12f) {
            ringPaint.setColor(0x55FFFFFF);
        } else {
            ringPaint.setColor(0x22FFFFFF);
        }
        ClockDrawer.drawScaledCircle(canvas, 0, 0, 0.43f, ringPaint, diameter);

        // The digital readout zero-pads both parts, so 9:05 becomes "09" and "05". The colon is
        // drawn only in the second half of each second, so it blinks while large mode redraws
        // every frame.
        if (isLarge) {
            int min = now.getMinuteOfHour();

            int hr = now.getHourOfDay();

            float larger_txtSize = 0.08f;
            String hr_str = hr < 10 ? "0" + hr : "" + hr;
            ClockDrawer.drawAlignedTextWithSize(canvas, -0.047f, -0.15f, hr_str, larger_txtSize, Paint.Align.CENTER, ClockDrawer.robotoPaint, diameter.x, diameter.y);
            if (System.currentTimeMillis() % 1000 > 500)
                ClockDrawer.drawAlignedTextWithSize(canvas, 0f, -0.15f, ":", larger_txtSize, Paint.Align.CENTER, ClockDrawer.robotoPaint, diameter.x, diameter.y);
            String min_str = min < 10 ? "0" + min : "" + min;
            ClockDrawer.drawAlignedTextWithSize(canvas, 0.053f, -0.15f, min_str, larger_txtSize, Paint.Align.CENTER, ClockDrawer.robotoPaint, diameter.x, diameter.y);

            if (alarmHour >= 0) {
                alarmSvg.drawScaled(canvas, -0.02f, 0.25f, 0.04f, 0.04f, true, ClockDrawer.robotoPaint, diameter);

                ClockDrawer.drawAlignedTextWithSize(canvas, 0f, 0.35f, alarmLabel, 0.05f, Paint.Align.CENTER, ClockDrawer.robotoPaint, diameter.x, diameter.y);
            }

        }

        drawAlarmArc(canvas, millis);
        drawHourAndMinuteHands(canvas, millis);

        // Large mode asks for another frame on every draw, which keeps the second hand and the
        // colon moving. The ring paint colour chosen here is used for the centre dot.
        if (isLarge) {
            drawSecondHand(canvas, millis);
            ringPaint.setColor(0xBBFF2222);
            ViewCompat.postInvalidateOnAnimation(this, 0, 0, size.x, size.y);
        } else {
            ringPaint.setColor(0xFF888888);
        }
        ClockDrawer.drawScaledCircle(canvas, 0, 0, 0.01f, ringPaint, diameter);


        drawAlarmMarker(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        handPaint.setColor(0xffeeffee);
        handPaint.setAntiAlias(true);

        int[] canvasLocation = new int[2];
        getLocationOnScreen(canvasLocation);
        if (overlay != null) {
            // The overlay receives the centre in screen coordinates, which is the view's screen
            // position plus half its size.
            overlay.setCenter(size, canvasLocation[0] + size.x/2, canvasLocation[1] + size.y/2);
        }
    }

    @Override
    public void init() {
        now = org.joda.time.LocalTime.now();
        currentHour = now.getHourOfDay();
        currentMinute = now.getMinuteOfHour();

        currentHour += currentMinute / 60f;
        needsLayout = true;
        ViewCompat.postInvalidateOnAnimation(this, 0, 0, size.x, size.y);

    }


    @Override
    public void setAlarmTime(DateTime alarmTime) {
        alarmMillis = alarmTime.getMillis();
        // The difference is negative for an alarm in the past, so such an alarm also counts as
        // within a day and still gets an arc.
        alarmWithinDay = alarmMillis - System.currentTimeMillis() <= DateUtils.DAY_IN_MILLIS;

        alarmMinute = alarmTime.getMinuteOfHour();
        alarmHour = alarmTime.getHourOfDay();

        // The fractional hour places the marker between hour ticks, so 7:45 becomes 7.75.
        alarmHour += alarmMinute / 60f;
        // The label is rebuilt only in large mode: HH:MM within a day, a formatted date-time
        // beyond it. In other modes any earlier label is kept.
        if (isLarge)
            if (alarmWithinDay) {
                alarmLabel = String.format("%02d:%02d", alarmTime.getHourOfDay(), alarmTime.getMinuteOfHour());
            } else {
                alarmLabel = TimeFormatter.formatAlarmTime(alarmMillis, false);
            }
        needsLayout = true;
        invalidate();
    }

    @Override
    public void update(boolean visible, boolean highlighted) {
        alarmVisible = visible;
        alarmHighlighted = highlighted;
    }

    @Override
    public void refresh() {
        init();
    }

    private DashPathEffect dashEffect;

    /**
     * Draws the arc between the current time and the alarm time, split over the
     * inner (AM) and outer (PM) rings where it crosses noon or midnight.
     */
    private void drawAlarmArc(Canvas canvas, long currentTime) {
        // No arc is drawn without an alarm or when the alarm is more than a day away.
        if (alarmHour < 0 || !alarmWithinDay) return;

        ringPaint.setColor(alarmHighlighted ? 0xFFFFFF22 : alarmVisible ? 0xFF22FF22 : 0xFF2222FF);
        // The stroke width or dash is undone at the end, because ringPaint is shared with the
        // rings and the centre dot.
        if (isSmall) {
            ringPaint.setStrokeWidth(2.0f);
        } else {
            ringPaint.setPathEffect(dashEffect);
        }

        // This local value, taken from the draw-time millis, shadows the field. For example, 15:00
        // local gives 15.0.
        float currentHour = currentTime % DateUtils.DAY_IN_MILLIS / (float) DateUtils.HOUR_IN_MILLIS;

        // When highlighted, the arc runs from the alarm to now instead of from now to the alarm.
        float hour = alarmHighlighted ? alarmHour : currentHour;
        float modHour = alarmHighlighted ? currentHour : alarmHour;

        // 30 degrees per hour, so a full 24 hours is 720 degrees, one turn on each ring.
        float diffAngle = 30f * ((modHour + 24f - hour) % 24f);

        // The degrees left until 12 o'clock. An arc longer than that is split: the part up to the
        // top stays on the starting ring, the next part of up to 360° goes on the other ring from
        // 270° (the top), and any rest returns to the starting ring. Example: hour 10, alarm 15
        // gives diff 150 and start 60, so 60° goes on the inner ring from 210° and 90° on the
        // outer ring from 270°.
        float startAngle = 30f * (12f - hour % 12f);
        float startAngle2 = -1f;
        float startAngle3 = -1f;
        float startRadius = hour < 12f ? 0.43f : 0.499f;
        if (startAngle < diffAngle) {
            startAngle2 = diffAngle - startAngle;
            if (startAngle2 > 360f) {
                startAngle3 = (startAngle2 - 360f);
                startAngle2 = 360f;
            }
            diffAngle = startAngle;
            startAngle = -1f;
        }
        if (diffAngle > 0) {

            ClockDrawer.drawScaledArc(canvas, 0, 0, startRadius, startRadius, 360f * hour / 12f - 90f, diffAngle, false, ringPaint, diameter);
        }
        if (startAngle2 > 0) {
            ClockDrawer.drawScaledArc(canvas, 0, 0, hour < 12f ? 0.499f : 0.43f, hour < 12f ? 0.499f : 0.43f, 270f, startAngle2, false, ringPaint, diameter);
            // A short radial line at 12 o'clock joins the arc where it passes between the two
            // rings.
            ClockDrawer.drawScaledLine(canvas, 0, -0.43f, 0, -0.499f, ringPaint, diameter);
        }
        if (startAngle3 > 0) {
            ClockDrawer.drawScaledArc(canvas, 0, 0, hour < 12f ? 0.43f : 0.499f, hour < 12f ? 0.43f : 0.499f, 270f, startAngle3, false, ringPaint, diameter);
            ClockDrawer.drawScaledLine(canvas, 0, -0.43f, 0, -0.499f, ringPaint, diameter);
        }
        if (isSmall) {
            ringPaint.setStrokeWidth(3.0f);
        } else {
            ringPaint.setPathEffect(null);
        }
    }

    private long drawSecondHand(Canvas canvas, long millis_from_midnight) {
        // The angle is the fraction of the current minute times 360, minus 90 so that zero points
        // to 12 o'clock. Example: 15000 ms gives 0°, the 3 o'clock direction.
        long current_second_in_milli = millis_from_midnight % 60_000;
        float angle = ((float) current_second_in_milli) / 60_000f * 360f - 90f;


        canvas.save();
        canvas.rotate(angle);
        ClockDrawer.drawScaledRect(canvas, -0.08f, -(3.6f / 1000f), 0.42f, 3.6f / 1000f, 0f, ClockDrawer.badgePaint, diameter);
        canvas.restore();
        return 0;
    }

    private void drawHourAndMinuteHands(Canvas canvas, long millis_midnight) {
        // The hands are hidden when the alarm is not visible, except in large mode.
        if (!alarmVisible && !isLarge) return;

        canvas.save();
        // The hour hand makes one turn per 12 hours, so 3:00 gives 90 − 90 = 0°, pointing right.
        // Its shape is the face bitmap if present, the dial SVG in large mode, and a rounded
        // rectangle otherwise.
        canvas.rotate(-90f + ((millis_midnight % (12 * DateUtils.HOUR_IN_MILLIS)) / (12f * DateUtils.HOUR_IN_MILLIS) * 360f));
        if (faceBitmap != null) {
            ClockDrawer.drawScaledBitmap(canvas, faceBitmap, -0.030000001f, -0.030000001f, 0.3f, 0.05f, bitmapPaint, diameter);
        } else if (dialSvg != null && isLarge) {
            handPaint.setColor(0xFFDDEEDD);
            dialSvg.drawScaled(canvas, -0.05f, -0.02f, 0.35f, 0.04f, false, handPaint, diameter);
        } else {
            ClockDrawer.drawScaledRoundRect(canvas, -0.05f, -0.015f, 0.30f, 0.015f, 0.02f, handPaint, diameter);
        }
        float sdfasdf = diameter.y * 0.1f;
        if (sdfasdf > 5f) {
        }
        if (!isSmall) {
            // A dot at the radius of the current half-day's ring shows whether it is AM or PM. It
            // is skipped in small mode.
            ClockDrawer.drawScaledCircle(canvas, currentHour >= 12f ? 0.499f : 0.43f, 0f, 0.02f, ClockDrawer.flatFillPaint, diameter);
        }
        canvas.restore();

        canvas.save();
        // The minute hand makes one turn per hour, so 15 minutes gives 0°.
        canvas.rotate(millis_midnight % DateUtils.HOUR_IN_MILLIS / 60_000f / 60f * 360f - 90f);
        if (faceBitmap != null) {
            ClockDrawer.drawScaledBitmap(canvas, faceBitmap, -0.030000001f, -0.030000001f, 0.4f, 0.05f, bitmapPaint, diameter);
        } else if (dialSvg != null && isLarge) {
            // offset copy acts as a drop shadow
            canvas.translate(1, 1);
            dialSvg.drawScaled(canvas, -0.05f, -0.02f, 0.46f, 0.04f, false, ClockDrawer.captionPaint, diameter);
            canvas.translate(-1, -1);
            dialSvg.drawScaled(canvas, -0.05f, -0.02f, 0.46f, 0.04f, false, handPaint, diameter);
        } else {
            // Resets the colour that the large-mode hour branch may have changed, since handPaint
            // is shared.
            handPaint.setColor(0xffeeffee);
            ClockDrawer.drawScaledRoundRect(canvas, -0.05f, -0.01f, 0.4f, 0.01f, 0.02f, handPaint, diameter);
        }

        canvas.restore();
    }

    private void drawAlarmMarker(Canvas canvas) {
        if (alarmHour < 0) return;

        int saveCount = canvas.save();

        // The canvas is rotated to the alarm's angle, moved out to its ring, then rotated back so
        // the icon stays upright. restoreToCount undoes all three steps.
        float angle = alarmHour * 360f / 12f - 90f;

        canvas.rotate(angle);

        float radius = diameter.y;


        canvas.translate((alarmHour >= 12f ? 0.499f : 0.43f) * radius, 0);

        canvas.rotate(-angle);

        if (overlay != null && overlay.pressed) {
            // While the overlay is pressed, the marker uses the border paint. Otherwise it uses
            // the accent paint when highlighted.
            drawCircleAt(canvas, 0f, 0f, !isLarge ? 0.025f : 0.05f, ClockDrawer.borderPaint, diameter);
        } else if (isSmall) {
            drawCircleAt(canvas, 0f, 0f, 0.08f, alarmHighlighted ? ClockDrawer.accentPaint : ClockDrawer.robotoPaint, diameter);
        } else {
            drawCircleAt(canvas, 0f, 0f, 0.05f, alarmHighlighted ? ClockDrawer.accentPaint : ClockDrawer.robotoPaint, diameter);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Draws the alarm icon in a square of side twice the radius, centred on (x, y).
     */
    private void drawCircleAt(Canvas canvas, float x, float y, float radius, Paint paint, Point surfaceSize) {
        alarmSvg.drawScaled(canvas, x - radius, y - radius, radius * 2, radius * 2, true, paint, surfaceSize);
    }


    /**
     * Links the clock and the overlay both ways. Passing null makes touches fall back to the
     * default handling.
     */
    public void setOverlay(WidgetAnalogClockOverlay overlay) {
        this.overlay = overlay;
        if (overlay != null) {
            overlay.setClock(this);
        }
    }

    /**
     * Also returns true when no alarm is set, because the sentinel -1 is below 12.
     */
    public boolean getIsAlarmAtAm() {
        return alarmHour < 12f;
    }
}
