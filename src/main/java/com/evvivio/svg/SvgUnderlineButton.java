/*
 * Draws the normal SvgButton and then, when the underline is switched on and the shared counter
 * reports more than one, a glow line along the button's bottom edge, optionally doubled.
 */
package com.evvivio.svg;

import android.graphics.Canvas;

import com.melretia.pb.PB;
import com.melretia.ui.ClockDrawer;

public class SvgUnderlineButton extends SvgButton {
    protected static final String TAG2 = SvgUnderlineButton.class.getSimpleName();

    boolean doubleLine = false;
    private boolean showUnderline;
    private SvgCounter counter;

    public SvgUnderlineButton(PB.ActionButton btnSound, SvgCounter counter, boolean debugEnabled) {
        super(btnSound, null, 0);
        this.counter = counter;
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Short-circuit evaluation means counter is read only when showUnderline is true; a count
        // of 0 or 1 hides the line.
        if(showUnderline && counter.getCount() > 1) {
            int saved = canvas.save();
            canvas.translate(bounds.left, bounds.top);

            // The translation moves the origin by bounds.left and bounds.top, so the line
            // uses coordinates relative to the bounds.
            canvas.drawLine(0, bounds.bottom - bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top, ClockDrawer.glowPaint);

            // The second line sits 2 pixels above the first, e.g. at y 48 and 46 for a button 48
            // high.
            if (doubleLine)
                canvas.drawLine(0, bounds.bottom - bounds.top - 2, bounds.right - bounds.left, bounds.bottom - bounds.top - 2, ClockDrawer.glowPaint);

            canvas.restoreToCount(saved);
        }

    }

    /**
     * Takes effect only at the next draw call.
     */
    public void setShowUnderline(boolean show) {
        showUnderline = show;
    }

}
