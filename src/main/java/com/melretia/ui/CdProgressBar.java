/*
 * A custom view that draws a session's progress as a horizontal line ending in a circle at the
 * elapsed fraction of the width, with markers for mid-session events and a fixed circle at the
 * right edge. setSession turns each mid event into a marker position, given as a fraction of the
 * width with a formula chosen by the event's anchor. Each marker is coloured from its cached
 * operation's event visuals. onDraw reads the session's elapsed fraction on every frame and posts
 * another frame every 160 ms while the session is active. Styled attributes set the paint colour
 * and text size; the string, dimension and drawable accessors hold those values.
 */
package com.melretia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.melretia.Attrs;
import com.melretia.DebugUtils;
import com.melretia.model.AlertOperation;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;

import java.util.ArrayList;
import java.util.List;

public class CdProgressBar extends View {
    /**
     * Replaced as a whole in setSession under the view's lock. null means the session has no mid
     * events.
     */
    EventMarker[] markers;
    private String exampleString;
    private int exampleColor = Color.RED;
    private float exampleDimension = 0f;
    private Drawable drawable;
    private float textWidth;
    private float fontBottom;
    private Paint paint;
    private int width;
    private int height;
    private SessionWrapper session;

    public CdProgressBar(Context context) {
        super(context);
        applyAttributes(null, 0);
    }

