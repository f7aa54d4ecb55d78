/*
 * Draws one session's time as a row of rolling digit strips, with a label plate, an optional frame
 * and clip-path shadows, and lets the user drag single digits when the session is inactive and
 * editable. setSession binds the session to targetLayout. refreshWithCallback lays the target out,
 * then RefreshTask loads the theme and digit sizes, and applyWithCallback restarts the
 * WheelScroller ticker and requests layout. onLayout then copies targetLayout into currentLayout
 * or animates currentLayout toward it, and pushes the session time into the digits through
 * applySession. Drawing and touch read only currentLayout, and nothing is drawn or switched until
 * themeState turns nonzero in applyTheme.
 */
package com.melretia.ui;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.IdentityRectF;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.evvivio.common.CompatHelper;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.RunnableTask;
import com.melretia.model.DataListener;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.model.ThemeWrapper;
import com.melretia.model.ThemeWrapper.LOCATION;
import com.melretia.presenter.R;
import com.melretia.ui.Digit.DPlacement;
import com.melretia.ui.WheelLayout.WPlacement;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// The stack of Digits for a particular session (with or without layout)
public class WheelView extends View {

	private static final String logTag = WheelView.class.getSimpleName();

	/**
	 * Public and static, so one value is shared by every WheelView. applySession, showSession, the
	 * edit branch of onTouchEvent and onLayout set it to true; onLayout sets it to false while no
	 * theme has been applied yet.
	 */
	public static boolean sRendering = false;
	/**
	 * currentLayout is the only layout drawn and hit-tested. targetLayout is where layout and
	 * theme sizes are computed. Both are final, so the animators in animateLayoutChange change
	 * these same objects in place.
	 */
	private final WheelLayout currentLayout = new WheelLayout();
	private final WheelLayout targetLayout = new WheelLayout();

    /**
     * Static and shared by every view. drawPathShadow changes its color on each call and leaves it
     * at the dark value afterwards.
     */
    static final Paint sStrokePaint = new Paint();
    /**
     * Time of the previous debug frame. It starts at 0, so the first fps reading comes out near
     * zero. With frames 20 ms apart, 1000 / 20 gives fps = 50.
     */
    private static long sLastFrameTime = 0;
    static {
        sStrokePaint.setStyle(Style.STROKE);
        sStrokePaint.setStrokeWidth(2);
        sStrokePaint.setAntiAlias(true);
    }
	/**
	 * Set by loadFrame, and null when the theme has no frame. onDraw draws it only when the theme
	 * reports a frame and this field is non-null.
	 */
	private Drawable frameDrawable;
	/**
	 * Loaded once by loadFrame and kept across theme changes. drawLabel and drawRotatedLabel call
	 * it without a null check; onDraw checks it before calling them.
	 */
	Drawable plateDrawable = null; // texture for plate

	/**
	 * A single instance reused by every refreshWithCallback, each of which replaces its callback.
	 */
	private final RefreshTask redrawTask = new RefreshTask();
	private Paint bgPaint = new Paint();
	/**
	 * 0 until applyTheme stores the target margin here. A nonzero value lets onDraw draw and lets
	 * onLayout switch layouts. While it is 0, refreshWithCallback runs RefreshTask inline instead
	 * of posting it.
	 */
	private int themeState = 0;

	/**
	 * Posted as a Runnable on this view. restartTicker replaces it, cancelTicker stops it and sets
	 * it to null, and pause, stop and detach only stop it.
	 */
	private WheelScroller ticker = null;
	private SessionWrapper session = null;

	
	/**
	 * Fallback order when the theme has a frame: a name ending in "png" loads a nine-patch through
	 * ThemeLoader and takes theme.frameDrawable. Any other name is looked up as a drawable
	 * resource in the app package. A missing name, or one with no resource, gives frame87 with 2
	 * px padding. After an exception or a null result, frame87 is used with no padding change. A
	 * theme without a frame clears the field. The final block runs only if a framed theme still
	 * has no drawable after this.
	 */
	private static void loadFrame(final ThemeWrapper theme, final WheelView view) {
		if (theme.getThemeDefOrBuilder().getHasFrame()) {
			if (theme.themeName != null && theme.themeName.endsWith("png")) {
				ThemeLoader.loadNinePatch(theme, "frm/" + theme.themeName);
                view.frameDrawable = theme.frameDrawable;
			} else {
				try {
					if (theme.themeName != null) {
						// getIdentifier returns 0 when no drawable of that name exists in the
						// package.
						int identifier = CdApplication.appContext.getResources().getIdentifier(theme.themeName, "drawable", "com.melretia.presenter");
						if (identifier != 0) {
							view.frameDrawable = ContextCompat.getDrawable(CdApplication.appContext, identifier);
						} else {
							Log.w(logTag, "Didn't find drawable: "+ theme.themeName);
							view.frameDrawable = ContextCompat.getDrawable(CdApplication.appContext, R.drawable.frame87);
							theme.setFramePaddingX(2);
							theme.setFramePaddingY(2);
						}
					} else {
						view.frameDrawable = ContextCompat.getDrawable(CdApplication.appContext, R.drawable.frame87);
						theme.setFramePaddingX(2);
						theme.setFramePaddingY(2);
					}
				} catch (Exception e) {
					Log.e(logTag, "mFrameRect drawable", e);
				}
				// Covers both an exception above and a lookup that returned null, so the non-png
				// path always ends with some frame.
				if (view.frameDrawable == null) {
					view.frameDrawable = ContextCompat.getDrawable(CdApplication.appContext, R.drawable.frame87);
				}
			}
		} else {
			view.frameDrawable = null;
		}
		// The plate texture is loaded only once per view; later theme changes keep it.
		if (view.plateDrawable == null)
			view.plateDrawable = ResourcesCompat.getDrawable(CdApplication.appContext.getResources(), R.drawable.plate, null);

		int w = view.getWidth();
		int h = view.getHeight();
		
		// If a framed theme still has no frame, a "9.png" name is read from the theme archive; the
		// listener may set the drawable, and setBounds right after it applies only once it has
		// been set.
		if (theme.getThemeDefOrBuilder().getHasFrame() && view.frameDrawable == null) {
			if (theme.themeName != null && theme.themeName.endsWith("9.png")) {
				com.melretia.DebugUtils.assertWithMessage(w > 0, "sizes not initialized %d ", w);
				com.melretia.DebugUtils.assertWithMessage(theme.location != LOCATION.unknown, "supposed to be checked before arriving here");
				com.melretia.DebugUtils.assertWithMessage(theme.location
						.equals(LOCATION.assets) || theme.location.equals(LOCATION.files), "theme location not supported, %s", theme.location);
				ThemeLoader.readZipEntry(CdApplication.appContext, theme.location, "art/themes/" + theme.themeId
                    + ".tth", "frm/" + theme.themeName, new DataListener() {


					@Override
					public void onTextLoaded(String allText) {
						com.melretia.DebugUtils.logCrashFormat("didn't find frm/%s", theme.themeName);
					}


					@Override
					public void onStreamLoaded(InputStream stream, String mimetype) {
						BitmapDrawable bmp = new BitmapDrawable(view.getResources(), stream);
						view.frameDrawable = bmp;
					}
				});
                if (view.frameDrawable != null)
                    view.frameDrawable.setBounds(0, 0, w, h);

            } else {
                // Any framed theme whose name is not a "9.png" falls back to frame87, sized to the
                // whole view.
                view.frameDrawable = ContextCompat.getDrawable(CdApplication.appContext, R.drawable.frame87);
                view.frameDrawable.setBounds(0, 0, w, h);

                com.melretia.DebugUtils.assertWithMessage(w > 0, "sizes not initialized %d ", w);
            }
		}
	}

