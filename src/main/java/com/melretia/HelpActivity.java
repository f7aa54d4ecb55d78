/*
 * Builds the help screen in code without a layout resource. It joins the instruction strings into
 * one text with a blank line between entries and puts that text inside a scroll view.
 */
package com.melretia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvivio.util.ResStrings;
import com.melretia.presenter.R;

/**
 * Shows the usage instructions, the same ones the hint overlay gives step by step.
 */
public class HelpActivity extends Activity {

	/**
	 * The array order is the order shown on screen. Each entry is a string resource id that
	 * ResStrings resolves.
	 */
	private static final int[] instructions = {
			R.string.inst_welcome,
			R.string.inst_touch_and_scroll,
			R.string.inst_tap_to_start,
			R.string.inst_tap_to_stop,
			R.string.inst_tap_to_reset,
			R.string.inst_tap_to_start_to
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.help);

		final StringBuilder sb = DebugUtils.obtainBuilder();
		for (int res : instructions) {
			// The separator goes before every entry except the first, so the text has no leading
			// blank lines.
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(ResStrings.getString(res));
		}
		final TextView text = new TextView(this);
		// This converts 16 dp to pixels. For example, a density of 2.0 gives 32 px of padding on
		// each side.
		final int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(sb.toString());
		// The builder is returned only after toString has copied its contents, so any later reuse
		// of the builder cannot change the text shown.
		DebugUtils.releaseBuilder(sb);

		final ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
