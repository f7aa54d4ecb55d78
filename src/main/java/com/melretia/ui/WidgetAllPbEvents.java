/*
 * Draws a session's mid-session events as captions along a horizontal timeline. The caller must
 * run bind() before the first draw, because onDraw reads the session builder with no null check.
 * onDraw picks the renderer by session type: "st_to_time" is drawn by the model, "st_yearly" and
 * "st_from_time" only log, and every other type uses drawTimeline. drawTimeline lays out the real
 * events when the bound field's number is 13, and otherwise draws a fixed sample layout. The dirty
 * flag is set on resize, attach and bind, and cleared by drawTimeline.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import com.google.protobuf.Descriptors;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;

/**
 * Visual representation of the {@link PB.EventActionsPb} events of a session.
 */
@RemoteViews.RemoteView
public class WidgetAllPbEvents extends View {

    private static final String TAG = WidgetAllPbEvents.class.getSimpleName();

    boolean dirty = true;
    private boolean attached;
    private int designWidth;
    private int designHeight;

    private SessionModel model = null;

    private Descriptors.FieldDescriptor fieldDescriptor;
    private Object value;
    private PB.SessionPb.Builder sessionBuilder;

    public WidgetAllPbEvents(Context context) {
        this(context, null);
    }

    public WidgetAllPbEvents(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetAllPbEvents(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        markDirty();
    }

    /**
     * Dispatches on the bound builder's session type string, so a null builder from a missing
     * bind() call fails here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (sessionBuilder.getSessionType()) {
            case "st_to_time":

                model.doDrawEventsWidget(canvas, this);
                break;
            case "st_yearly":
            case "st_from_time":
                DebugUtils.logCrashFormat("todo");
                break;
            default:
                drawTimeline(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!attached) {
            attached = true;
        }
        markDirty();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (attached) {
            attached = false;
        }
    }

    /**
     * Shrinks the design size uniformly to fit the parent's limits and never grows it, so the
     * aspect ratio holds. Example: an AT_MOST width of 300 against a design of 600x400 gives scale
     * 0.5, a height limit of 500 leaves it at 0.5, and 300x200 goes to resolveSize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        float scale = 1f;
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < designWidth) {
            scale = (float) widthSize / designWidth;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < designHeight) {
            // Taking the smaller ratio means the tighter of the two limits decides the scale.
            scale = Math.min(scale, (float) heightSize / designHeight);
        }
        final int measuredWidth = resolveSize((int) (designWidth * scale), widthMeasureSpec);
        final int measuredHeight = resolveSize((int) (designHeight * scale), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * The axis is two solid segments with a dashed gap at the centre, end ticks, and an arrowhead
     * at the right end. Example: for w = 400, padding is 20, the solid segments run 20–180 and
     * 220–380, and the dash covers 180–220.
     */
    protected void drawTimeline(Canvas canvas) {
        if (dirty) {
            dirty = false;
        }

        int w = getWidth();
        float y = getHeight() / 2f;

        float padding = w*0.05f;
        canvas.drawLine(padding, y, w / 2f - padding, y, ClockDrawer.dividerPaint);
        canvas.drawLine(w / 2f + padding, y, w - padding, y, ClockDrawer.dividerPaint);
        canvas.drawLine(w / 2f - padding, y, w / 2f + padding, y, ClockDrawer.dashedPaint);
        canvas.drawLine(padding, y+padding, padding, y-padding, ClockDrawer.dividerPaint);
        canvas.drawLine(w - padding, y+padding, w - padding, y-padding, ClockDrawer.dividerPaint);
        canvas.drawLine(w - padding, y, w - padding - 10, y-10, ClockDrawer.dividerPaint);
        canvas.drawLine(w - padding, y, w - padding - 10, y+10, ClockDrawer.dividerPaint);

        // Only field number 13 places real events. Any other field, or no field, gets the sample
        // layout in the else branch.
        if (fieldDescriptor != null && fieldDescriptor.getNumber() == 13) {
            long max = 0;
            long min = 0;
            boolean hasStartEvent = false;
            boolean hasEndEvent = false;
            // first pass: find the time span and whether start/end are covered
            for (PB.EventActionsPb pb : sessionBuilder.getMidEventList()) {
                // Anchor 5 deltas are percentages, so 0 means at the start and 100 at the end.
                // Anchors 1 and 9 are time deltas: min keeps the largest anchor-1 delta and max
                // the largest anchor-9 delta. Any anchor-8 event sets max to one week, unless a
                // later anchor-9 delta is larger.
                switch (pb.getAnchor()) {
                    case 1:
                        if (pb.getDeltaFromAnchor() > min) {
                            min = pb.getDeltaFromAnchor();
                        }
                        if (pb.getDeltaFromAnchor() == 0) {
                            hasStartEvent = true;
                        }
                        break;
                    case 5:
                        if (pb.getDeltaFromAnchor() == 0) {
                            hasStartEvent = true;
                        }
                        if (pb.getDeltaFromAnchor() == 100) {
                            hasEndEvent = true;
                        }
                        break;
                    case 8:
                        max = DateUtils.WEEK_IN_MILLIS;
                        break;
                    case 9:
                        if (pb.getDeltaFromAnchor() == 0) {
                            hasEndEvent = true;
                        }
                        if (pb.getDeltaFromAnchor() > max) max = pb.getDeltaFromAnchor();
                        break;
                }
            }

            long total;

            total = min + max;
            // Tripling the span leaves room between the start-side and end-side captions. Example:
            // an anchor-1 delta of 60000 and an anchor-9 delta of 30000 give total 270000.
            total = total*3;

            for (PB.EventActionsPb pb : sessionBuilder.getMidEventList()) {
                switch (pb.getAnchor()) {
                    case 1:
                        canvas.save();
                        // An anchor-1 event sits at delta/total of the axis, measured from the
                        // left padding. With total 270000, a delta of 60000 lands about 22% along.
                        canvas.translate((w - padding * 2) * (pb.getDeltaFromAnchor()) / (total * 1f) + padding, y);

                        StringBuilder sb =  DebugUtils.obtainBuilder();
                        TimeFormatter.appendCountdown(sb, pb.getDeltaFromAnchor(), false);
                        ClockDrawer.drawRotatedCaption(canvas, sb, 1);
                        DebugUtils.releaseBuilder(sb);
                        canvas.restore();
                        break;
                    case 5:
                        canvas.save();
                        // A delta of 50 becomes progress 0.5, which places the caption at the
                        // middle of the padded axis.
                        float progress = (0.01f * pb.getDeltaFromAnchor());
                        canvas.translate((w - padding * 2) * progress + padding, y);
                        ClockDrawer.drawRotatedCaption(canvas, (pb.getDeltaFromAnchor()) + "%", 5);
                        canvas.restore();
                        break;
                    case 8:
                        DebugUtils.logCrashFormat("supposed to be impl in SessionPbBase_XXX");
                        break;
                    case 9:
                        if (!sessionBuilder.getSessionType().equals("st_to_time")) {
                            canvas.save();
                            // An anchor-9 delta is measured back from the end. With total 270000,
                            // a delta of 30000 lands at 240000/270000, about 89% along.
                            canvas.translate((w - padding * 2) * (total - pb.getDeltaFromAnchor()) / (total * 1f) + padding, y);
                            StringBuilder sb2 = DebugUtils.obtainBuilder();
                            TimeFormatter.appendCountdown(sb2, pb.getDeltaFromAnchor(), false);
                            ClockDrawer.drawRotatedCaption(canvas, sb2, 9);
                            DebugUtils.releaseBuilder(sb2);
                            canvas.restore();
                        }
                        break;
                }
            }


            // The right-end marker warns only when the builder has no end event and no event was
            // found at the end in the first pass. Otherwise it draws an empty caption as the end
            // marker.
            if (!sessionBuilder.hasEndEvent() && !hasEndEvent) {
                canvas.save();
                canvas.translate(w - padding*2 + padding, y);
                ClockDrawer.drawRotatedLabel(canvas, "No end event!", 6);
                canvas.restore();
            } else {
                canvas.save();
                canvas.translate(w - padding*2 + padding, y);
                ClockDrawer.drawRotatedCaption(canvas, (CharSequence) null, 6);
                canvas.restore();
            }
            // A start marker is drawn at the left padding when either the builder or an event at
            // delta 0 supplies a start.
            if (sessionBuilder.hasStartEvent() || hasStartEvent) {
                canvas.save();
                canvas.translate(padding, y);
                ClockDrawer.drawRotatedCaption(canvas, (CharSequence) null, 6);
                canvas.restore();
            }
        } else {
            // Sample layout with fixed values: 30 s before the end, 60%, and 60 s after the start,
            // over a total of (30 + 60) × 3 = 270. The captions land at about 0.89, 0.6 and 0.22
            // of the axis.
            long localTotal = 30 + 60;
            long total = localTotal*3;
            canvas.save();
            canvas.translate((w - padding * 2) * (total - 30) / (total * 1f) + padding, y);
            ClockDrawer.drawRotatedCaption(canvas, 30 + "s", 9);
            canvas.restore();

            canvas.save();
            float progress = 0.01f * 60;
            canvas.translate((w - padding * 2) * progress + padding, y);
            ClockDrawer.drawRotatedCaption(canvas, 60  + "%", 5);
            canvas.restore();

            canvas.save();
            canvas.translate((w - padding * 2) * 60 / (total * 1f) + padding, y);
            ClockDrawer.drawRotatedCaption(canvas, 60 + "s", 1);
            canvas.restore();

            canvas.save();
            canvas.translate(w - padding*2 + padding, y);
            ClockDrawer.drawRotatedLabel(canvas, "No end event!", 6);
            canvas.restore();
        }
    }

    private void markDirty() {
        dirty = true;
    }

    /**
     * Takes the builder from the model once. Later draws read that builder directly, so its
     * current event list is drawn on each pass.
     */
    public void bind(SessionModel sessionModel, Descriptors.FieldDescriptor field, Object value) {
        this.model = sessionModel;
        this.sessionBuilder = sessionModel.getBuilder();
        this.fieldDescriptor = field;
        this.value = value;
        markDirty();
    }

}