    public CdProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    public CdProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, Attrs.ProgressBarStyleable.CdProgressBar, defStyle, 0);

        // Styleable indices used here: 0 is the string, 1 the dimension, 2 the colour and 3 the
        // drawable.
        exampleString = a.getString(
                0);
        exampleColor = a.getColor(
                2,
                exampleColor);
        // Use getDimensionPixelSize or getDimensionPixelOffset when dealing with
        // values that should fall on pixel boundaries.
        exampleDimension = a.getDimension(
                1,
                exampleDimension);

        if (a.hasValue(3)) {
            drawable = a.getDrawable(3);
            // Setting the callback lets invalidations from the drawable reach this view.
            drawable.setCallback(this);
        }

        // The TypedArray must not be read after recycle, so every attribute is read above this
        // line.
        a.recycle();

        // Set up a default Paint object
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);

        // Update paint and text measurements from attributes
        updatePaint();
    }

    private void updatePaint() {
        paint.setTextSize(exampleDimension);
        paint.setColor(exampleColor);
        // A null string gives a text width of 0 instead of a measurement.
        textWidth = exampleString == null ? 0f : paint.measureText(exampleString);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        fontBottom = fontMetrics.bottom;
    }

    public void setSession(SessionWrapper session) {
        synchronized (this) {
            this.session = session;
            // The interval is the divisor for anchors 1 and 9. Because the division is in float,
            // an interval of 0 makes those positions infinite or NaN.
            long interval = session.getInterval();
            List<PB.EventActionsPb> midEventList = this.session.getPb().getMidEventList();
            // Returns inside the synchronized block, so this call posts no redraw.
            if (midEventList == null || midEventList.size() == 0) {
                markers = null;
                return;
            }
            ArrayList<EventMarker> markerList = new ArrayList<>();
            for (PB.EventActionsPb mid : midEventList) {
                // Anchor 1 is measured from the start: delta 30000 with interval 120000 gives
                // 0.25. Anchor 5 treats the delta as a percentage: 40 gives 0.4. Anchor 9 is
                // measured from the end: delta -30000 with interval 120000 gives 90000/120000 =
                // 0.75. Anchor 8 is only logged, and other anchors get no marker.
                switch (mid.getAnchor()) {
                    case 1:
                        EventMarker startMarker = new EventMarker();
                        startMarker.position = mid.getDeltaFromAnchor() / (1.0f * interval);
                        applyEventColor(mid, startMarker);
                        markerList.add(startMarker);
                        break;
                    case 5:
                        EventMarker markerMid = new EventMarker();
                        markerMid.position = (0.01f * mid.getDeltaFromAnchor());
                        applyEventColor(mid, markerMid);
                        markerList.add(markerMid);

                        break;
                    case 8:
                        DebugUtils.logCrashFormat("supposed to be impl in SessionPbBase_XXX", new Object[0]);
                        break;
                    case 9:
                        // Sessions of type "st_to_time" get no end-anchored markers.
                        if (session.getSessionType().equals("st_to_time"))
                            break;
                        EventMarker endMarker = new EventMarker();
                        endMarker.position = (interval + mid.getDeltaFromAnchor()) / (1.0f * interval);
                        applyEventColor(mid, endMarker);
                        markerList.add(endMarker);
                        break;
                    default:
                        break;
                }
            }
            // The finished list is assigned in one step, so the markers field never holds a partly
            // built set.
            markers = markerList.toArray(new EventMarker[markerList.size()]);
        }
        postInvalidateOnAnimation();
    }

    private void applyEventColor(PB.EventActionsPb mid, EventMarker startMarker) {
        // If the operation is not in the cache, the marker keeps its default grey. If the
        // operation has no event visuals, the colour becomes 0, which onDraw draws as a grey line
        // instead of a filled rectangle.
        AlertOperation operation = OperationsHelper.getCachedOperation(mid.getOpId());
        if (operation != null) {
            if (operation.getProto().hasEventVisuals())
                startMarker.color = operation.getProto().getEventVisuals().getEventColor();
            else
                startMarker.color = 0;
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached for onDraw; both are 0 until the first layout.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (session != null) {

            // A fraction above 1 means the session has overrun. Scaling by 1/fraction puts the
            // progress end at the right edge. Example: fraction 1.25 gives scale 0.8, so
            // width*1.25*0.8 = width, while the markers and the end circle move to 80% of their
            // positions.
            float fraction = session.getFractionElapsed();
            if (fraction > 1)
                canvas.scale(1 / fraction, 1);

            paint.setColor(exampleColor);
            // halfHeight is the line's y position, the circle radius and half the width of each
            // coloured marker rectangle.
            int halfHeight = height / 2;

            canvas.drawLine(0, halfHeight, width * fraction, halfHeight, paint);

            canvas.drawCircle(width * fraction, halfHeight, halfHeight, paint);

            if (markers != null) {
                for (EventMarker marker : markers) {
                    // A colour of 0 draws a full-height line with the paint's default stroke
                    // width. Any other colour fills a rectangle 2*halfHeight wide centred on the
                    // marker position.
                    if (marker.color == 0) {
                        paint.setColor(Color.argb(255, 153, 153, 153));
                        canvas.drawLine(width * marker.position, 0, width * marker.position, height, paint);
                    } else {
                        paint.setColor(marker.color);
                        canvas.drawRect(width * marker.position - halfHeight, 0, width * marker.position + halfHeight, height, paint);
                    }
                }
            }

            // end marker at full width
            paint.setColor(Color.argb(255, 255, 51, 51));
            // Drawn under the same scale, so during an overrun this circle sits left of the
            // progress end.
            canvas.drawCircle(width * 1, halfHeight, halfHeight, paint);

            // Redraws every 160 ms while the session is active. The loop stops once it is
            // inactive, until refresh or setSession posts another frame.
            if (session.isActive())
                postInvalidateDelayed(160);

        }
    }

    /**
     * Gets the example string attribute value.
     *
     * @return The example string attribute value.
     */
    public String getExampleString() {
        return exampleString;
    }

    /**
     * Sets the view's example string attribute value.
     *
     * @param exampleString The example string attribute value to use.
     */
    public void setExampleString(String exampleString) {
        // Each setter re-runs updatePaint so the text width and font metrics follow the new value.
        // None of the setters invalidates the view, so the change appears on the next draw.
        this.exampleString = exampleString;
        updatePaint();
    }

    /**
     * Gets the example color attribute value.
     *
     * @return The example color attribute value.
     */
    public int getExampleColor() {
        return exampleColor;
    }

    /**
     * Sets the view's example color attribute value.
     *
     * @param exampleColor The example color attribute value to use.
     */
    public void setExampleColor(int exampleColor) {
        this.exampleColor = exampleColor;
        updatePaint();
    }

    /**
     * Gets the example dimension attribute value.
     *
     * @return The example dimension attribute value.
     */
    public float getExampleDimension() {
        return exampleDimension;
    }

    /**
     * Sets the view's example dimension attribute value. This dimension
     * is the text size.
     *
     * @param exampleDimension The example dimension attribute value to use.
     */
    public void setExampleDimension(float exampleDimension) {
        this.exampleDimension = exampleDimension;
        updatePaint();
    }

    /**
     * Gets the example drawable attribute value.
     *
     * @return The example drawable attribute value.
     */
    public Drawable getExampleDrawable() {
        return drawable;
    }

    /**
     * Sets the view's example drawable attribute value.
     *
     * @param exampleDrawable The example drawable attribute value to use.
     */
    public void setExampleDrawable(Drawable exampleDrawable) {
        drawable = exampleDrawable;
    }

    public void refresh() {
        // Posts a redraw for the next animation frame, which restarts the 160 ms loop in onDraw if
        // the session is active.
        postInvalidateOnAnimation();
    }

    /**
     * position is a fraction of the width and can fall outside 0 to 1. A colour of 0 means the
     * marker is drawn as a grey line.
     */
    class EventMarker {
        float position;
        int color = 0xFFAAAAAA;
    }
}
