/*
 * Wraps an Icon as a ShapeDrawable and records the bounds of the icon's path in bounds each time
 * an icon is set.
 */
package com.evvivio.svg;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;

import com.evvivio.util.IdentityRectF;

public class SvgDrawable extends ShapeDrawable {
    protected static final String TAG = SvgDrawable.class.getSimpleName();
    RectF bounds = new IdentityRectF();
    private Icon svg;

    Bitmap cachedBitmap = null;

    public SvgDrawable(Icon svg) {
        super(svg);
        setSvg(svg);
    }

    public void setSvg(Icon svg) {
        this.svg = svg;

        // With exact set to false, computeBounds uses the path's control points, so the box can be
        // larger than the drawn curve.
        svg.path.computeBounds(bounds, false);
    }
}
