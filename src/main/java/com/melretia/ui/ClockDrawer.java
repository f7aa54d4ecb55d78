/*
 * Holds shared, preconfigured Paint objects and static helpers that draw arcs, bitmaps, circles,
 * lines, rectangles, text, arrows and a badge shape onto a Canvas. Most helpers take coordinates
 * in a unit space and multiply them by a Point's x and y to get pixels; circle radii and some text
 * sizes use the smaller of the two. Several Rect and RectF fields are reused by every call rather
 * than allocated, so their contents are only meaningful during one call. Helpers also change text
 * align and size on the paints they use, and that state carries into later draws.
 */
package com.melretia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.evvivio.util.IdentityRectF;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.presenter.R;
import com.melretia.ui.roboto.RobotoFonts;

/**
 * This class bundles custom {@link Canvas} drawing methods and shared paints.
 */
public class ClockDrawer {
	private static final String TAG = ClockDrawer.class.getSimpleName();

	/**
	 * Shared by all callers; a color, size or align set by one caller stays in place for every
	 * later user of the same paint.
	 */
	public static final Paint captionPaint = new Paint();
	public static final Paint glowPaint = new Paint();
	public static final Paint gradientPaint = new Paint();
	public static final Paint labelPaint = new Paint();
	public static final Paint shadowPaint = new Paint();
	public static final Paint fillPaint = new Paint();
	public static final Paint smallLabelPaint = new Paint();
	public static final Paint badgePaint = new Paint();
	public static final Paint titlePaint = new Paint();
	public static final Paint ringPaint = new Paint();
	public static final Paint borderPaint = new Paint();
	public static final Paint dividerPaint = new Paint();
	public static final Paint dashedPaint = new Paint();
	
	static final Paint overlayPaint = new Paint();
	static final Paint haloPaint = new Paint();
	static final Paint handlePaint = new Paint();
	static final Paint thinLinePaint = new Paint();
	static final Paint flatFillPaint = new Paint();
	static final Paint robotoPaint = new Paint();
	static final Paint accentPaint = new Paint();
	static final Paint whiteStrokePaint = new Paint();


	static {
		haloPaint.setColor(0x7788ff88);
		haloPaint.setStyle(Paint.Style.STROKE);
		haloPaint.setStrokeWidth(30);
		haloPaint.setAntiAlias(true);
		
		glowPaint.setColor(0x5588ff88);
		glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		glowPaint.setStrokeWidth(3);
		glowPaint.setAntiAlias(true);

		flatFillPaint.setColor(0xff559955);
		flatFillPaint.setStyle(Paint.Style.FILL);
		flatFillPaint.setShadowLayer(3, 1, 1, 0x77000000);
		flatFillPaint.setAntiAlias(true); 
		
		accentPaint.setColor(Color.YELLOW);
		accentPaint.setStyle(Paint.Style.FILL);
		accentPaint.setAntiAlias(true);
		
		whiteStrokePaint.setColor(Color.WHITE);
		whiteStrokePaint.setStyle(Paint.Style.STROKE);
		whiteStrokePaint.setStrokeWidth(1);
		whiteStrokePaint.setAntiAlias(true);

		overlayPaint.setColor(0x33ffffff); 
		overlayPaint.setAntiAlias(true);
		overlayPaint.setStyle(Paint.Style.FILL);
		
		robotoPaint.setColor(0xffAAAAAA);
		robotoPaint.setAntiAlias(true);
		// The typeface is fetched once from CdApplication.appContext when the class loads, so
		// later context changes do not reach this paint.
		robotoPaint.setTypeface(RobotoFonts.getTypeface(CdApplication.appContext, Typeface.BOLD));
		
		thinLinePaint.setColor(0xFF222222);
		thinLinePaint.setStyle(Paint.Style.STROKE);
		thinLinePaint.setStrokeWidth(1);
		thinLinePaint.setAntiAlias(true);

		handlePaint.setColor(0xFF222222);
		handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		handlePaint.setStrokeWidth(1.5f);
		handlePaint.setAntiAlias(true);
		
		badgePaint.setColor(0xAAFF2222);
		badgePaint.setStyle(Paint.Style.FILL);
		badgePaint.setAntiAlias(true);
		
		titlePaint.setTypeface(RobotoFonts.getTypeface(CdApplication.appContext, 8));
		titlePaint.setColor(0xAAFFFFFF);
		titlePaint.setShadowLayer(5, 0, 0, Color.BLACK);
		titlePaint.setStrokeWidth(1.5f);
		// DebugUtils.scale is read once at class load; with a scale of 2 the title text is 28
		// pixels.
		titlePaint.setTextSize(14 * DebugUtils.scale);
		titlePaint.setAntiAlias(true);
	
		smallLabelPaint.setColor(0xAAFFFF55);
		smallLabelPaint.setTextSize((float) (9 * DebugUtils.scale));
		smallLabelPaint.setAntiAlias(true);
		
		shadowPaint.setColor(0xFFAA2222);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setShadowLayer(8, 0, 3, 0x44000000);
				
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xDD999999);
		borderPaint.setStrokeWidth(1.5f);
		borderPaint.setAntiAlias(true);
		
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(0xDD444444);
		ringPaint.setStrokeWidth(3);
		ringPaint.setAntiAlias(true);

