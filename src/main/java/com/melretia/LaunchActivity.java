/*
 * Acts as a pass-through activity: a first start and a later onNewIntent both go through handOn.
 * handOn starts CdActivity with the caller's extras and then closes this activity.
 */
package com.melretia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point for the launcher, notifications, the alert and the widget popup. It hands its
 * intent, with any "uxc" extra, on to the main screen and finishes.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handOn(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handOn(intent);
	}

	/**
	 * All caller flags except clear-top and single-top, such as new-task, are masked off. A null
	 * intent still starts the main screen, only without extras or flags.
	 */
	private void handOn(Intent intent) {
		final Intent main = new Intent(this, CdActivity.class);
		if (intent != null) {
			if (intent.getExtras() != null) {
				main.putExtras(intent.getExtras());
			}
			// The caller's flags (single top, clear top) apply to the main screen.
			main.addFlags(intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		startActivity(main);
		// Finishing right after the start keeps this activity off the back stack.
		finish();
	}
}
