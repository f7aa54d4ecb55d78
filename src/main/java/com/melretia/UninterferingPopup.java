/*
 * A RelativeLayout that logs each touch action it sees but never intercepts, so every touch still
 * reaches its child views.
 */
package com.melretia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class UninterferingPopup extends RelativeLayout {
	
	public UninterferingPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		DebugUtils.logMessage("onInterceptTouchEvent "+ev.getAction());
		return false;
	}
}
