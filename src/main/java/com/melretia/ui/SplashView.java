/*
 * Animates the logo. The SvgCache logo path is parsed once and fitted to the view on every size
 * change. It is then used as a clip while one radial gradient is painted three times, at offsets
 * that rotate around the centre. onSizeChanged must run before the first draw, because it creates
 * logoPath and the paint's shader. Each onDraw schedules the next frame.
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

public class SplashView extends View {

    Path logoSourcePath;
    Path logoPath;
    private int viewWidth;
    private int viewHeight;
    Paint paint;
    RadialGradient gradient;
    private float boundsWidth;
    private float boundsHeight;

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SplashView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        logoSourcePath = SvgParser.parsePath(SvgCache.getPathData("logo"));
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        viewWidth = w;
        viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);

        // Both rects come from DebugUtils and are handed back with releaseRectF3 at the end of
        // this method, so neither may be kept past it.
        IdentityRectF src = DebugUtils.obtainRect(0);
        logoSourcePath.computeBounds(src, false);
        IdentityRectF target = DebugUtils.obtainRectFromBounds(0,0,w,h);

        logoPath = PathTransforms.fitPathUniform(target, src, logoSourcePath);


        // The gradient is centred on the view, with a radius of half its height, and fades to
        // colour 0 (transparent). With integer division, a 301 by 500 view gives centre (150, 250)
        // and radius 250.
        gradient = new RadialGradient(viewWidth/2, viewHeight/2, viewHeight/2, 0xFF991111, 0, Shader.TileMode.CLAMP);

        paint.setShader(gradient);

        // target is reused to hold the fitted path's bounds. Their width and height set how far
        // each gradient copy moves in onDraw.
        logoPath.computeBounds(target, false);

        boundsWidth = target.width();
        boundsHeight = target.height();

        DebugUtils.releaseRectF3(src);
        DebugUtils.releaseRectF3(target);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.clipPath(logoPath);
        // The angle completes one turn every 10 seconds. A remainder of 2500 gives pi/2, which
        // moves the first copy by (0, boundsHeight/2); the other two copies follow 120 and 240
        // degrees later.
        float radius = (float) (System.currentTimeMillis() % 10000 / 10000f * 2 * Math.PI);
        canvas.save();
        canvas.translate((float)(boundsWidth * Math.cos(radius)) / 2f , (float)(boundsHeight * Math.sin(radius)) / 2f);
        canvas.drawPaint(paint);
        canvas.restore();

        canvas.save();
        radius += 2f*Math.PI/3f;
        canvas.translate((float)(boundsWidth * Math.cos(radius)) / 2f , (float)(boundsHeight * Math.sin(radius)) / 2f);
        canvas.drawPaint(paint);
        canvas.restore();

        radius += 2f*Math.PI/3f;
        canvas.translate((float)(boundsWidth * Math.cos(radius)) / 2f , (float)(boundsHeight * Math.sin(radius)) / 2f);
        canvas.drawPaint(paint);

        ViewCompat.postInvalidateOnAnimation(this);

    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

    }
}
