/*
 * Gathers the generated styleable index arrays in one place, so custom views read their attributes
 * through these fields. Each field holds the same array reference as its R.styleable entry, not a
 * copy.
 */
package com.melretia;

import com.melretia.presenter.R;

/**
 * The styleable attribute arrays that the custom views read by index. The indexes each view reads
 * follow the order of the attributes in its styleable.
 */
public final class Attrs {

	/**
	 * The private constructor keeps this holder of nested constant classes from being instantiated
	 * from outside.
	 */
	private Attrs() {
	}

	public static final class ProgressBarStyleable {
		/** 0 string, 1 text size, 2 color, 3 drawable */
		public static final int[] CdProgressBar = R.styleable.CdProgressBar;
		/** 0 splash text, 1 text size, 2 text color */
		public static final int[] TsWaitScreen = R.styleable.TsWaitScreen;
	}

	public static final class Styleable {
		/** 0 icon key, 1 size, 2 inset or color, 5 high resolution flag */
		public static final int[] SvgImageView = R.styleable.SvgImageView;
	}
}