	// light edge one pixel above the path, then the outline itself
	private static void drawPathShadow(Canvas canvas, Path path) {
		// The clip keeps only the part of the light stroke inside the path. save and
		// restoreToCount limit both the clip and the -1 shift to that stroke. The dark outline is
		// drawn with ClockDrawer.ringPaint, while sStrokePaint is only reset to dark for its next
		// user.
		int save = canvas.save();
		canvas.clipPath(path);
		canvas.translate(0, -1);
		sStrokePaint.setColor(0xFFBBBBBB);
		canvas.drawPath(path, sStrokePaint);
		canvas.restoreToCount(save);
		sStrokePaint.setColor(0xFF333333);
		canvas.drawPath(path, ClockDrawer.ringPaint);
	}

	/**
	 * Returns false when any digit's updateTime reports -1, and true otherwise, including when
	 * nothing is applied. st_from_time, st_stopwatch and st_yearly count as not positive. So does
	 * any negative active time, which is then used as its magnitude: -5000 on an st_interval
	 * session becomes now = 5000 with isPositive = false. Active sessions animate each digit at
	 * the theme's rotation speed; inactive ones snap each digit with setTime.
	 */
	public static boolean applySession(SessionWrapper session1, WheelLayout layout) {
		boolean hasExactTime = true;
		long now = session1.getActiveTime();	
		boolean isPositive = !session1.getSessionType().equals("st_from_time") && !session1.getSessionType().equals("st_stopwatch")
                  && !session1.getSessionType().equals("st_yearly");
		
		if (now < 0) {
			now = -now;
			isPositive = false;
		}
		int digitsCount = layout.getDigitsLength();

		// When there are no digits or the first digit is null, nothing is changed, sRendering
		// included.
		if (digitsCount > 0 && layout.getDigit(0) != null) {
			
			if (session1.isActive()) {
                int speed = layout.getThemeDef().getRotationSpeed();
					for (int i = 0; i < digitsCount; i++) {
						// set the animation towards the new time
						int t = layout.getDigit(i).updateTime(now, speed, isPositive);
						if (t == -1)
							hasExactTime = false;
					}
			} else {
				for (int i = 0; i < digitsCount; i++) {

					layout.getDigit(i).setTime(now);

				}
			}
			sRendering = true;
		}
        return hasExactTime;
    }
	
