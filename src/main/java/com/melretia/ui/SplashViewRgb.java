/*
 * Clips drawing to the logo path and paints three radial gradients of different colours, each
 * offset 120 degrees from the next, with the offsets rotating around the centre. onSizeChanged
 * fits the parsed logo path to the view and builds all three shaders, so it must run before the
 * first draw. Each onDraw requests the next animation frame, which keeps the rotation going.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.evvivio.svg.PathTransforms;
import com.evvivio.svg.SvgCache;
import com.evvivio.svg.SvgParser;
import com.evvivio.util.IdentityRectF;
import com.melretia.DebugUtils;

public class SplashViewRgb extends View {

    Path logoSourcePath;
    Path logoPath;
    private int viewWidth;
    private int viewHeight;
    Paint redPaint, greenPaint, bluePaint;
    RadialGradient redGradient, greenGradient, blueGradient;
    private float boundsWidth;
    private float boundsHeight;

    public SplashViewRgb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SplashViewRgb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        greenPaint = new Paint();
        redPaint = new Paint();
        bluePaint = new Paint();
        logoSourcePath = SvgParser.parsePath(SvgCache.getPathData("logo"));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        viewWidth = w;
        viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);

        IdentityRectF src = DebugUtils.obtainRect(0);
        logoSourcePath.computeBounds(src, false);
        IdentityRectF target = DebugUtils.obtainRectFromBounds(0,0,w,h);

        logoPath = PathTransforms.fitPathUniform(target, src, logoSourcePath);


        // greenPaint gets the 0xFF991111 gradient, redPaint gets 0xFF119911 and bluePaint gets
        // 0xFF111199. All three are centred on the view and fade to transparent at half the view
        // height.
        greenGradient = new RadialGradient(viewWidth/2, viewHeight/2, viewHeight/2, 0xFF991111, 0, Shader.TileMode.CLAMP);
        greenPaint.setShader(greenGradient);

        redGradient = new RadialGradient(viewWidth/2, viewHeight/2, viewHeight/2, 0xFF119911, 0, Shader.TileMode.CLAMP);
        redPaint.setShader(redGradient);

        blueGradient = new RadialGradient(viewWidth/2, viewHeight/2, viewHeight/2, 0xFF111199, 0, Shader.TileMode.CLAMP);
        bluePaint.setShader(blueGradient);

        // target now receives the fitted path's bounds, whose size scales the onDraw offsets; both
        // rects go back to DebugUtils below.
        logoPath.computeBounds(target, false);

        boundsWidth = target.width();
        boundsHeight = target.height();

        DebugUtils.releaseRectF3(src);
        DebugUtils.releaseRectF3(target);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.clipPath(logoPath);
        // The angle completes one turn every 5 seconds. A remainder of 1250 ms gives pi/2, so the
        // redPaint copy moves by (0, boundsHeight/2), and the next two copies sit 120 and 240
        // degrees further on.
        float radius = (float) (System.currentTimeMillis() % 5000 / 5000f * 2 * Math.PI);
        canvas.save();
        canvas.translate((float)(boundsWidth * Math.cos(radius)) / 2f , (float)(boundsHeight * Math.sin(radius)) / 2f);
        canvas.drawPaint(redPaint);
        canvas.restore();

        canvas.save();
        radius += 2f*Math.PI/3f;
        canvas.translate((float)(boundsWidth * Math.cos(radius)) / 2f , (float)(boundsHeight * Math.sin(radius)) / 2f);
        canvas.drawPaint(greenPaint);
        canvas.restore();

        // There is no save or restore here, because this is the last layer drawn in this method.
        radius += 2f*Math.PI/3f;
        canvas.translate((float)(boundsWidth * Math.cos(radius)) / 2f , (float)(boundsHeight * Math.sin(radius)) / 2f);
        canvas.drawPaint(bluePaint);

        // Requests another draw on the next animation frame, so onDraw keeps running while the
        // view is drawn.
        ViewCompat.postInvalidateOnAnimation(this);

    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

    }
}
