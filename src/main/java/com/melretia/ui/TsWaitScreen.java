package com.melretia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.evvivio.svg.SvgDrawable;
import com.melretia.Attrs;
import com.melretia.presenter.R;

/**
 * Wait screen that draws the logo over the padded content area with a caption at its bottom.
 */
public class TsWaitScreen extends View {

    private TextPaint textPaint;
    private String splashText;
    private int splashTextColor = 0xFFFF0000;
    private float splashTextDimention = 0f;

    private float textWidth;

    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int contentWidth;
    int contentHeight;
    SvgDrawable logoDrawable;
    private float fontBottom;

    public TsWaitScreen(Context context) {
        super(context);

        readAttributes(null, 0);
    }

    public TsWaitScreen(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs, 0);
    }

    public TsWaitScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs, defStyle);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, Attrs.ProgressBarStyleable.TsWaitScreen, defStyle, 0);

        // Indexes 0, 1 and 2 are read as text, dimension and color, and must match the order of
        // the styleable array.
        splashText = a.getString(0);
        splashTextColor = a.getColor(
                2,
                splashTextColor);
        splashTextDimention = a.getDimension(
                1,
                splashTextDimention);

        // The cached icon's color is set directly; if the cache returns a shared instance, other
        // users of the logo get the same color.
        Icon orig = SvgCache.getSvgByKey("logo");
        orig.setFillColor(ContextCompat.getColor(getContext(), R.color.ts_logo));
        logoDrawable = new SvgDrawable(orig);

        // Recycled only after the last read; reading from the TypedArray after recycle is not
        // allowed.
        a.recycle();

        // Set up a default TextPaint object
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Update TextPaint and text measurements from attributes
        updateTextPaint();

    }

    /**
     * The text to draw
     */
    public String getsplashString() {
        return splashText;
    }

    /**
     * Sets the text to show.
     *
     * @param text The heading to display
     */
    public void setsplashString(String text) {
        splashText = text;
        updateTextPaint();
    }

    /**
     * The text color
     */
    public int getsplashTextColor() {
        return splashTextColor;
    }

    /**
     * Sets the text color.
     *
     * @param text The text color
     */
    public void setsplashTextColor(int text) {
        splashTextColor = text;
        updateTextPaint();
    }

    /**
     * The text size
     */
    public float getsplashTextDimention() {
        return splashTextDimention;
    }

    /**
     * Sets the text dimention.
     *
     * @param dim The size of the text
     */
    public void setsplashTextDimention(float dim) {
        splashTextDimention = dim;
        updateTextPaint();
    }

    /**
     * Update the text paint object based on current attributes.
     */
    private void updateTextPaint() {
        textPaint.setTextSize(splashTextDimention);
        textPaint.setColor(splashTextColor);
        // measureText needs a non-null string, so missing or null text is measured as zero width.
        textWidth = splashText != null ? textPaint.measureText(splashText) : 0f;
        fontBottom = textPaint.getFontMetrics().bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the text.
        if (splashText != null) {
            canvas.drawText(splashText, paddingLeft + (contentWidth - textWidth) / 2, paddingTop + contentHeight - fontBottom, textPaint);
        }


        // The logo is drawn after the text, so it is on top where they overlap.
        if(logoDrawable != null)
        {
            logoDrawable.setBounds(paddingLeft, paddingTop, paddingLeft + contentWidth, paddingTop + contentHeight);
            logoDrawable.draw(canvas);
        }

    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Account for padding
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        // Account for padding
        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;
    }


}