		gradientPaint.setAntiAlias(true);
		// The gradient runs only from (0,0) to (10,10) with CLAMP, so past that diagonal every
		// pixel takes the end color; a shape spanning 0 to 100 is almost all end color.
		gradientPaint.setShader(new LinearGradient(0,0, 10,10, 0xFF9999FF, 0x22FFFFFF, Shader.TileMode.CLAMP));

		captionPaint.setColor(0x44FFFFFF);
		captionPaint.setAntiAlias(true);
		captionPaint.setTextSize(8 * DebugUtils.scale);

		labelPaint.setColor(0x99000000);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(true);

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		dividerPaint.setColor(0xff777777);
		dividerPaint.setStyle(Paint.Style.FILL);
		dividerPaint.setAntiAlias(true);

		dashedPaint.setColor(0xff777777);
		dashedPaint.setAntiAlias(true);
		dashedPaint.setStyle(Paint.Style.STROKE);
		// Five pixels drawn, five skipped, starting at phase 0.
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

	}

	/**
	 * Reads textSize and textColor from the style through textAttrs, sets the color and a fixed
	 * blue shadow on the paint, and returns the size without applying it, so callers must call
	 * setTextSize themselves. A missing size gives 20 and a missing color gives the
	 * accent_material_dark resource.
	 */
	public static float applyTextStyle(Context context, Paint paint, int styleResId){
		TypedArray textStyleAttrs = context.obtainStyledAttributes(styleResId, textAttrs);
		
		// Index 0 and 1 refer to textSize and textColor in textAttrs, so that array's order must
		// not change.
		int textColor = textStyleAttrs.getColor(1, ContextCompat.getColor(context, R.color.accent_material_dark));
		float textSize = textStyleAttrs.getDimension(0, 20);
		float returnSize = textSize; 
		// The values are already in locals, so the pooled TypedArray can go back before the paint
		// is touched.
		textStyleAttrs.recycle();
		
		paint.setColor(textColor);

		// Replaces any shadow the paint already had, including the ones set on shared paints in
		// the static blocks.
		paint.setShadowLayer(2, 0.5f, 0.5f, Color.BLUE); 
		return returnSize;
	}
	
	/**
	 * Only indices 0 and 1 are read by applyTextStyle.
	 */
	static int[] textAttrs = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.shadowColor,
		android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius};
	
	static public Paint blurPaint = new Paint();
	public static Paint blackPaint = new Paint();
	public static Paint whitePaint = new Paint();
	static {
		blackPaint.setColor(0xff000000);
		blackPaint.setStyle(Paint.Style.FILL);
		blackPaint.setAntiAlias(true);
		whitePaint.setColor(0xffffffff);
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setAntiAlias(true);
	
		blurPaint.setColor(Color.BLACK);
		blurPaint.setStyle(Paint.Style.FILL);
		blurPaint.setAntiAlias(true);
		// A normal blur of radius 8 spreads each filled edge both inward and outward.
		blurPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
			
	}
	// keep from having to create new gc objects every time
	static final Rect textBounds = new Rect();
	/**
	 * Also overwritten by drawScaledArc, drawScaledRoundRect and drawRotatedLabel.
	 */
	static final RectF tempRect = new IdentityRectF();

	/**
	 * Builds the arc's bounding oval around (x, y) and scales each axis on its own; x=10, y=5,
	 * radii 2 and scale (3,4) give the oval (24, 12, 36, 28).
	 */
	public static void drawScaledArc(Canvas canvas, int x, int y, float xRadius, float yRadius, float startAngle, float sweepAngle, boolean useCenter, Paint paint, Point scale){
		tempRect.set(scale.x*(x-xRadius), scale.y*(y-yRadius), scale.x*(x+xRadius), scale.y*(y+yRadius));
		
		canvas.drawArc(tempRect, startAngle, sweepAngle, useCenter, paint);
	}
	
	// reused source and target rectangles for drawScaledBitmap
	static Rect bitmapSrcRect = new Rect(0, 0, 0, 0);
	static RectF bitmapDstRect = new IdentityRectF();

	/**
	 * Draws the whole bitmap into the scaled target rectangle.
	 */
	public static void drawScaledBitmap(Canvas canvas, Bitmap bitmap, float xFrom, float yFrom, float xTo, float yTo, Paint paint, Point scale){
		DebugUtils.logCrashFormat("ever used?");
		// Left and top stay 0, so setting right and bottom makes the source cover the whole
		// bitmap.
		bitmapSrcRect.right = bitmap.getWidth();
		bitmapSrcRect.bottom = bitmap.getHeight();
		bitmapDstRect.left = scale.x * xFrom;
		bitmapDstRect.right = scale.x * xTo ;
		bitmapDstRect.top = scale.y * yFrom;
		bitmapDstRect.bottom = scale.y * yTo;
		canvas.drawBitmap(bitmap, bitmapSrcRect, bitmapDstRect, paint);		
		
	}
	
	public static void drawScaledCircle(Canvas canvas, float x, float y, float radius, Paint paint, Point scale){
		// Using the smaller axis keeps the circle round and inside both scaled axes; scale (4,2)
		// and radius 5 give a 10-pixel radius.
		float minScale = Math.min(scale.y,  scale.x);
		
		canvas.drawCircle(scale.x * x, scale.y * y, minScale*radius, paint);
	}
	
	/**
	 * Rotates the canvas, draws the text, then scales and rotates again before drawing the shape;
	 * none of this is saved or restored, so the transforms remain on the canvas after return.
	 */
	public static void drawRotatedCaption(Canvas canvas, CharSequence text, int pageKind) {
		canvas.rotate(90);
		if(text != null)
			canvas.drawText(text.toString(), 8, 5, titlePaint);
		
		if(pageKind == 6){
			canvas.scale(.3f, .3f);
			canvas.translate(-20, 0);			
		} else {
			canvas.scale(.2f, .2f);
		}
		// With the first turn, the shape is drawn rotated 180 degrees from the caller's frame.
		canvas.rotate(90);
		Path shape = new Path();
		// From the origin a line goes out to the right; arcTo then joins it to a 230-degree
		// clockwise arc of a radius-50 circle centered at (0, 97.558), and close() returns to the
		// origin.
		shape.rLineTo(-2.078f + 46,  45.185f + 28.078f);
		DebugUtils.logCrashFormat("todo: change to rect pool");
		shape.arcTo(new RectF(-50,  47.558f,  50, 147.558f), -20, 230);
		shape.close();

		shape.setFillType(Path.FillType.WINDING);
		// Sweeping -360 runs the circle against the clockwise outline, so under WINDING the area
		// they share cancels and stays unfilled; kind 9 puts the circle on the left, kind 1 on the
		// right.
		if(pageKind == 9)
			shape.addArc(new RectF(-65, 80, -35, 110), 0, -360);
		else if (pageKind == 1)
			shape.addArc(new RectF(35, 80, 65, 110), 0, -360);		
		
		canvas.drawPath(shape, titlePaint);
	}


	/**
	 * Builds an arrow with its base centered on the current origin and its tip along negative y,
	 * then rotates it by atan2(horizontal, vertical): positive horizontal points right, positive
	 * vertical points up. Its total length is the vector length times scale.x.
	 */
	public static void drawDirectionArrow(Canvas canvas, float horizontal, float vertical, float arrowSize, String text, Paint paint, Point scale) {
		Path path = new Path();
		float arrowHalf = (scale.x * arrowSize)/4;
		// The body is that total length less the head height of 2*arrowHalf; h=3, v=4, scale.x=10
		// and arrowSize=8 give arrowHalf 20 and body 10. A vector shorter than the head makes the
		// body negative, pushing it below the origin.
		float maxBodyLength = (float) (Math.sqrt(horizontal * horizontal + vertical * vertical) * scale.x - 2*arrowHalf) ;
		path.lineTo(-arrowHalf, 0);
		path.rLineTo(0, -maxBodyLength);
		path.rLineTo(-arrowHalf, 0);
		path.rLineTo(2 * arrowHalf, -2 * arrowHalf);
		path.rLineTo(2 * arrowHalf, 2 * arrowHalf);
		path.rLineTo(-arrowHalf, 0);
		path.rLineTo(0, maxBodyLength);
		path.close();
		canvas.save();
		float angle = (float) Math.toDegrees(Math.atan2(horizontal, vertical));
		canvas.rotate(angle);
		canvas.drawPath(path, paint);
		if(text != null){
			// Changes size and align on the shared labelPaint, which stay set after this call.
			labelPaint.setTextSize(0.75f*arrowHalf);
			// Each branch turns the x axis along the shaft: -90 points x toward the tip, +90
			// points it away, so the text either ends or starts half a head-height past the body.
			if(angle > 0)
				canvas.rotate(-90);
			else 
				canvas.rotate(90);
			
			if(angle > 0){
				labelPaint.setTextAlign(Align.RIGHT);
				canvas.drawText(text, maxBodyLength+arrowHalf, arrowHalf*.3f, labelPaint);
			} else {
				labelPaint.setTextAlign(Align.LEFT);
				canvas.drawText(text, -maxBodyLength-arrowHalf, arrowHalf*.3f, labelPaint);
			}
				
			
		}
		// Undoes both rotations made since save().
		canvas.restore();
	}


	public static void drawScaledLine(Canvas canvas, float v, float h, float w, float h2,
			Paint paint, Point scale) {
		canvas.drawLine(scale.x * v, scale.y * h, scale.x * w, scale.y * h2, paint);
	}

	
	public static void drawScaledRect(Canvas canvas, float left, float top, float right, float bottom, float expand,
			Paint paint, Point scale) {
		// Expand moves every side inward by expand in scaled units, and a negative value grows the
		// rectangle; left 0, right 10, expand 1 and scale.x 5 give 5 to 45.
		canvas.drawRect(scale.x*left + expand*scale.x, scale.y*top+expand*scale.y, scale.x*right - expand*scale.x, scale.y*bottom -expand*scale.y, paint);
	}

	public static void drawScaledRoundRect(Canvas canvas, float left, float top, float right, float bottom, float radius,
			Paint paint, Point scale) {
		tempRect.left = scale.x*left;
		tempRect.right = scale.x*right;
		tempRect.top = scale.y*top;
		tempRect.bottom = scale.y*bottom;
		// The corner radius is not scaled, so it stays in pixels.
		canvas.drawRoundRect(tempRect, radius, radius, paint);
		
	}

	public static void drawCenteredText(Canvas canvas, Paint paint, float x, float y, String text){
		// Forces LEFT align so the measured bounds line up with the draw origin; the align stays
		// set on the paint.
		paint.setTextAlign(Align.LEFT);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// Centers the glyph box rather than the advance; bounds top -30 and bottom 6 (height 36)
		// place the baseline at y+12, so the glyphs span y-18 to y+18.
		canvas.drawText(text, x-textBounds.width()/2f-textBounds.left, y + textBounds.height()/2f-textBounds.bottom, paint);
		
	}
	
	public static void drawAlignedText(Canvas canvas, float x, float y, String text, float textSizePercent, Paint paint, Point scale){
		// x and y are fractions of the scale; text near the left or right edge aligns toward that
		// edge so it stays in view, so x=0.95 with scale (800,400) draws right-aligned at 760.
		if(x < 0.1){
			paint.setTextAlign(Align.LEFT);
		} else
		if(x > 0.9){
			paint.setTextAlign(Align.RIGHT);
		} else {
			paint.setTextAlign(Align.CENTER);
		}
		
		// The size comes from the smaller axis: scale (800,400) and 0.05 give 20.
		paint.setTextSize(Math.min(scale.y, scale.x) * textSizePercent);
		canvas.drawText(text, x * scale.x, y * scale.y, paint);
	}
	public static void drawAlignedTextWithSize(Canvas canvas, float x, float y, String text, float textSizePercent, Align align, Paint paint, int height, int width){
		// Null text draws nothing and leaves the paint unchanged; otherwise x is multiplied by
		// height, y by width and the size by width.
		if(text != null){
			paint.setTextAlign(align);
			paint.setTextSize(width * textSizePercent);
			canvas.drawText(text, x * height, y * width, paint);						
		}
	}

	/**
	 * Draws the same shape as drawRotatedCaption, filled with badgePaint and built with tempRect;
	 * its transforms also stay on the canvas.
	 */
	public static void drawRotatedLabel(Canvas canvas, String text, int pageKind) {
		canvas.rotate(90);
		if(text != null)
			canvas.drawText(text, 8, 5, titlePaint);
		
		if(pageKind == 6){
			canvas.scale(.3f, .3f);
			canvas.translate(-20, 0);			
		} else {
			canvas.scale(.2f, .2f);
		}
		canvas.rotate(90);
		Path shape = new Path();
		shape.rLineTo(-2.078f + 46,  45.185f + 28.078f);
		// The arc goes into the path at once, so tempRect can be reset for the next arc.
		tempRect.set(-50,  47.558f, 50, 147.558f);
		shape.arcTo(tempRect, -20, 230);
		shape.close();

		shape.setFillType(Path.FillType.WINDING);
		if(pageKind == 9){
			tempRect.set(-65, 80, -35, 110);
			shape.addArc(tempRect, 0, -360);
		} else if (pageKind == 1){
			tempRect.set(35, 80, 65, 110);
			shape.addArc(tempRect, 0, -360);
		}
		
		canvas.drawPath(shape, badgePaint);
		
	}

	static Rect measureRect = new Rect();
	/**
	 * Measures at size 100 and scales linearly, assuming width grows with size: a width of 250
	 * with maxWidth 50 gives 20. Empty text measures 0 wide, and the float division then gives
	 * Infinity or NaN rather than an exception.
	 */
	public static void fitTextSize(Paint paint, float maxWidth, String text) {
		paint.setTextSize(100);
		paint.getTextBounds(text, 0, text.length(), measureRect);
		paint.setTextSize(100 * maxWidth / measureRect.width());
		
	}

	public static void translateScaled(Canvas canvas, float x, float y, Point scale) {
		// The translation stays on the canvas until the caller restores it.
		canvas.translate(scale.x * x, scale.y * y);
	}
}
