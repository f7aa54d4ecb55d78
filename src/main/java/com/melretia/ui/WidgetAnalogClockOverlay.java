/*
 * Full-screen touch overlay that, while a finger is down, draws an enlarged analog dial and turns
 * the drag into an hour and minute. The host calls setCenter with the dial's screen position and
 * size, then forwards raw touch events to handleTouch. handleTouch updates the touch point and the
 * AM/PM flag, passes moves to updateTimeFromAngle, then invalidates. onDraw renders from those
 * fields, and only while pressed. The finger's distance from the dial centre picks the selection
 * ring and its snapping step. The hour and minute reach the listener on lift or cancel, and only
 * after a ring was reached.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melretia.DebugUtils;
import com.melretia.DateTimeEditFragment.TimePickerState;

public class WidgetAnalogClockOverlay extends View {

    protected static final String TAG = WidgetAnalogClockOverlay.class.getSimpleName();
    /**
     * Holds the clock size passed to the ClockDrawer scaled-draw calls, not a position; the
     * position on screen is offsetX/offsetY.
     */
    final Point center = new Point(0, 0);
    /**
     * Raw screen coordinates of the latest event, taken from getRawX and getRawY.
     */
    float touchX = 0;
    float touchY = 0;
    /**
     * Screen position of the dial centre; onDraw moves the canvas origin here and
     * updateTimeFromAngle measures distances from it.
     */
    float offsetX = 0;
    float offsetY = 0;
    /**
     * Direction in degrees from the touch point to the dial centre, snapped once a ring is
     * reached; onDraw rotates by it to place the selection dot.
     */
    double angle = 0;
    boolean pressed = false;
    private TimePickerState listener;
    private WidgetAnalogClock clock;

    private boolean portrait;

    int[] locationOnScreen = new int[2];
    /**
     * Inner and outer ring limits as fractions, used both for the drawn tick band and, times twice
     * the hit radius, for the distance bands in updateTimeFromAngle.
     */
    private float[] ringRadii = new float[] { 0.7f, 1.0f };

    /**
     * 0 inside the dead zone, 1 to 3 for the bands from inside out; any value above 0 shows the
     * dot and the time text and lets a lift commit.
     */
    private int selectionMode;
    private boolean isAm;

    private int hour;
    private int minute;
    private Paint facePaint = null;
    private Paint hintPaint = null;
    /**
     * Hour from the previous move; it starts at -1 so the first move never triggers the 12 o'clock
     * flip.
     */
    int lastHour = -1;

    public WidgetAnalogClockOverlay(Context context) {
        super(context);
    }

    public WidgetAnalogClockOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetAnalogClockOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a wanted size of 0, resolveSize gives the full spec size only for an EXACTLY spec;
        // AT_MOST and UNSPECIFIED yield 0.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w < h) {
            portrait = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cached so onDraw can shift raw screen coordinates into this view's own coordinates.
        getLocationOnScreen(locationOnScreen);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pressed) {
            canvas.save();
            // Together with the next translate, this puts the origin at the dial centre, so all
            // later drawing is dial-relative.
            canvas.translate(-locationOnScreen[0], -locationOnScreen[1]);
            canvas.translate(offsetX, offsetY);
            // The dimming gradient is built once, from center.x at the first draw; later setCenter
            // calls do not resize it.
            if (facePaint == null) {
                facePaint = new Paint();
                facePaint.setColor(Color.BLACK);
                facePaint.setAntiAlias(true);
                facePaint.setStyle(Paint.Style.FILL);
                int[] radColors = new int[]{ 0x00000000, 0x00000000, 0xEE000000, 0x99000000, 0x33000000 };
                float[] radPos = new float[]{ (float)0, (float)0.3, (float)0.41, (float)0.82, (float)1 };
                facePaint.setShader(new RadialGradient(0, 0, center.x * 1.2f, radColors, radPos, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(-2000, -2000, 2000, 2000, facePaint);
            ClockDrawer.drawScaledCircle(canvas, 0, 0, 0.53f, ClockDrawer.haloPaint, center);
            canvas.save();
            // 72 ticks of 5 degrees close the circle; every third tick (each 15 degrees, the
            // hour-ring step) starts further in at 0.67, the rest at 0.9, and all end at 1.03.
            for(int minute = 0; minute < 72; ++minute) {
                ClockDrawer.drawScaledLine(canvas, ringRadii[0] + (minute % 3 == 0 ? - 0.03f : 0.2f), 0, ringRadii[1] + 0.03f, 0, ClockDrawer.flatFillPaint, center);
                canvas.rotate(5f);
            }
            canvas.restore();
            canvas.save();
            ClockDrawer.translateScaled(canvas, 0, 0.05f, center);
            for (int hour = 1; hour < 13; ++hour) {
                canvas.save();
                // Rotating by hour*30-90 puts 12 at the top and 3 at the right; the inner
                // counter-rotation keeps each numeral upright.
                canvas.rotate((hour * 30) - 90);

                ClockDrawer.translateScaled(canvas, 0.53f, 0, center);
                canvas.save();
                canvas.rotate(90 - (hour * 30));

                ClockDrawer.drawAlignedTextWithSize(canvas, 0, 0, hour + "", 0.12f, Paint.Align.CENTER,
                        ClockDrawer.titlePaint, center.x, center.y);
                canvas.restore();
                canvas.restore();
            }
            canvas.restore();

            canvas.drawLine(0, 0, touchX - offsetX, touchY - offsetY, ClockDrawer.dashedPaint);
            canvas.scale(0.8f,0.8f);
            canvas.save();
            // A point at negative x after this rotation lies in the finger's direction, because
            // angle points from the finger to the centre; AM uses the inner -0.43, PM the outer
            // -0.499.
            canvas.rotate(Math.round(angle));
            if (selectionMode > 0) {
                ClockDrawer.drawScaledCircle(canvas, isAm ? -0.43f : -0.499f, 0, 0.03f, ClockDrawer.robotoPaint, center);
            }
            canvas.restore();
            if (selectionMode > 0) {
                ClockDrawer.drawAlignedTextWithSize(canvas, 0, (float) 0.08,
                        hour + ":" + String.format("%02d", minute),
                        0.2f, Paint.Align.CENTER, ClockDrawer.titlePaint, center.x, center.y);
            }

            // The drag hint is drawn only before a selection ring is reached and while
            // DebugUtils.helpEnabled is set.
            if (selectionMode == 0  && DebugUtils.helpEnabled) {
                if (hintPaint == null) {
                    hintPaint = new Paint();
                    hintPaint.setAntiAlias(true);
                    hintPaint.setColor(0xFF000000);
                    hintPaint.setStyle(Paint.Style.FILL);
                    hintPaint.setShader(new LinearGradient(0, 0, 0, -center.x, 0x00000000, 0xEEFFFFFF, Shader.TileMode.CLAMP));
                }

                if (portrait) {
                    ClockDrawer
                            .drawDirectionArrow(canvas, -0.5f, -1.5f, 0.8f, "Drag Finger", hintPaint, center);
                } else {
                    ClockDrawer
                            .drawDirectionArrow(canvas, 1.5f, 0.5f, 0.8f, "Drag Finger", hintPaint, center);
                }
            }

            canvas.restore();
        }
    }

    /**
     * Always consumes the event and redraws; setCenter must have run first, since move handling
     * measures from offsetX, offsetY and center.
     */
    public boolean handleTouch(MotionEvent event) {
        touchX = event.getRawX();
        touchY = event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                if (clock != null) {
                    // The AM/PM flag starts from the clock's alarm here, then a second finger or a
                    // 12 o'clock crossing can change it.
                    isAm = clock.getIsAlarmAtAm();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Commits only if a ring was reached; listener must be set by then.
                if (selectionMode > 0) {
                    listener.setHour(hour, true, false);
                    listener.setMinute(minute, true);
                }
                pressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The hit radius is half the smaller size value, computed in integer arithmetic.
                updateTimeFromAngle(offsetX, offsetY, touchX, touchY, Math.min(center.x, center.y) / 2);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(index);
                // A second finger touching down (pointer id 1) toggles AM/PM.
                if (pointerId == 1) {
                    isAm = !isAm;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int indexPointUp = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerUp = event.getPointerId(indexPointUp);
                break;
        }
        invalidate();
        return true;
    }

    private void updateTimeFromAngle(float startX, float startY, float x, float y, float radius) {
        // atan2 of centre minus touch: a finger straight above gives 90 degrees, one to the right
        // 180, one to the left 0.
        angle = Math.toDegrees(Math.atan2(startY - y, startX - x));
        double distance = Math.sqrt(
                (startY - y) * (startY - y) + (startX - x) * (startX - x));

        // With hit radius r, the bands are under 0.9r, under 1.4r, under 2r, and beyond.
        if (distance < 0.9f * radius) {
            selectionMode = 0;
        } else if (distance < ringRadii[0] * radius * 2) {
            selectionMode = 1;

            // snap to 15 degrees for hour selection
            angle = Math.round(angle / 15) * 15;

            // Maps the angle to clock hours. Above (90) gives 270/30+3=12, and 12 mod 12 is 0;
            // right (180) gives 15, which becomes 3. angle+180 is never negative, because atan2
            // stays within -180..180.
            double hoursFromTo = (angle + 180) / 30d + 3;
            double realHoursFromTo = (hoursFromTo % 12);


            hour = (int) Math.floor(realHoursFromTo);
            // The fractional hour becomes minutes, so 3.5 gives hour 3, minute 30.
            minute = (int) Math.round((realHoursFromTo - hour) * 60);

        } else if (distance < ringRadii[1] * radius * 2) {
            selectionMode = 2;

            //snap to 5 degrees for minute selection
            angle = Math.round(angle / 5) * 5;

            double hoursFromTo = (angle + 180) / 30d + 3;
            double realHoursFromTo = (hoursFromTo % 12);

            hour = (int) Math.floor(realHoursFromTo);
            minute = (int) Math.round((realHoursFromTo - hour) * 60);
        } else {
            selectionMode = 3;

            //snap to 2.5 degrees for minute selection
            angle = Math.round(angle / 2.5) * 2.5f;

            double hoursFromTo = (angle + 180) / 30d + 3;
            double realHoursFromTo = (hoursFromTo % 12);

            hour = (int) Math.floor(realHoursFromTo);
            minute = (int) Math.round((realHoursFromTo - hour) * 60);
        }

        if (!isAm) { // shift PM hours into the 24-hour range
            hour += 12;
        }

        // dragging across 12 o'clock flips between AM and PM
        if (lastHour == 0 && hour == 11) {
            // AM 0 to 11 means dragging back past 12, giving 23 PM; AM 11 to 0 goes forward to 12
            // PM; PM 23 to 12 gives AM 0; PM 12 to 23 gives AM 11.
            isAm = false;
            hour = 23;
        } else if (lastHour == 11 && hour == 0) {
            isAm = false;
            hour = 12;
        } else if (lastHour == 23 && hour == 12) {
            isAm = true;
            hour = 0;
        } else if (lastHour == 12 && hour == 23) {
            isAm = true;
            hour = 11;
        }
        lastHour = hour;
    }

    public void setCenter(Point total, float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        center.set(total.x, total.y);
    }

    public void setListener(TimePickerState listener) {
        this.listener = listener;
    }

    public void setClock(WidgetAnalogClock clock) {
        this.clock = clock;
    }
}
