/*
 * Shows a VectorDrawableCompat loaded from a resource id, sizing it in onLayout either to fill the
 * view or to fit inside it, centred, with its aspect ratio kept. The setters only store alpha and
 * tint; both reach the drawable at the next layout. The proportional flag is static and shared by
 * all instances.
 */
package com.evvivio.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;

public class SvgView extends View {

    VectorDrawableCompat drawable;
    private int alpha = 255;
    /**
     * Default tint is opaque yellow in ARGB.
     */
    private int tint = 0xffffff00;

    public SvgView(Context context, int svg) {
        super(context);

        drawable = VectorDrawableCompat.create(context.getResources(), svg, null);
    }

    /**
     * Static, so a change affects every SvgView at its next layout.
     */
    private static boolean scaleProportionally = true;

    public static void setScaleProportionally(boolean scalePropotionally) {
        scaleProportionally = scalePropotionally;
    }

    public int getAlpha255() {
        return alpha;
    }

    public void setAlpha255(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void draw(Canvas canvas) {
        // Replaces View.draw entirely, so only the drawable is painted, at the bounds set in
        // onLayout.
        drawable.draw(canvas);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        VectorDrawableCompat d = drawable;

        if (scaleProportionally) {
            int intrinsicWidth = d.getIntrinsicWidth();
            int intrinsicHeight = d.getIntrinsicHeight();

            int currentBoundsHeight = bottom - top;
            int currentBoundsWidth = right - left;

            // The smaller ratio decides which dimension is filled; the other is centred with equal
            // margins.
            float widthRatio = (float) currentBoundsWidth / intrinsicWidth;
            float heightRatio = (float) currentBoundsHeight / intrinsicHeight;

            float svgRatio = intrinsicWidth / (intrinsicHeight * 1.0f);

            // Example: a 100x50 drawable (svgRatio 2) in a 100x100 view gives widthRatio 1 and
            // heightRatio 2, so height 50, shift 25 and bounds (0,25,100,75).
            if (widthRatio < heightRatio) {
                int width = currentBoundsWidth;  // maintain this
                int height = (int) (width / svgRatio);
                int shift = (currentBoundsHeight - height) / 2;

                d.setBounds(0, shift, currentBoundsWidth, currentBoundsHeight - shift);
            } else {
                // Example: a 100x100 drawable in a 200x100 view gives widthRatio 2 and heightRatio
                // 1, so width 100, shift 50 and bounds (50,0,150,100).
                int height = currentBoundsHeight;  // maintain this
                int width = (int) (height * svgRatio);
                int shift = (currentBoundsWidth - width) / 2;
                d.setBounds(shift, 0, currentBoundsWidth - shift, currentBoundsHeight);
            }
        } else {
            d.setBounds(0, 0, right - left, bottom - top);
        }

        // Applied here, so values from setAlpha255 or setTint appear only after the next layout.
        d.setAlpha(alpha);
        d.setTint(tint);
    }

    public int getTint() {
        return tint;
    }

    public void setTint(int tint) {
        this.tint = tint;
    }
}