	/**
	 * The ticker is replaced at once. The layout request, the ticker start and the callback are
	 * queued with zero delay rather than run inline, so the callback runs after requestLayout is
	 * called but not after layout has finished.
	 */
	public void applyWithCallback(final RunnableTask callback) {
		restartTicker(session);

		UiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestLayout();
				ensureTicker();
				if (callback != null)
					callback.run();
			}
		}, 0);
	}

	/**
	 * Stops and drops any previous ticker first, so only one WheelScroller drives this view. The
	 * new one is posted on the view only if currentLayout already has digits; otherwise it waits
	 * for ensureTicker or a later post.
	 */
	private void restartTicker(SessionWrapper session2) {
		if (ticker != null)
			cancelTicker();

		ticker = new WheelScroller(this, session2);

		if (currentLayout.getDigitsLength() > 0)
			CompatHelper.postDelayed(this, ticker, 0);

	}

	private void cancelTicker() {
		if (ticker != null) {
			ticker.stop();
			ticker = null;
		}
	}

	/**
	 * height is the target margin passed in by RefreshTask. The theme is loaded for that size and
	 * the session's active state and type before loadFrame reads its frame settings. Storing
	 * height in themeState marks the theme as ready for onDraw and onLayout.
	 */
	private void applyTheme(int height) {
		ThemeWrapper theme = targetLayout.getTheme();
		 theme.loadForSize(height, session.isActive(), true, session.getSessionType());
		 loadFrame(theme, this);

		dirty = false;
		themeState = height;
	}

	/**
	 * RefreshTask.run sets both flags, and applyTheme clears dirty within the same run. busy is
	 * cleared when animateLayoutChange has started its animation, not when the animation ends.
	 */
	protected boolean dirty = false;
	protected boolean busy = false;
	String lastLabel = null;

    /**
     * At most one layout animation is kept. Each change cancels the old set and builds a new one.
     */
    AnimatorSet animatorSet = null;

	/* State and interpolated versions of these properties in use */
	Digit.DPlacement[] digitPlacements = null;
	WheelLayout.WPlacement layoutPlacement = null;
	/**
	 * Animates each digit's "placement" property and the source layout's "placement" property from
	 * snapshots of their current values to the target values. The animation lasts 200 ms with an
	 * accelerating curve. The old set is cancelled before its listeners are removed, so its cancel
	 * listener still runs releasePlacements.
	 */
	private void animateLayoutChange(final WheelLayout from,
			final WheelLayout to) {

		if (animatorSet == null) {
			animatorSet = new AnimatorSet();
		} else {
			animatorSet.cancel();
			animatorSet.removeAllListeners();
			animatorSet = new AnimatorSet();
		}

		final List<Animator> animators = new ArrayList<>();
		// the source layout must have at least as many digits as the target
		if (from.getDigitCount() < to.getDigitCount()) {
			from.appendDigits(to);
		} else if (from.getDigitCount() > to.getDigitCount()) {
			// no need to add digits to the target layout
		}

		final Digit[] current = from.getDigits();		

		// Placements left from an earlier animation go back to the pool before a new array is
		// made.
		if (digitPlacements != null) {
			releasePlacements();	
		}
		digitPlacements = new DPlacement[current.length];
		
		for (int i = 0; i < current.length; i++) {
			// copy acquired at this point as if it is a new object
			DPlacement tmpPlacement = DebugUtils.obtainDigitPlacement();
			// The start value is a snapshot, because the animator writes fresh placements into the
			// digit on every frame.
			tmpPlacement.apply(current[i].getPlacement(), false, null);
			if (i < to.getDigitCount()) {
				Digit dst = to.getDigit(i);
				animators.add(ObjectAnimator.ofObject(current[i], "placement",
						digitEvaluator, tmpPlacement, dst.getPlacement()));
			} else {
				// digits beyond the target are removed when the animation ends
				DPlacement dst = new DPlacement();
				animators.add(ObjectAnimator.ofObject(current[i], "placement",
						digitEvaluator, tmpPlacement, dst));
			}
			
			digitPlacements[i] = tmpPlacement;
		}
		// The layout's own start value, taken the same way, so it does not change while the layout
		// animates.
		layoutPlacement = from.copyPlacement();
		animators.add(ObjectAnimator.ofObject(from, "placement",layoutEvaluator, layoutPlacement, to.getPlacement2() ));
		
		animatorSet.playTogether(animators);

		animatorSet.setInterpolator(new AccelerateInterpolator());
		animatorSet.setDuration(200);
		animatorSet.start();

		animatorSet.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Trimming happens only on a normal end. A cancelled animation leaves from with
				// the extra digits, and the next animateLayoutChange works from that count.
				if (from.getDigitCount() > to.getDigitCount()) {
					from.truncateDigits(to.getDigitCount());
				}	
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				releasePlacements();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {		
			}
			
		});

		busy = false;

	}

	/**
	 * Hands every digit placement back to the pool and nulls the array. layoutPlacement is emptied
	 * with clear before it is returned.
	 */
	private void releasePlacements() {
		if (this.digitPlacements != null) {
			DPlacement[] placements = this.digitPlacements;
			for (DPlacement placement : placements) {
				DebugUtils.releaseDigitPlacement(placement);
			}
			this.digitPlacements = null;
		}
		if (layoutPlacement != null) {
			layoutPlacement.clear();
			DebugUtils.releaseWheelPlacement(layoutPlacement);
		}
	}

	/**
	 * Blends each field linearly as start*(1-f) + end*f: an mBaseX going from 100 to 300 at f =
	 * 0.25 gives 150. Each call takes a fresh placement from the pool, keeps the start's debug
	 * label and posts an invalidate of a 5000x5000 area, so every animation step is redrawn.
	 */
	private TypeEvaluator digitEvaluator = new TypeEvaluator() {


			@Override
			public Object evaluate(float fraction, Object startValue,
					Object endValue) {
				return interpolatePlacement(fraction, (DPlacement) startValue, (DPlacement) endValue);
			}

			
			public DPlacement interpolatePlacement(float fraction, DPlacement startValue,
					DPlacement endValue) {
				DPlacement dp = DebugUtils.obtainDigitPlacement();
				dp.setDbgLabel(startValue.getDbgLabel());
				dp.scaleFactorHor = startValue.scaleFactorHor * (1 - fraction) + endValue.scaleFactorHor * fraction;
				dp.scaleFactorVer = startValue.scaleFactorVer * (1 - fraction) + endValue.scaleFactorVer * fraction;
				// The strip offset goes through setStripY rather than a direct field write.
				dp.setStripY(startValue.mCurrStripY * (1 - fraction) + endValue.mCurrStripY * fraction);
				dp.mBaseX = startValue.mBaseX * (1 - fraction) + endValue.mBaseX * fraction;
				dp.mBaseY = startValue.mBaseY * (1 - fraction) + endValue.mBaseY * fraction;
				dp.mMaxHeight_scaled = startValue.mMaxHeight_scaled * (1 - fraction) + endValue.mMaxHeight_scaled * fraction;
				dp.mHBmp_scaled = startValue.mHBmp_scaled * (1 - fraction) + endValue.mHBmp_scaled * fraction;
				dp.mWBmp_scaled = startValue.mWBmp_scaled * (1 - fraction) + endValue.mWBmp_scaled * fraction;
				dp.colonW = startValue.colonW * (1 - fraction) + endValue.colonW * fraction;
				dp.colonH = startValue.colonH * (1 - fraction) + endValue.colonH * fraction;
				
				ViewCompat.postInvalidateOnAnimation(WheelView.this, 0, 0, 5000, 5000);
				return dp;
			}
		};
	/**
	 * Only the rect keys of endValue are blended. getOrCreateRect gives startValue a rect for any
	 * key it lacks. The compact flags are the OR of both ends until fraction reaches 1, so compact
	 * clipping stays on through the whole move if either end uses it; at fraction 1 they take the
	 * end's values.
	 */
	private TypeEvaluator<WheelLayout.WPlacement> layoutEvaluator = new TypeEvaluator<WPlacement>() {

		private void interpolateRect(WPlacement dst, String key, float fraction, WPlacement startValue,
				WPlacement endValue) {
			IdentityRectF r = DebugUtils.obtainRect(4);
			RectF r1 = startValue.getOrCreateRect(key);
			RectF r2 = endValue.getOrCreateRect(key);
			r.left = r1.left * (1 - fraction) + r2.left * fraction;
			r.right = r1.right * (1 - fraction) + r2.right * fraction;
			r.bottom = r1.bottom * (1 - fraction) + r2.bottom * fraction;
			r.top = r1.top * (1 - fraction) + r2.top * fraction;
			// Each key must be written only once into the fresh pooled placement.
			DebugUtils.assertWithMessage(!dst.rects.containsKey(key), "use this rect to set value and release r!");
			dst.rects.put(key, r);
		}

		@Override
		public WPlacement evaluate(float fraction, WPlacement startValue, WPlacement endValue) {
			
			WPlacement wp = DebugUtils.obtainWheelPlacement();
			Set<String> ks = endValue.rects.keySet();
			for (String key : ks)
				interpolateRect(wp, key, fraction, startValue, endValue);

			if (fraction == 1) {
				wp.dayCompact = endValue.dayCompact;
				wp.secondsCompact = endValue.secondsCompact;
			} else {
				wp.dayCompact = endValue.dayCompact || startValue.dayCompact;
				wp.secondsCompact = endValue.secondsCompact || startValue.secondsCompact;
			}
			wp.translateX =  startValue.translateX * (1 - fraction) + endValue.translateX * fraction;
			wp.translateY =  startValue.translateY * (1 - fraction) + endValue.translateY * fraction;
			wp.width =  startValue.width * (1 - fraction) + endValue.width * fraction;
			wp.height =  startValue.height * (1 - fraction) + endValue.height * fraction;
			wp.baseX =  startValue.baseX * (1 - fraction) + endValue.baseX * fraction;
			wp.baseY =  startValue.baseY * (1 - fraction) + endValue.baseY * fraction;
			ViewCompat.postInvalidateOnAnimation(WheelView.this, 0, 0, 5000, 5000);	

			return wp;
		}
	};
	/**
	 * The digit under the finger, from ACTION_DOWN until ACTION_UP or ACTION_CANCEL finishes the
	 * fling. isTouched reports whether it is set.
	 */
	private Digit touchedDigit = null;

	/**
	 * State for the fullscreen swipe path of onTouchEvent, in view coordinates.
	 */
	private boolean swipeTracking = false;
	private float downY = 0;
	private float downX = 0;

	/**
	 * bgPaint starts dark and can be changed with setOpBgColor. The tracker is obtained here and
	 * obtained again in onTouchEvent after each gesture recycles it.
	 */
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		bgPaint.setColor(0xFF333333);

		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();

	}

	/**
	 * Draws nothing until a theme is applied and currentLayout has a first digit. The steps run in
	 * this order: shift, clip to rect "4", digits, compact shadows, the background over rect "1"
	 * while a ticker exists, undo part of the shift, debug fps, plate labels and the frame last.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (dirty) {
		}
			if (themeState != 0
                    && currentLayout.getDigitsLength() != 0
                    && currentLayout.getDigit(0) != null)
			{

				// translate with padding to get the plate within the frame limits
				canvas.translate(currentLayout.getTranslateX() + currentLayout.getThemeWidth() + currentLayout.getUnitSpacing(),
                        currentLayout.getTranslateY() + currentLayout.getThemeHeight() + currentLayout.getUnitSpacing()); // top, right

				int cSave = canvas.save();
				canvas.restoreToCount(cSave);
				// Op.REPLACE discards any earlier clip. Rect "4" is read in the shifted
				// coordinates.
				canvas.clipRect(currentLayout.getOrCreateRect("4"), Op.REPLACE);
				drawDigits(canvas);

				if (currentLayout.isDayCompact() && digitClipPath != null)
					drawPathShadow(canvas, this.digitClipPath);

				if (currentLayout.isSecondsCompact() && this.hoursClipPath != null)
					drawPathShadow(canvas, this.hoursClipPath);

				if (ticker != null)
					Digit.drawBackground(canvas, currentLayout.getOrCreateRect("1"));

				// Undoes only the theme-size and spacing part of the first shift. The layout's
				// translateX and translateY stay in effect for the plate and frame rects.
				canvas.translate(-currentLayout.getThemeWidth()- currentLayout.getUnitSpacing(), -currentLayout.getThemeHeight()
                        - currentLayout.getUnitSpacing());

				if (DebugUtils.paused) {
					long currentFrameTime = System.currentTimeMillis();
					int fps = (int) (1000.0f / ((currentFrameTime - sLastFrameTime) * 1.0f));
					fpsText.setLength(0);

					fpsText.append(Digit.getBmpWidth()).append(' ').append(session.isActive() ? "A" : "N").
						append(" fps=").append(fps);
					currentLayout.getDigit(1).drawDebugInfo(canvas, fpsText.toString(), fps);
					sLastFrameTime = currentFrameTime;
				}


				RectF plateRect = currentLayout.getOrCreateRect("3");
				// The minute pie is shown only when the first digit lies past the view's right
				// edge. For an active time of 89,000 ms, t1 = 90,000, and 90,000 % 60,000 = 30,000
				// gives sCentered = 0.5, half a circle.
				long dayAbsoluteTime = session.getActiveTime();
				float sCentered = 0;
				// when the first digit is off screen, show the progress of the current minute
				if (currentLayout.getDigit(0).getLeft() > getWidth()) {
					long t1 = 1000 + dayAbsoluteTime;
					sCentered = (t1 % 60000) / 60000f;
				}

				// plateOffset is 1 when animatePlate has finished for an inactive session and 0
				// for an active one. Labels are drawn while it is above 0 or while the minute pie
				// is shown.
				if (plateOffset > 0 || sCentered > 0) {

					if (plateDrawable != null) {

						canvas.clipRect(plateRect, Op.REPLACE);
						// Slides the labels down by 15% of the plate height times (1 -
						// plateOffset): a 200 px plate at offset 0.5 moves 15 px. The step below
						// moves up by twice that for the rotated label, and the step after it
						// comes back down, so the net shift is zero.
						if (plateOffset < 1 && sCentered == 0)
							canvas.translate(0, (int) (plateRect.height() * 0.15f * (1 - plateOffset)));
						
						// The remaining text is reformatted only when it is still null or
						// forceTextRefresh is set.
						if (remainingText == null || forceTextRefresh)
							remainingText = com.evvivio.util.TimeFormatter.formatElapsedSince(dayAbsoluteTime);

						// Only the "m" label gets the minute-progress pie; the other keys pass 0
						// and draw no pie.
						drawLabel(canvas, plateRect, "d", ResStrings.getString(R.string.days_label), 0);
						drawLabel(canvas, plateRect, "h", ResStrings.getString(R.string.hours), 0);
						drawLabel(canvas, plateRect, "m", ResStrings.getString(R.string.minutes), sCentered);
						drawLabel(canvas, plateRect, "s", ResStrings.getString(R.string.seconds), 0);
						if (plateOffset < 1 && sCentered == 0)
							canvas.translate(0, -2 * (int) (plateRect.height() * 0.15f * (1 - plateOffset)));

						if (remainingText != null && !"".equals(remainingText)) {
							drawRotatedLabel(canvas, plateRect, "d", remainingText);
						}

						if (plateOffset < 1 && sCentered == 0)
							canvas.translate(0, (int) (plateRect.height() * 0.15f * (1 - plateOffset)));
					}

				}

				// The frame is drawn last, so it lies over the digits and labels, bounded by and
				// clipped to plate rect "3".
				if (currentLayout.getThemeDef().getHasFrame() && frameDrawable != null) {
					canvas.clipRect(plateRect, Op.REPLACE);
					frameDrawable.setBounds((int) plateRect.left, (int) plateRect.top, (int) plateRect.right, (int) plateRect.bottom);
					frameDrawable.draw(canvas);
				} 

			}

	}

	/**
	 * Walks the digits from last to first. Before each visible digit, it fills with bgPaint from
	 * prevX (0 at first, then the last drawn digit's right edge) to the digit's base X. Digits
	 * whose right edge is below 0 or whose left edge is past rect "4" are skipped and leave prevX
	 * unchanged.
	 */
	private void drawDigits(Canvas canvas) {		
		Digit[] digits = currentLayout.getDigits();
		float prevX = 0;
		if (digits == null) {
			canvas.drawColor(0xff00ffff);	
			com.melretia.DebugUtils.logCrashFormat("12.when?");
		} else {
			int pending = digits.length;
			boolean left01hours = false;
            boolean rightDDH = false;
            IdentityRectF rectDays = currentLayout.getRect("d");
            IdentityRectF rectHours = currentLayout.getRect("s");
            for (int i = digits.length - 1; i >= 0; --i) {

				com.melretia.DebugUtils.assertWithMessage(pending == digits.length, "digits array length changed mid draw: from %d to %d", pending, digits.length);
				com.melretia.DebugUtils.assertWithMessage(pending == digits.length, "digits array length changed mid draw: from ...");
				com.melretia.DebugUtils.assertWithMessage(i < digits.length, "would be AIOOB: #%d  ", i);
				Digit digit = digits[i];
			
				// skip digits outside of the visible area
				if (digit.getRight() < 0)
					continue;
				if (digit.getLeft() > currentLayout.getOrCreateRect("4").right)
					continue;

				canvas.drawRect(prevX, 0, digit.getBaseX(), getHeight(), bgPaint);

				int count = -1;
				// In seconds-compact mode, digits 0 and 1 are clipped to the "seconds_clip" path
				// built for rect "s" (variant 0). The path is kept in hoursClipPath for the shadow
				// that onDraw draws later.
				if ((i == 0 || i == 1) && currentLayout.isSecondsCompact()) {
                    canvas.drawRect(digit.getBaseX(), 0, digit.getRight(), getHeight(), bgPaint);
                    count = canvas.save();
                    hoursClipPath = secondsClip.getCachedPath(rectHours, 0);
					canvas.clipPath(hoursClipPath, Op.REPLACE);
                    canvas.clipRect(currentLayout.getOrCreateRect("4"), Op.INTERSECT);
					left01hours = true;
				}

				// In day-compact mode, digits from index 6 up are clipped to variant 1 of the same
				// icon over rect "d". The path is kept in digitClipPath.
				if (i >= 6 && currentLayout.isDayCompact()) {
					count = canvas.save();
					digitClipPath = secondsClip.getCachedPath(rectDays, 1);
					canvas.clipPath(digitClipPath, Op.REPLACE);
					canvas.clipRect(currentLayout.getOrCreateRect("4"), Op.INTERSECT);

					rightDDH = true;
				} 

				if (digit.drawStrip(canvas)) {
				}

				// count stays -1 when no clip was saved. Indices 0 and 1 never reach 6, so at most
				// one save happens per digit and one restore is enough.
				if (count > -1) {
					canvas.restoreToCount(count);
				}
				prevX = digit.getRight();

			}

			// After all strips are drawn, the background bitmap is painted inside each compact
			// clip path, over the digits within it.
			if (digitClipPath != null && (rightDDH || currentLayout.isDayCompact())) {
				canvas.save();
				canvas.clipPath(digitClipPath, Op.REPLACE);
				canvas.clipRect(currentLayout.getOrCreateRect("4"), Op.INTERSECT);
				Digit.drawBackgroundBitmap(canvas, rectDays);
				canvas.restore();
			}

			if (hoursClipPath != null && (left01hours || currentLayout.isSecondsCompact())) {
				canvas.save();
				canvas.clipPath(hoursClipPath, Op.REPLACE);
                canvas.clipRect(currentLayout.getOrCreateRect("4"), Op.INTERSECT);
                Digit.drawBackgroundBitmap(canvas, rectHours);
				canvas.restore();
			}
			
			// A colon is drawn between digits iii-1 and iii for each nonzero index. Index 0 is
			// skipped because it has no left neighbour. The last argument says whether the first
			// digit is past the view's right edge.
			int[] colonIndices = currentLayout.getColonIndices();
			if (colonIndices != null) {
				for (int iii : colonIndices)
					if (iii != 0) {
						com.melretia.DebugUtils.assertWithMessage(iii > 0, "%d", iii);
						com.melretia.DebugUtils.assertWithMessage(iii < digits.length,
								"i=%d, but digits.length=%d   ... hash=%s", iii, digits.length, currentLayout.hashCode());
						digits[iii].drawColon(canvas, digits[iii - 1], digits[0].getLeft() > getWidth());
					}
			}
		}
	}

	/**
	 * Reused for each debug frame so the fps text does not allocate a new builder per frame.
	 */
	private StringBuilder fpsText = new StringBuilder(24);
	/**
	 * Raw screen Y of the previous touch event. Each MOVE scrolls the touched digit by the
	 * difference.
	 */
	private float lastTouchY = -1;
	private VelocityTracker velocityTracker = null;
	private boolean forceTextRefresh = true;
    private String remainingText = null;

	/**
	 * Rect "2", as onLayout sets it: the full view width, down to the bottom of rect "3", shifted
	 * by translateY plus the view's top.
	 */
	public RectF getUsedArea() {
		com.melretia.DebugUtils.assertWithMessage(currentLayout.getRectRight("2") > 0, "used before set");
		return currentLayout.getOrCreateRect("2");
	}

	public void setOpBgColor(int color) {
		bgPaint.setColor(color);
	}

	private Path digitClipPath = null;
	private Path hoursClipPath = null;
	/**
	 * At 1 the labels sit unshifted. Lower values push them down by up to 15% of the plate height.
	 * At 0 onDraw skips the labels unless the minute pie is shown.
	 */
	private float plateOffset = 1;
	private Icon secondsClip = null;
	private RowFilter clickTarget = null;

	/**
	 * An st_interval session with a zero interval sets every digit to 0 directly. Any other
	 * session goes through applySession, and its return value is ignored. The session passed in
	 * must be the one given to setSession.
	 */
	public void showSession(SessionWrapper session1) {
		ensureTicker();
		sRendering = true;
		if ("st_interval".equals(session1.getSessionType()) && session1.getInterval() == 0) {
			// set the zero right away
			int visible = currentLayout.getDigitsLength();

			for (int i = 0; i < visible; i++)
				currentLayout.getDigit(i).setDigit(0);
		} else
			applySession(session1, currentLayout);
		com.melretia.DebugUtils.assertCondition(session1.equals(session));
	}

	/**
	 * Stops the ticker but keeps the instance, so ensureTicker can start it again. stopTicker
	 * below does the same; dismiss goes through cancelTicker and drops it.
	 */
	public void pauseTicker() {
		if (ticker != null) {
			ticker.stop();
		}
	}

	public void stopTicker() {
		if (ticker != null) {
			ticker.stop();
		}
	}

	public void dismiss() {
		cancelTicker();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// A hidden window drops the ticker and clears the click listener. When the window shows
		// again with a session set, a new ticker is made if there is none or if it is stopped.
		if (visibility != View.VISIBLE) {
			cancelTicker();
			setOnClickListener(null);
		} else if (session != null && (ticker == null || ticker.isStopped())) {
			restartTicker(session);
		}
	}

	/**
	 * Works in two modes. An inactive, editable session lets the user drag single digits; the
	 * method then needs a ticker and consumes every event it handles, though the ACTION_UP help
	 * case returns false. Otherwise, in fullscreen mode only, vertical swipes are turned into
	 * session messages.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			if (!session.isActive() && session.canEdit()) {
			if (ticker == null) {
				return false;
			}

			ticker.setPendingEdit(true);
			sRendering = true;
			ticker.setPendingChange(true);

			float x = event.getX();
			// x is view-local and is used for hit-testing. y is the raw screen position and is
			// used only for drag deltas.
			float y = event.getRawY();
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}


			switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
				ticker.setPosition(0);
				velocityTracker.clear();
				int count = currentLayout.getDigitsLength();
				// The same offset is passed to containsX for every digit. The first digit that
				// reports a hit becomes touchedDigit.
				float rightOffset = ( DebugUtils.maxIndex- currentLayout.getRectRight("4")) / 2;

                for (int i = 0; i < count; i++) {
					if (currentLayout.getDigit(i).containsX(x, rightOffset)) {
						touchedDigit = currentLayout.getDigit(i);
						break;
					}
				}

				if (touchedDigit != null) {
					// fling(0) stops the touched digit where it is before the drag starts.
					touchedDigit.fling(0);
					lastTouchY = y;
				}
				velocityTracker.addMovement(event);
				clickTarget = null;

                DebugUtils.assertWithMessage(this != null, "null view??");

                DebugUtils.assertCondition(ticker != null);
                CompatHelper.postDelayed(this, ticker, 0);
                break;
			case MotionEvent.ACTION_MOVE:
                // Counts the MOVE events since DOWN. A value of 0 at UP means the finger never
                // moved.
                ticker.setPosition(ticker.getPosition() + 1);
				velocityTracker.addMovement(event);

				if (touchedDigit != null) {
					if (lastTouchY != y) {
						touchedDigit.scrollBy(y - lastTouchY, session);
					}
					lastTouchY = y;
				}

				if (clickTarget != null) {
					clickTarget.matches(event.getAction(), (int)( event.getX()- currentLayout.getTranslateX()),
						(int) (event.getY() - currentLayout.getTranslateY()));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

                if (clickTarget != null && clickTarget.matches(event.getAction(), (int)( event.getX()- currentLayout.getTranslateX()),
                        (int) (event.getY() - currentLayout.getTranslateY()))) {
                    DebugUtils.logMessage("onClick!!! " + clickTarget);
                    SessionUtil.sendSessionMessage(17, clickTarget, 0);
                }

				if (touchedDigit == null)
					return true;
				if (ticker.getPosition() == 0 && DebugUtils.helpEnabled) {
					ticker.setPendingEdit(false);
					return false;
				}
				ticker.setPendingEdit(false);
				velocityTracker.addMovement(event);
				// Units are pixels per millisecond
				velocityTracker.computeCurrentVelocity(1);
				float ySpeed = velocityTracker.getYVelocity();
				
				if (ySpeed == 0) {
                    ySpeed = (float) 0.00001;
                } else if (ySpeed < -100)
                    ySpeed = -100;
                else if (ySpeed > 100)
                    ySpeed = 100;

				touchedDigit.fling(ySpeed);
				ticker.setPosition(0);
				touchedDigit = null;
				// Recycled after every drag. The next event obtains a new tracker at the null
				// check above.
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			default:
				break;
			}
			return true;
		}

			// DOWN records the start point and consumes the event. On MOVE, a finger that goes
			// more than 20 px up sends message 269 with "", and one that goes more than 20 px down
			// sends it with null; each ends tracking, so a gesture sends at most once. From a
			// start at y = 500, a move to 475 is below 480 and counts as up. Once horizontal
			// motion is larger, tracking stops for later events, but the current event is still
			// tested. MOVE and UP fall through and return false.
			if (DebugUtils.fullscreen) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						swipeTracking = true;
						return true;
					case MotionEvent.ACTION_MOVE:
						if (!swipeTracking)
							break;

						int maxMovement = 20;
						if (Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY))
							swipeTracking = false;

						if (event.getY() < downY - maxMovement) {
							SessionUtil.sendSessionMessage(269, "", 0);
							swipeTracking = false;

						} else if (event.getY() > downY + maxMovement) {
							SessionUtil.sendSessionMessage(269, null, 0);
							swipeTracking = false;

						}
						break;
					case MotionEvent.ACTION_UP:
						swipeTracking = false;
						downY = 0;
						downX = 0;
						break;
					default:
						break;
				}
			}


		return false;
	}

	public boolean isTouched() {
		return touchedDigit != null;
	}

	/**
	 * True only when every digit of currentLayout shows 0, and also when there are no digits.
	 */
	public boolean isIdle() {
        int ds = currentLayout.getDigitsLength();
		boolean idle = false;
		for (int i = 0; i < ds; i++) {
			int s = currentLayout.getDigit(i).getCurrentDigit();
			if (s != 0) {
				DebugUtils.assertWithMessage(session.getInterval() != 0, "%s", session);
				return idle;
			}
		}
		idle = true;
		return idle;
	}

	/**
	 * Setter for the "plateTranslate" property that animatePlate animates; each step invalidates
	 * the view.
	 */
	public void setPlateTranslate(float offset) {
		plateOffset = offset;
		invalidate();
	}

	/**
	 * Inactive sessions animate from 0 to 1, and active ones from 1 to 0. Nothing happens if the
	 * offset is already at the target. The run always starts from the fixed end, not from the
	 * current offset. End and cancel snap to the value that matches the session's state at that
	 * moment.
	 */
	public void animatePlate() {
		ObjectAnimator objectAnimator;
		if (session.isInactive()) {	
			if (plateOffset == 1)
				return;
			objectAnimator = ObjectAnimator.ofFloat(this, "plateTranslate",
					0, 1);
		} else {	
			if (plateOffset == 0)
				return;
			objectAnimator = ObjectAnimator.ofFloat(this, "plateTranslate",
					1, 0);
		}
		
		objectAnimator.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setPlateTranslate(session.isInactive() ? 1 : 0);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				setPlateTranslate(session.isInactive() ? 1 : 0);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
		});
		objectAnimator.setRepeatCount(0);
		objectAnimator.setDuration(500);
		objectAnimator.start();
	}

	/**
	 * Holds the view's lock, the same one setSession uses, while it marks dirty and busy, applies
	 * the theme at the target margin, sets digit sizes and updates the target digits. After
	 * releasing the lock, it loads the "seconds_clip" icon and calls applyWithCallback; a
	 * NullPointerException from that call is caught and ignored.
	 */
	private class RefreshTask implements Runnable {

		private RunnableTask callback;

		public void setCallback(RunnableTask r) {
			callback = r;
		}

		/**
		 * Runs on the caller's thread. post hands the same work to BackgroundHandler instead.
		 */
		public void runNow() {
			run();
		}

		public void post() {
			BackgroundHandler.post(this);
		}

		@Override
		public void run() {
			
			synchronized (WheelView.this) {
				long t2 = System.currentTimeMillis();

				dirty = true;
				busy = true;
				
				applyTheme(targetLayout.getMargin());
				
				Digit.initSizes();
				
				WheelLayout.updateDigitsFlag(targetLayout.getDigits(), session.isActive(), Digit.getBmpWidth());
				WheelLayout.updateDigits(targetLayout.getDigits(), Digit.getBmpHeight(), session);
			}
			
			secondsClip = SvgCache.getSvgByKey("seconds_clip");

            try {
            	applyWithCallback(callback);
			} catch (NullPointerException e) {
				// ignored
			}
            
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Uses a software layer only from API 11 up to, but not including, API 16.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching stops the ticker but keeps it, unlike a hidden window, which drops it.
		if (ticker != null) {
			ticker.stop();
		}
	}

@Override
protected void onLayout(boolean changed, int l, int t, int r, int b) {
	// Runs only after targetLayout has rect "4". The target is laid out for the new width and the
	// scaled display height, and rect "2" is rebuilt from rect "3".
	if (targetLayout.containsRect("4")) {
		WheelView.sRendering = true;

		com.melretia.DebugUtils.assertWithMessage(getWidth() > 0, "view is not ready");
		int h = targetLayout.applyLayout(session, r - l);

		int displayHeight = WheelLayout.scaleByOrientation(session, targetLayout.getMargin());
		com.melretia.DebugUtils.assertWithMessage(displayHeight > 0, "h=%s .. %s", displayHeight, targetLayout);
		targetLayout.relayout(displayHeight, h, l, t, r, b);

		com.melretia.DebugUtils.assertWithMessage(getWidth() == r - l, "%d != %d-%d", getWidth(), r, l);
		com.melretia.DebugUtils.assertWithMessage(this.getHeight() == b - t, "%d != %d-%d", getHeight(), b, t);
		com.melretia.DebugUtils.assertCondition(targetLayout.getRectRight("3") != 0);
		com.melretia.DebugUtils.assertCondition(targetLayout.getRectBottom("3") != 0);

		targetLayout.setRect("2", 0, 0, r - l, targetLayout.getRectBottom("3"));
		if (session.isInactive()) {
		}
		targetLayout.getOrCreateRect("2").offset(0, targetLayout.getTranslateY() + getTop());

		// Before any theme is applied, only the target is laid out, and currentLayout is left as
		// it was.
		if (themeState == 0) {
			WheelView.sRendering = false;
		} else {
			com.melretia.DebugUtils.assertCondition(targetLayout.getTheme() != null);
			com.melretia.DebugUtils.assertCondition(targetLayout.getMargin() != 0);
			com.melretia.DebugUtils.assertCondition(targetLayout.getRectRight("3") != 0);
			com.melretia.DebugUtils.assertCondition(targetLayout.getOrCreateRect("2").width() != 0);
			com.melretia.DebugUtils.assertCondition(targetLayout.getTranslateY() != 0);
			com.melretia.DebugUtils.assertCondition(targetLayout.getRectBottom("4") != 0);
			com.melretia.DebugUtils.assertCondition(targetLayout.getRectRight("4") != 0);
			com.melretia.DebugUtils.assertCondition(targetLayout.getDigitsLength() > 0);

			// Copies the target straight across when margin, seconds-compact mode, rect "4" bottom
			// and first digit size all match, or when currentLayout has no margin yet. On a first
			// layout, with the current margin at 0, there is no animation. Any other change
			// animates.
			if ((currentLayout.getMargin() == targetLayout.getMargin()
					&& currentLayout.isSecondsCompact() == targetLayout
							.isSecondsCompact()
					&& currentLayout.getRectBottom("4") == targetLayout.getRectBottom("4")
					&& currentLayout.getFirstDigitSize() == targetLayout
							.getFirstDigitSize())
					|| currentLayout.getMargin() <= 0) {
				currentLayout.copyFrom(targetLayout, false);
			} else {
				animateLayoutChange(currentLayout, targetLayout);
			}

			WheelView.sRendering = true;
			applySession(session, currentLayout);

			SessionUtil.sendSessionMessage(267, null, 5);

			ViewCompat.postInvalidateOnAnimation(WheelView.this, 0, 0, 5000, 5000);
		}
	}
}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	/**
	 * Lays the wheel out again, except while it shows a time the user is scrolling onto a session
	 * that takes edits and does not hold that time yet (message 273 hands it over): the layout
	 * would put the session's own time back on the wheel.
	 */
	public void resetLayout() {
		if (session.isActive() || !session.canEdit() || getTimeFromWheel() == session.getActiveTime()) {
			requestLayout();
		}
	}

	@Override
	public void onWindowSystemUiVisibilityChanged(int visible) {
		super.onWindowSystemUiVisibilityChanged(visible);
	}

	/**
	 * Skips keys with no placement and label rects lying wholly outside the plate horizontally.
	 * Behind the label, the plate texture fills a band from 85% of the plate height down to its
	 * bottom, adjusted by the frame padding and starting 20 px inside the label's left edge. The
	 * text is right-aligned in a box as wide as the label and 15% of the plate high. When degree
	 * is above 0, a pie 10% of the plate high is drawn at x = 60, starting from the top, with a
	 * 360*degree sweep: 0.5 gives 180 degrees.
	 */
	private void drawLabel(Canvas canvas, RectF plateRect, String key, String label, float degree) {
		if (currentLayout.hasPlacementKey(key)) {
			RectF labelRect = currentLayout.getRect(key);

			if (labelRect.right <= 0 || labelRect.left >= plateRect.right) {
				return;
			}

				plateDrawable.setBounds((int) labelRect.left + 20, (int) (plateRect.height() * 0.85F) - currentLayout.getTheme().getFramePaddingY() + 1,
(int) labelRect.right, (int) (plateRect.height() - currentLayout.getTheme().getFramePaddingY() + 1.0F));
				plateDrawable.draw(canvas);

			canvas.translate(labelRect.left, plateRect.height() * 0.85F);

			ClockDrawer.drawAlignedTextWithSize(canvas, 0.9f, 0.54f, label, 0.5f, Paint.Align.RIGHT, ClockDrawer.titlePaint,
				 (int) labelRect.width(), (int) (plateRect.height() * 0.15f));
			if (degree > 0) {
				// progress pie next to the label
				IdentityRectF r2 = DebugUtils.obtainRectFromBounds(60,
						0, 60 + plateRect.height() * 0.1f, plateRect.height() * 0.1f + 0);

				canvas.drawArc(r2, -90, 360 * degree, true, ClockDrawer.titlePaint);
				com.melretia.DebugUtils.releaseRectF3(r2);
			}
			canvas.translate(-labelRect.left, -plateRect.height() * 0.85F);

		}

	}

	/**
	 * The plate band is widened by 5 px per character, so a 12-character label adds 60 px. The
	 * texture is rotated 180 degrees about its own center. The rotation is undone before the text
	 * is drawn, so the left-aligned text stays upright in the top band below the frame padding.
	 */
	private void drawRotatedLabel(Canvas canvas, RectF plateRect, String key, String label) {
		if (currentLayout.hasPlacementKey(key)) {
			RectF labelRect = currentLayout.getRect(key);

			if (labelRect.right <= 0 || labelRect.left >= plateRect.right) {
				return;
			}

			int length = 5;
			plateDrawable.setBounds((int) labelRect.left + 20, currentLayout.getTheme().getFramePaddingY() + 1,
					(int) (labelRect.right + label.length() * length), (int)(plateRect.height() * 0.2f));
			canvas.rotate(180, plateDrawable.getBounds().centerX(), plateDrawable.getBounds().centerY());
			plateDrawable.draw(canvas);
			canvas.rotate(-180, plateDrawable.getBounds().centerX(), plateDrawable.getBounds().centerY());

			canvas.translate(labelRect.left, currentLayout.getTheme().getFramePaddingY());

			float c = 0.3f;
			ClockDrawer.drawAlignedTextWithSize(canvas, c, 0.84f, label, 0.6f, Paint.Align.LEFT, ClockDrawer.titlePaint,
				 (int) labelRect.width(), (int) (plateRect.height() * 0.15f));

			canvas.translate(-labelRect.left, -currentLayout.getTheme().getFramePaddingY());

		}

	}

	/**
	 * Takes the same lock as RefreshTask.run, so theme work never runs halfway through a session
	 * change.
	 */
	public void setSession(SessionWrapper session1) {
		synchronized (this) {
			this.session = session1;
			targetLayout.setSession(session1);
		}
		com.melretia.DebugUtils.assertWithMessage(targetLayout.getTheme() != null, "%s not loaded", session1.getThemeAlt());
	}

	/**
	 * Starts an existing ticker. Otherwise it creates one for the current session but neither
	 * starts nor posts it.
	 */
	public void ensureTicker() {
		if (ticker != null) {
			ticker.start();
		} else if (session != null) {
			ticker = new WheelScroller(this, session);
		}
	}

	/**
	 * Folds the digits from first to last, each taking the running value from the one before it.
	 * With no digits it returns 0.
	 */
	public long getTimeFromWheel() {
		long time = 0;
		int count = currentLayout.getDigitsLength();
		for (int i = 0; i < count; i++) {
			time = currentLayout.getDigit(i).toAbsoluteTime(time);
		}
		return time;
	}

	/**
	 * The target is laid out at the given parent width before any theme work. The first call,
	 * while themeState is 0, runs RefreshTask inline on the caller's thread. Later calls first
	 * update the digit flags using the laid-out height and then post the task to
	 * BackgroundHandler.
	 */
	public void refreshWithCallback(RunnableTask callback, int wheelParentWidth) {

		int iHeight =
				targetLayout.applyLayout(session, wheelParentWidth);

		if (DebugUtils.offset != 0)
			ViewCompat.setTranslationY(this, DebugUtils.offset);

		redrawTask.setCallback(callback);

		if (themeState == 0) {
				redrawTask.runNow();
			} else {
				com.melretia.DebugUtils.assertCondition(targetLayout.getDigitsLength() > 0);
				com.melretia.DebugUtils.assertCondition(targetLayout.getDigit(0) != null);
				WheelLayout.updateDigitsFlag(targetLayout.getDigits(), session.isActive(), iHeight);

				redrawTask.post();
			}
	}

	@Override
	public boolean isOpaque() {
		// Returning true tells the framework this view covers all of its pixels, so views behind
		// it are not drawn for its area.
		return true;
	}

	/**
	 * Returns every digit of currentLayout, including those that drawDigits skips as lying outside
	 * the drawn area.
	 */
	public Digit[] getVisibleDigits() {
		return currentLayout.getDigits();
	}

	public WheelLayout getCurrentLayout() {
		return currentLayout;
	}

}
