/*
 * Draws a tutorial overlay: a dimmed screen with a clear spot around a target, a hint caption at
 * the top right and an optional bouncing hand icon. scheduleAnimations posts delayed session
 * messages whose step codes match the cases of showStep. showStep moves the spot, sets the caption
 * and asks the RootFrame host to move a toolbar button. showHint and hideHint toggle the visible
 * flag that onDraw checks before painting the spot and gradient, and layout records the size the
 * step positions are computed from.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvivio.svg.SvgImageView;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

public class HintOverlay extends RelativeLayout {

	TextView hintText = null;
	SvgImageView handIcon = null;
	private boolean visible = false;
	/**
	 * Centre and radius of the highlighted spot, in pixels, replaced by each positioning step of
	 * showStep.
	 */
	private float circleX = 200, circleY = 100, circleRadius = 50;
	/**
	 * These statics are shared by all instances and are overwritten by each constructor call from
	 * the button width.
	 */
	static private float baseRadius = 60 * DebugUtils.scale;
	static private float baseOffset = -baseRadius / 2;
	Paint gradientPaint = new Paint();

	private int homeButtonWidth;
	private int buttonWidth;

	Point screenSize = new Point();

	Animation fadeInAnim, fadeOutAnim, moveAnim;

	public HintOverlay(Context context) {
		super(context);

		// A ViewGroup skips onDraw by default; this enables the overlay's own drawing.
		setWillNotDraw(false);

		fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in_500);
		fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out_500);
		moveAnim = AnimationUtils.loadAnimation(context, R.anim.move_up_down);

		gradientPaint.setColor(Color.BLACK);
		gradientPaint.setStyle(Paint.Style.FILL);
		gradientPaint.setAntiAlias(true);

		// The gradient is centred at the origin with a 100 px radius: clear up to 30 px, then dark
		// from 41 px outward, and CLAMP keeps the outer colour beyond 100 px.
		int colors[] = { 0x00000000, 0x00000000, 0xEE000000, 0xBB000000 };
		float positions[] = { 0.0f, 0.3f, 0.410f, 1f };
		gradientPaint.setShader(new RadialGradient(0f, 0f, 100f, colors,
				positions, Shader.TileMode.CLAMP));

		buttonWidth = getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_width);
		homeButtonWidth = getResources().getDimensionPixelSize(R.dimen.actionbar_compat_button_home_width);

		// Example: a 48 px button width gives a 96 px spot radius and an offset of -24, putting
		// the spot centre 24 px outside the top-right corner on both axes.
		baseRadius = buttonWidth * 2;
		baseOffset = -buttonWidth / 2;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Keeps the overlay's own width and height for the step positions in showStep.
		this.screenSize.set(r - l, b - t);
	}

	public void showHand(int x, int y) {
		handIcon = new SvgImageView(getContext(), "hand", 0xFFBBFFBB, 0, false);
        ViewCompat.setImportantForAccessibility(handIcon, 0);
		// 80 dp converted to pixels and rounded to the nearest whole pixel; the margins put the
		// icon's top-left at (x, y).
		int size = (int) (SessionUtil.dpToPx(80) + 0.5f);
		RelativeLayout.LayoutParams params = new LayoutParams(size, size);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
		params.setMargins(x, y, 0, 0);
		handIcon.setLayoutParams(params);
		addView(handIcon);
		if (!isInEditMode()) {
			handIcon.startAnimation(moveAnim);
		}
	}

	public void showHint(String s) {
		// The caption view is built once and reused across hints.
		if (hintText == null) {
			hintText = new TextView(getContext());
			RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			params.setMargins(0, 30, 0, 0);
			hintText.setTextColor(Color.WHITE);
			hintText.setShadowLayer(3f, 1, 1, Color.BLACK);
			hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			hintText.setGravity(Gravity.CENTER);
			hintText.setPadding(20, 10, 20, 10);
			hintText.setBackgroundResource(R.drawable.list_focused_holo);
			hintText.setLayoutParams(params);
		}
		// Removing before adding lets a reused caption be re-added without already having a
		// parent, and places it last, above the other children.
		removeView(hintText);
		addView(hintText);
		hintText.setText(s);
		hintText.setVisibility(VISIBLE);
		visible = true;
		if (!isInEditMode()) {
			hintText.startAnimation(fadeInAnim);
		}
		// Redraws so onDraw paints the spot now that visible is set.
		invalidate();
	}

	public void hideHint() {
		if (hintText != null) {
			removeView(hintText);
			hintText.startAnimation(fadeOutAnim);
		}
		// onDraw stops painting the dimmed spot once this is false.
		visible = false;
	}

	public void hideHand() {
		if (handIcon != null) {
			removeView(handIcon);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (visible) {
			// Saving and restoring keeps the translation from affecting later drawing.
			int l = canvas.save();
			canvas.translate(circleX, circleY);
			canvas.drawCircle(0, 0, circleRadius, ClockDrawer.haloPaint);
			// drawPaint fills the whole canvas with the gradient, so everything outside the clear
			// centre is darkened.
			canvas.drawPaint(gradientPaint);

			ClockDrawer.drawDirectionArrow(canvas, 0.5f, -0.5f, 0.2f, null,
					ClockDrawer.captionPaint, screenSize);
			canvas.restoreToCount(l);
		}
	}

	public void removeAllViews2() {
		removeAllViews();
	}

	public void reset() {
		removeAllViews2();
	}

	public void onFinish() {
	}

	// queues the delayed hint steps that showStep() later displays
	public static void scheduleAnimations(SessionWrapper session, int cmdAndroidHints) {
		// Messages use type 274 with the step code as the first argument and the delay in
		// milliseconds; only the first message of each sequence passes true.
		switch (cmdAndroidHints) {
		case 20:
			// With no interval the sequence is welcome at 2 s, hide at 6 s, touch-and-scroll at 7
			// s, hand at 8 s, hand removed at 11 s and hide at 11.5 s.
			if (session.hasNoInterval()) {
				SessionUtil.sendSessionMessageDelayed(274, 1, 0, null, -3L, null, 2000, true);
				SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 6000, false);
				SessionUtil.sendSessionMessageDelayed(274, 2, 0, null, -3L, null, 7000, false);
				SessionUtil.sendSessionMessageDelayed(274, 3, 0, null, -3L, null, 8000, false);
				SessionUtil.sendSessionMessageDelayed(274, 103, 0, null, -3L, null, 11000, false);
				SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 11500, false);
				break;
			}
			// An active session gets step 5 (tap to stop); any other falls through to step 4 (tap
			// to start).
			if (session.isActive()) {
				SessionUtil.sendSessionMessageDelayed(274, 5, 0, null, -3L, null, 3000L, true);
				SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 6000L, false);
				break;
			}
			SessionUtil.sendSessionMessageDelayed(274, 4, 0, null, -3L, null, 2000L, true);
			SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 5000L, false);
			break;
		case 22:
			SessionUtil.sendSessionMessageDelayed(274, 5, 0, null, -3L, null, 2000L, true);
			SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 5000L, false);
			break;
		case 23:
			SessionUtil.sendSessionMessageDelayed(274, 6, 0, null, -3L, null, 4000L, true);
			SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 7000L, false);
			break;
		case 24:
			SessionUtil.sendSessionMessageDelayed(274, 4, 0, null, -3L, null, 2000L, true);
			SessionUtil.sendSessionMessageDelayed(274, 101, 0, null, -3L, null, 4000L, false);
			break;
		default:
			break;
		}
	}

	public void showStep(SessionWrapper session, int cmd, RootFrame host) {
		switch (cmd) {
		case 1:
			circleX = -500;
			circleX = -500;
			showHint(ResStrings.getString(R.string.inst_welcome));
			break;
		case 2:
			// These checks expect the recorded layout width to be set and equal to the current
			// width before centring the spot.
			DebugUtils.assertWithMessage(this.getWidth() > 0, "%d %d", this.getWidth(), this.screenSize.x);
			DebugUtils.assertWithMessage(this.screenSize.x > 0, "%d %d", this.getWidth(), this.screenSize.x);
			DebugUtils.assertWithMessage(this.screenSize.x == this.getWidth(), "%d <> %d", this.getWidth(), this.screenSize.x);
			circleX = this.screenSize.x / 2;
			circleY = this.screenSize.y / 2f;
			circleRadius = 120;
			showHint(ResStrings.getString(R.string.inst_touch_and_scroll));
			break;
		case 3:
			showHand(this.getWidth() / 2, this.getHeight() / 2);
			break;
		case 4:
			// Steps 4 to 8 put the spot near the top-right using the shared radius and offset, and
			// move a numbered button on the host.
			circleX = screenSize.x - baseOffset;
			circleY = baseOffset;
			circleRadius = baseRadius;
			showHint(ResStrings.getString(R.string.inst_tap_to_start));
			host.moveButtonToOtherBar(15);
			break;
		case 5:
			circleX = screenSize.x - baseOffset;
			circleY = baseOffset;
			circleRadius = baseRadius;
			showHint(ResStrings.getString(R.string.inst_tap_to_stop));
			host.moveButtonToOtherBar(12);
			break;
		case 6:
			// One button width further left than steps 4, 5 and 7.
			circleX = screenSize.x - buttonWidth - baseOffset;
			circleY = baseOffset;
			circleRadius = baseRadius;
			showHint(ResStrings.getString(R.string.inst_tap_to_reset));
			host.moveButtonToOtherBar(10);
			break;
		case 7:
			circleX = screenSize.x - baseOffset;
			circleY = baseOffset;
			circleRadius = baseRadius;
			showHint(ResStrings.getString(R.string.inst_tap_to_start_to));
			host.moveButtonToOtherBar(16);
			break;
		case 8:
			circleX = screenSize.x * 3 + baseOffset;

			circleY = baseOffset;
			circleRadius = baseRadius;
			showHint(ResStrings.getString(R.string.inst_more_help));
			host.moveButtonToOtherBar(18);
			break;
		case 101:
			hideHint();
			break;
		case 103:
			hideHand();
			break;
		default:
			showHint("got " + cmd);
			break;
		}
	}

}
