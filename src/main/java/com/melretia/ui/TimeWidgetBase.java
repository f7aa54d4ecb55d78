/*
 * Base view for time widgets. It measures only to sizes the parent fixes exactly. In onLayout it
 * records the size, a square diameter and small and large flags. After a size change it sets
 * needsLayout for subclasses.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public abstract class TimeWidgetBase extends View implements AlarmRow{


    protected static final String TAG = TimeWidgetBase.class.getSimpleName();
    protected Point size = new Point();
    protected Point diameter = new Point(); // measured circle
    protected boolean needsLayout = true;
    protected boolean isSmall = false;
    protected boolean isLarge = false;

    public TimeWidgetBase(Context context) {
        this(context,null);
    }
    public TimeWidgetBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public TimeWidgetBase(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * resolveSize(0, spec) returns the spec size only for EXACTLY specs; AT_MOST and UNSPECIFIED
     * specs give 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We always use Parent dimension (no padding!)
        setMeasuredDimension(resolveSize(0, widthMeasureSpec),
                resolveSize(0, heightMeasureSpec));
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        size.x = right - left;
        size.y = bottom - top;

        // The smaller side becomes the square diameter. A 300 by 150 view gives diameter 150,
        // isLarge true and isSmall false.
        diameter.x = Math.min(size.x, size.y);
        diameter.y = diameter.x;

        isLarge = size.x > 200;
        isSmall = size.x < 80;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onSizeChanged is called by Android, then layout is needed.
        super.onSizeChanged(w, h, oldw, oldh);
        needsLayout=true;
    }
    /**
     * Left to subclasses; this class never calls it.
     */
    abstract void init();

    @Override
    public View getView() {
        return this;
    }
}
