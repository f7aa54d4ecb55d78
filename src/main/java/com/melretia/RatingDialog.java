/*
 * Drives a rate-the-app prompt from a persisted rating_status. recordLaunch writes 1, remind-me
 * and cancel write 2, a successful store launch writes 3, no-thanks writes 4 and a failed launch
 * writes 5. recordLaunch counts uses and raises the status to 1 once enough use has passed.
 * showRatingDialog asks only at status 1 or 2, and each button or a cancel writes the next status.
 */
package com.melretia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.AppPreferences.IntPref;
import com.evvivio.util.AppPreferences.LongPref;
import com.evvivio.util.CrashlyticsWrapper;
import com.melretia.model.AnalyticsLogger;
import com.melretia.presenter.R;

public class RatingDialog {
	protected static final String TAG = null;
	/**
	 * Ask count last read from preferences by showRatingDialog.
	 */
	static int askCount;

	public static void recordLaunch() {
		++TimingConfig.countedUses;
		// Each use is persisted at once, under the alerts_count key.
		AppPreferences.getInstance().putLong(LongPref.alerts_count, TimingConfig.countedUses);
		// With no stored first-launch time the default is now, so the six-day test fails while
		// that preference is missing.
		Long firstLaunch = AppPreferences.getLong(LongPref.date_firstlaunch, System.currentTimeMillis());

		// show menu after 8 launches
		if (AppPreferences.getInt(IntPref.rating_status, 0) <= 2 && TimingConfig.countedUses >= 8 && System.currentTimeMillis() >= firstLaunch + DateUtils.DAY_IN_MILLIS * 6) {
			// Reached only from status 0, 1 or 2 after at least 8 uses and 6 days; statuses 3 to 5
			// are never changed here.
			AppPreferences.getInstance().putInt(IntPref.rating_status, 1);
			DebugUtils.ratingStatus = 1;
		}
	}

	public static void openMarket(final Activity activity, final boolean isBannerSelected) {
		try {
			// Any Throwable, such as no activity to handle the market URI, leaves status 5 instead
			// of 3.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melretia.presenter")));

			AppPreferences.getInstance().putInt(IntPref.rating_status, 3);

			AnalyticsLogger.logRateEvent(isBannerSelected ? "rate_banner_shown" : "rate_shown");
		} catch (Throwable e) {
			Log.e(RatingDialog.TAG, "Market is not available on this device", e);
			AppPreferences.getInstance().putInt(IntPref.rating_status, 5);
			CrashlyticsWrapper.logException(e, "failed opening Google Play");
		}
		// Outside the try, so the orientation is released whether or not the store opened.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Shows the prompt only for status 1 or 2, while asked fewer than five times; each showing adds
	 * one to the ask count.
	 */
	public static void showRatingDialog(final Activity activity) {
		final int status = AppPreferences.getInt(IntPref.rating_status, 0);
		askCount = AppPreferences.getInt(IntPref.rating_ask_count, 0);

		if ((status == 1 || status == 2) && askCount < 5) {
			// Counted before showing, so a prompt dismissed in any way still uses up one of the
			// five asks.
			AppPreferences.getInstance().putInt(IntPref.rating_ask_count, askCount + 1);
			CompatHelper.updateOrientationLock(activity);

			AnalyticsLogger.logRateEvent("rate_shown");

			final Dialog dialog = new Dialog(activity);
			dialog.setTitle(R.string.rate);

			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv = new TextView(activity);
			tv.setText(R.string.please_rate);
			// Width is in pixels.
			tv.setWidth(380);
			tv.setPadding(4, 0, 4, 10);
			ll.addView(tv);

			Button b1 = new Button(activity);
			b1.setBackgroundColor(ContextCompat.getColor(activity, R.color.ts_material_green_100));
			b1.setTextColor(Color.BLACK);
			b1.setText(R.string.rate);
			b1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					DebugUtils.logMessage("onClick(" + v.getTag() + ") rate");
					openMarket(activity, false);
					// The rate button dismisses after openMarket; a failing dismiss is logged
					// rather than thrown.
					try {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					catch (Exception e) {
						CrashlyticsWrapper.logException(e, null);
					}
				}
			});
			ll.addView(b1);

			Button b2 = new Button(activity);
			b2.setBackgroundColor(ContextCompat.getColor(activity, R.color.ts_material_yellow_100));
			b2.setTextColor(Color.BLACK);
			b2.setText(R.string.remind_me);
			b2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					DebugUtils.logMessage("onClick(" + v.getTag() + ") remind me");
					// Remind-me and cancel also add one use, but only in memory; recordLaunch
					// persists the count on its next call.
					++TimingConfig.countedUses;
					AppPreferences.getInstance().putInt(IntPref.rating_status, 2);
					dialog.dismiss();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					AnalyticsLogger.logRateEvent("rate_later");
				}
			});
			ll.addView(b2);

			Button b3 = new Button(activity);
			b3.setText(R.string.no_thanks);
			b3.setBackgroundColor(ContextCompat.getColor(activity, R.color.ts_material_red_100));
			b3.setTextColor(Color.BLACK);
			b3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					DebugUtils.logMessage("onClick(" + v.getTag() + ") no thanks");
					AppPreferences.getInstance().putInt(IntPref.rating_status, 4);
					dialog.dismiss();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					AnalyticsLogger.logRateEvent("rate_not");
				}
			});
			ll.addView(b3);

			dialog.setContentView(ll);
			dialog.show();
			// A back press or outside-touch cancel is recorded like remind-me, as status 2.
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					DebugUtils.logMessage("menu canceled. treating as remind me");
					AppPreferences.getInstance().putInt(IntPref.rating_status, 2); // remind me
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					++TimingConfig.countedUses;
					AnalyticsLogger.logRateEvent("rate_abort");
				}
			});

			AnalyticsLogger.logRateEvent("rate_shown");
		}
	}
}
