/*
 * Draws a button as its icon at half scale followed by a light gray text label, using the bounds,
 * size, padding, paint and icon fields of SvgButton.
 */
package com.evvivio.svg;

import android.graphics.Canvas;
import android.graphics.Color;

import com.melretia.pb.PB;

public class SvgLabelButton extends SvgButton {
    protected static final String TAG3 = SvgLabelButton.class.getSimpleName();

    public SvgLabelButton(PB.ActionButton btnSound) {
        super(btnSound, null, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        int saved = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        float scaleX = 0.5f;
        float scaleY = 0.5f;
        // Scaling about (0, height/2) halves everything drawn after it while keeping the button's
        // vertical middle fixed.
        canvas.scale(scaleX, scaleY, 0.0F, height / 2.0F);

        int alpha = paint.getAlpha();
        // setColor also replaces the alpha, so the previous alpha is put back to keep any fade.
        paint.setColor(Color.LTGRAY);
        paint.setAlpha(alpha);

        paint.setTextSize(height);

        icon.drawFitted(canvas, padding, padding,
                width - padding * 2,
                height - padding * 2,
                true, true, paint);


        // The label starts at x = width, just right of the icon area; after the half scale it
        // lands at half the button width on screen, with its baseline at height minus padding.
        canvas.drawText(labelText, padding * 2 + width - padding * 2, padding + height - padding * 2, paint);

        canvas.restoreToCount(saved);
    }
}
