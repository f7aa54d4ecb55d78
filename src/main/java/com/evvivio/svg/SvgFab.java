/*
 * Draws a floating action button: press glow, tickle scale, a round shadow and the icon, with no
 * label, badge or alt-action marker. Its size and margin follow a layout mode that setForcedMode
 * can override.
 */
package com.evvivio.svg;

import android.graphics.Canvas;

import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.ui.ClockDrawer;

/**
 *  A floating action button drawn from an SVG
 */

public class SvgFab extends SvgButton {
    int forcedMode = 0; //0 uses the layout mode, 2 large, otherwise small

    public SvgFab(PB.ActionButton button, SessionWrapper session, int index) {
        super(button, session, index);
    }

    public void setIcon(String iconName) {
        // Replaces the mode icon directly; a later selectMode or updateMode loads the mode's icon
        // again.
        icon = SvgCache.getSvgByKey(iconName);
    }

    public void draw(Canvas canvas) {
        if(pressed){
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2, ClockDrawer.glowPaint);
        }
        int i = canvas.save();
        DebugUtils.assertWithMessage(padding >=0f,"location not set to button: %s #%d  mPaddingInPixels=%s", this, this.hashCode(), padding);
        canvas.translate(bounds.left,bounds.top);
        if(tickle>0) canvas.scale(1+ tickle *0.4f, 1+ tickle *0.4f, getWidth()/2,getHeight()/2);
        // The shadow circle fills a square of the measured height at the button corner.
        canvas.drawCircle(height/2, height/2, height/2, ClockDrawer.shadowPaint); //draw the shaddow for the fab
        icon.drawFitted(canvas, padding, padding, height - padding*2, width - padding*2, true, true, paint);
        canvas.restoreToCount(i);
    }

    public void setForcedMode(int forcedMode) {
        this.forcedMode = forcedMode;
    }

    public int fabSize(int layoutMode) {
        // A forced mode of 0 defers to layoutMode; mode 2 gives the large size, anything else the
        // small one, e.g. 56 * 2 = 112 pixels at scale 2.
        int mode = forcedMode == 0 ? layoutMode : forcedMode;
        return mode == 2 ? (int) (56 * DebugUtils.scale) : (int) (40 * DebugUtils.scale);
    }

    public float fabMargin(int layoutMode) {
        int mode = forcedMode == 0? layoutMode : forcedMode;
        // The margin, 16 or 8 times the scale, is truncated to whole pixels before being returned
        // as a float.
        return mode == 2 ? (int) (16 * DebugUtils.scale) : (int) (8 * DebugUtils.scale);
    }
}
