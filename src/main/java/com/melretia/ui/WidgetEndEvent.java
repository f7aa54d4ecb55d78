/*
 * A view, allowed in RemoteViews, that sizes itself to its content at the same aspect ratio. When
 * both a session and its builder are present, it hands drawing to the session for one session
 * type. needsLayout is raised on attach and on every size change.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;

@RemoteViews.RemoteView
public class WidgetEndEvent extends View {
    private static final String TAG = WidgetEndEvent.class.getSimpleName();
    private boolean attached;
    private PB.SessionPb.Builder sessionBuilder;
    private SessionWrapper session;
    private int contentWidth;
    private int contentHeight;
    boolean needsLayout = true;
    public WidgetEndEvent(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public WidgetEndEvent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            attached = true;
        }
        invalidateLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (attached) {
            attached = false;
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

        // Scales down only when a limiting spec is smaller than the content; a zero content width
        // takes the scale-1 branch, so there is no division by zero.
        float widthScale =
                (widthSpecMode == MeasureSpec.UNSPECIFIED || widthSpecSize >= contentWidth)
                        ? 1
                        : (float)widthSpecSize / contentWidth;

        float heightScale =
                (heightSpecMode == MeasureSpec.UNSPECIFIED || heightSpecSize >= contentHeight)
                        ? 1
                        : (float)heightSpecSize / contentHeight;

        // The smaller scale applies to both sides, keeping the aspect ratio. Content of 200x100
        // with an AT_MOST width of 100 and height of 300 gives scales 0.5 and 1, so the view asks
        // for 100x50.
        float minScale = Math.min(widthScale, heightScale);

        setMeasuredDimension(resolveSize((int)(contentWidth*minScale), widthMeasureSpec),
                resolveSize((int)(minScale * contentHeight), heightMeasureSpec));
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsLayout = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until sessionBuilder and session are both set.
        if (sessionBuilder == null || session == null) {
            return;
        }
        // Only "st_to_time" sessions draw; "st_from_time" is logged, and any other type draws
        // nothing.
        switch (sessionBuilder.getSessionType()) {
            case "st_to_time":
                session.drawWidget(canvas, this);
                break;
            case "st_from_time":
                DebugUtils.logCrashFormat("not relevant");
                break;
            default:
                break;
        }
    }

    private void invalidateLayout() {
        needsLayout = true;
    }
}
