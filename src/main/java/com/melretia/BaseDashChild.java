/*
 * Abstract base for a child panel hosted by a RootFrame. attachActivity takes the root frame from
 * a CdActivity and registers this object with it, and detach unregisters it and drops the
 * reference. The refresh and invalidate helpers do nothing while the panel is detached.
 * layoutChild records the laid-out size and rectangle. setSession stores the session wrapper and
 * its model, and broadcasts only when the wrapper changes. A static factory picks the button class
 * for a PB.ActionButton.
 */
package com.melretia;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.evvivio.svg.SessionView;
import com.evvivio.svg.SvgButton;
import com.evvivio.svg.SvgFab;
import com.evvivio.util.SessionUtil;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.ui.RootFrame;

public abstract class BaseDashChild implements RootFrame.ChildDash {
	protected View view;
	protected RootFrame dashMain;
	protected Point offset = new Point();
	Rect bounds = new Rect();
	protected SessionWrapper session;
	protected SessionModel sessionModel;

	protected static final String TAG = BaseDashChild.class.getSimpleName();

	public BaseDashChild() {

	}

	/**
	 * A fab size above 0 gives an SvgFab: forced mode 1 for size 1, mode 2 for any larger size.
	 * Otherwise label code 9 gives a SessionView and any other code a plain SvgButton. The
	 * landscape size is read whenever DebugUtils.hasMoreItems() is true.
	 */
	public static SvgButton createActionButton(SessionWrapper sw, PB.ActionButton uiButton) {

		int fabSizePort = DebugUtils.hasMoreItems() ? uiButton.getFabSizeLand() : uiButton.getFabSizePort();
		final SvgButton actionButton;
		if (fabSizePort > 0) {
			SvgFab fab = new SvgFab(uiButton, sw, -1);
			actionButton = fab;

			if (fabSizePort == 1) {
				fab.setForcedMode(1);
			} else {
				fab.setForcedMode(2);
			}
			actionButton.setSession(sw);
		} else {
			if (uiButton.getLabelCode() == 9) {
				actionButton = new SessionView(uiButton, sw);
			} else {
				actionButton = new SvgButton(uiButton, sw, -1);
			}
		}
		return actionButton;
	}

	public void attach(Activity activity, Bundle savedInstanceState) {
		attachActivity(activity);
		// A saved state means the host is being recreated, so a new layout pass is requested after
		// re-attaching.
		if (savedInstanceState != null) {
			refreshLayout();
		}
	}

	@Override
	public void layoutChild(boolean changed, int left, int top, int right, int bottom) {
		// offset holds the size, not the position: left 10 and right 110 give x = 100.
		offset.x = right - left;
		offset.y = bottom - top;
		bounds.set(left, top, right, bottom);
	}

	public final void setView(View view) {
		this.view = view;
	}

	public final void attachActivity(Activity activity) {
		// Requires the activity to be a CdActivity, or the cast throws ClassCastException.
		this.dashMain = ((CdActivity) activity).getRootFrame();
		dashMain.setChildDash(this);
		DebugUtils.assertWithMessage(dashMain != null, "null dashMain");
	}

	public void detach() {
		if (dashMain != null) {
			dashMain.removeChildDash(this);
			dashMain = null;
		}
	}

	public void refreshLayout() {
		if (dashMain != null) {
			dashMain.requestLayout();
			dashMain.invalidate();
		}
	}

	public void invalidateView() {
		if (dashMain != null) {
			dashMain.invalidate();
		}
	}

	public void setSession(SessionWrapper sw) {
		// A null wrapper is logged and triggers a refresh, but the current session is kept. An
		// equal wrapper changes nothing, so message 261 goes out only on a real change.
		if (sw == null) {
			DebugUtils.logCrashFormat("null sw. mSw=(%s)", session);
			SessionUtil.notifyRefresh();
		} else if (session == null || !session.equals(sw)) {
			this.session = sw;
			this.sessionModel = sw.getPb();
			SessionUtil.sendSessionMessage(261, null, 0L);
		}
	}

	public void refreshDashMain() {
		// Needs an attached frame, because dashMain is used here without the null check the other
		// helpers make.
		dashMain.toggleOverflow();
	}

}
