/*
 * Frame layout that holds a WheelView and records the strips above and below the wheel's used
 * area. It is marked deprecated, and every construction is reported through
 * DebugUtils.logCrashFormat. setWheelViewRef must be called before the first layout, because
 * onLayout asserts that the wheel is set and then reads its used area.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;

import org.joda.time.DateTime;

@Deprecated
public class WheelDashboard extends FrameLayout {

    private static final String TAG = WheelDashboard.class.getSimpleName();
    Point size = new Point();
    Paint shadowPaint = new Paint();
    Paint strokePaint = new Paint();
    Paint edgePaint = new Paint();
    boolean needsDraw = true;
    Rect topRect = new Rect();
    Rect bottomRect = new Rect();
    Rect contentRect = new Rect();
    private WheelView wheelView;
    private SessionWrapper session = null;

    EditText referenceField;

    public WheelDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        DebugUtils.logCrashFormat("used?");

        shadowPaint.setColor(0xFF555555);
        shadowPaint.setShadowLayer(1f, 1f, 1f, 0x55000000);
        shadowPaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setAntiAlias(true);
        strokePaint.setShadowLayer(2f, 1f, 1f, 0x33000000);

        edgePaint.setColor(0xFF000000);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(1.5f);
        edgePaint.setAntiAlias(true);

        setWillNotDraw(false);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {

        // Reports the focus request as handled without passing it to FrameLayout.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        DebugUtils.logMessage("TODO: WheelDashboard touched in unused area: " + event);

        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first. This view's own size is then replaced by
        // resolveSize(0, spec), which is the spec size for EXACTLY specs and 0 otherwise.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        setMeasuredDimension(resolveSize(0, widthMeasureSpec),
                resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {

        DebugUtils.assertWithMessage(wheelView != null, "null wheel view");

        super.onLayout(changed, left, top, right, bottom);

        RectF wheelDrawingBounds = wheelView.getUsedArea();

        // The int casts truncate. With top 0, bottom 800 and a used area from 150.7 to 650.2,
        // topRect spans 0 to 150 and bottomRect spans 650 to 800.
        topRect.set(left, top, right, (int) wheelDrawingBounds.top);
        bottomRect.set(left, (int) wheelDrawingBounds.bottom, right, bottom);
        // size is taken only while its width is still 0. After the first layout with a nonzero
        // width, later resizes leave it unchanged.
        if (size.x == 0) {
            size.x = getWidth();
            size.y = getHeight();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsDraw = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsDraw) {
            needsDraw = false;
        }
    }

    public void setAlarmTime(DateTime dt) {
        DebugUtils.logCrash();
    }

    public View getView() {
        return this;
    }

    public void setWheelViewRef(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    public void setReference(EditText etSessionDescription) {
        referenceField = etSessionDescription;
    }

}
