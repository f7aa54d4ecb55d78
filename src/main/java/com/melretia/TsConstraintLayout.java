/*
 * Extends ConstraintLayout with the three standard view constructors, so it can be inflated from
 * XML. It also has a setter that stores the WheelView placed inside it.
 */
package com.melretia;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.melretia.ui.WheelView;

/**
 * Root of the wheel page layout; it keeps a reference to the wheel it holds.
 */
public class TsConstraintLayout extends ConstraintLayout {

	private WheelView wheel = null;

	public TsConstraintLayout(Context context) {
		super(context);
	}

	public TsConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TsConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Stores the reference as given; passing null clears it.
	 */
	public void setWheel(WheelView wheel) {
		this.wheel = wheel;
	}
}
