/*
 * Posts and refreshes two notifications: a countdown for the current session (tag
 * com.melretia.NOTIFICATION, id TimingConfig.secondaryId) and a scheduled-event alert (tag
 * com.melretia.SCHED_NOTIFICATION, id TimingConfig.tertiaryId). A missing session or event cancels
 * the matching notification. As a Runnable, run() redraws the countdown, then reposts itself
 * through BackgroundHandler at the time nextUpdateTime picked, which is kept in the static
 * lastUpdate. The static scheduled flag is set by setSession and cleared by both show methods.
 */
package com.melretia;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static android.text.format.DateUtils.SECOND_IN_MILLIS;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.ResStrings;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.NoSession;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

public class AlarmNotifier implements Runnable {
	private static final String TAG = AlarmNotifier.class.getSimpleName();
	/**
	 * Five slots that RecurrenceUtils.splitMillis fills from the time left; static, so every
	 * instance shares them.
	 */
	static int[] intervalBuckets = new int[5];

	/**
	 * Set by postSelf and cleared at the start of both show methods; run() checks it before
	 * reposting.
	 */
	private static boolean scheduled;

	private SessionWrapper session;
	/**
	 * Time of the next countdown redraw from the latest showSessionNotification; 0 when
	 * nextUpdateTime picks none, which stops run() from reposting.
	 */
	private static long lastUpdate = 0;

	private static void addMuteAction(final Context context, final NotificationCompat.Builder notification) {
		Intent silenceIntent = new Intent(context, TSBgService.class);
		silenceIntent.setAction("MUTE");
		// Request code 10 with FLAG_ONE_SHOT means this mute PendingIntent can be sent only once.
		final PendingIntent pendingIntent = PendingIntent.getService(context, 10, silenceIntent, PendingIntent.FLAG_ONE_SHOT);
		notification.addAction(R.drawable.mute_compat, ResStrings.getString(R.string.menu_mute_alarm), pendingIntent);
	}


	private static void addOpenAction(final Context context, final NotificationCompat.Builder notification, final SessionWrapper sessionSet) {
		Intent intent = new Intent(context, LaunchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The tap carries a serialized UxCall (user action 16, event type 1), keyed by the
		// session's start time and stamped with the current time.
		byte[] data = PBL.UxCall.newBuilder().setUserAction(16).setSessionId(sessionSet.getStartTime())
		        .setEventType(1).setTimestamp(System.currentTimeMillis()).build().toByteArray();
		intent.putExtra("uxc", data);
		// A PendingIntent that matches an existing one keeps that one's old extras, so the match
		// is fetched and cancelled first; the next getActivity call then builds a fresh one that
		// holds this uxc payload.
		PendingIntent p = PendingIntent.getActivity(context, 0, intent, 0);
		p.cancel();

		notification.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
	}


	/**
	 * Returns the wall time of the next redraw, or 0 for a non-interval session that is not yet
	 * due.
	 */
	private static long nextUpdateTime(final SessionWrapper session, final long due) {
		long result = 0;

		long msTillDue = due - System.currentTimeMillis();
		// Past due, the redraw lands on the next whole minute counted from due. Example: 90 s late
		// gives 90000 % 60000 = 30000, so the result is now + 30 s.
		if (msTillDue < 0) {
			long now = System.currentTimeMillis();
			long msPastDue = now - due;
			int logFloored = Math.max((int) Math.log10(-msTillDue), 10000);
			result = now + MINUTE_IN_MILLIS - msPastDue % MINUTE_IN_MILLIS;
		} else if ("st_interval".equals(session.getSessionType())) {
			RecurrenceUtils.splitMillis(intervalBuckets, msTillDue);
			// due - msTillDue is the current time, so each branch waits until the time left
			// reaches a whole step. Example: 1 day 2 h 30 min left with a one-hour step gives now
			// + 30 min.
			if (msTillDue >= DAY_IN_MILLIS - 60000) {
				result = due - msTillDue + msTillDue % HOUR_IN_MILLIS;
			} else if (msTillDue >= HOUR_IN_MILLIS - 1000) {
				result = due - msTillDue + msTillDue % MINUTE_IN_MILLIS;
			} else { // every 10 seconds or less
				// Short countdowns step by a hundredth of getTotalInterval2(), at least 500 ms.
				// With an interval of 60000 and 30250 ms left, the step is 600 and the wait is 250
				// ms.
				result = due - msTillDue + msTillDue % Math.max(session.getTotalInterval2() / 100, SECOND_IN_MILLIS / 2);
			}
		}

		return result;
	}

	public static void cancelNotification(final Context ctx, final String tag, final int id) {
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(tag, id);
	}

	public static void showSessionNotification(final Context context, final SessionWrapper session2) {
		final long now = System.currentTimeMillis();

		if (scheduled) {
			scheduled = false;
		}

		if (session2 == null || session2 instanceof NoSession) {
			cancelNotification(context, "com.melretia.NOTIFICATION", TimingConfig.secondaryId);

		} else {
			long targetTime = session2.getDueTime();
			lastUpdate = nextUpdateTime(session2, targetTime);
			final String cdText = session2.buildRepetitionText(true, true, false, false);

			final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Auto-cancel is off, so the countdown stays in place when tapped.
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CdApplication.appContext)
				.setSmallIcon(R.drawable.ty_logo_compat)
				.setAutoCancel(false);

			notificationBuilder.setWhen(targetTime);
			notificationBuilder.setColor(session2.getColor());
			notificationBuilder.setShowWhen(true);
			addOpenAction(context, notificationBuilder, session2);

			if (session2.getSessionType().equals("st_interval")) {
				int percentCompleteInteger = session2.getProgressPercent();
				// Html.fromHtml renders any markup in the repetition text; the progress bar is
				// determinate, from 0 to 100.
				notificationBuilder.setContentText(Html.fromHtml(percentCompleteInteger + "% " + DebugUtils.bulletChar + " " + cdText));
				notificationBuilder.setProgress(100, percentCompleteInteger, false);
			} else {
				notificationBuilder.setContentText(cdText);
			}
			String eventLabel = session2.getLabel();

			// Only the past-due branch of nextUpdateTime returns a time after due, so this test
			// marks arrival with lights and the arrived prefix.
			if (lastUpdate > targetTime) {
				notificationBuilder.setLights(session2.getColor(), 1000, 500);
				notificationBuilder.setContentTitle(ResStrings.getString(R.string.arrived) + ' ' + eventLabel);
			}
			else if (eventLabel == null || eventLabel.isEmpty()) {
				notificationBuilder.setContentTitle(ResStrings.getString(R.string.ts_app_name));
			} else  {
				notificationBuilder.setContentTitle(eventLabel);
			}
			Notification notification = notificationBuilder.build();
			nMgr.notify("com.melretia.NOTIFICATION", TimingConfig.secondaryId, notification);
		}
	}

	public static void showScheduledNotification(final Context context, final SessionEvent sessionEvent) {
		final long now = System.currentTimeMillis();

		if (scheduled) {
			scheduled = false;
		}

		if (sessionEvent == null) {
			cancelNotification(context, "com.melretia.SCHED_NOTIFICATION", TimingConfig.tertiaryId);
		} else {
			final SessionWrapper session2 = sessionEvent.getSession();
			long targetTime = sessionEvent.getDueTime();
			final String cdText = session2.buildRepetitionText(true, true, false, false);

			final NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CdApplication.appContext)
				.setSmallIcon(R.drawable.ty_logo_compat)
				.setAutoCancel(true);


			final AlertOperation oW = sessionEvent.getOperation();
			// An operation with a ringtone gets a mute action. Its event colour, when set,
			// overrides the session colour and also drives the lights. An operation without
			// visuals sets no colour.
			if (oW != null) {
				final PB.OperationPbOrBuilder op = oW.getProto();
				if (op.hasRingtone()) {
					addMuteAction(context, notificationBuilder);
				}
				if (op.hasEventVisuals()) {
					PB.EventVisuals visuals = op.getEventVisuals();
					if (visuals.hasEventColor()) {
						notificationBuilder.setColor(visuals.getEventColor());
						notificationBuilder.setLights(visuals.getEventColor(), 1000, 500);
					} else {
						notificationBuilder.setColor(session2.getColor());
					}
				}
			} else {
				notificationBuilder.setColor(session2.getColor());
			}
			notificationBuilder.setWhen(targetTime);
			notificationBuilder.setShowWhen(true);
			addOpenAction(context, notificationBuilder, session2);

			if (session2.getSessionType().equals("st_interval")) {
				int percentCompleteInteger = session2.getProgressPercent();
				notificationBuilder.setContentText(Html.fromHtml(ResStrings.getString(R.string.early_warning) + DebugUtils.bulletChar + " " + cdText));
				notificationBuilder.setProgress(100, percentCompleteInteger, false);
			} else {
				notificationBuilder.setContentText(cdText);
			}
			String eventLabel = session2.getLabel();

			Notification notification = notificationBuilder.build();
			nMgr.notify("com.melretia.SCHED_NOTIFICATION", TimingConfig.tertiaryId, notification);
		}
	}


	@Override
	public void run() {
		final long now = System.currentTimeMillis();

		showSessionNotification(CdApplication.appContext, session);

		// Reposts only while screenOn and not rescheduled, with at least one second between runs.
		if (DebugUtils.screenOn && ! scheduled) {
			if (lastUpdate > (now - 5000)) {
				DebugUtils.assertWithMessage(lastUpdate + 50000 >= now, "invalid update: %d+50K < %d  that's%dms ago. %s"
					, lastUpdate, now, now - lastUpdate, this);
				// Waits until lastUpdate but never less than one second, so a time already reached
				// cannot cause a tight loop.
				BackgroundHandler.postCheckedWithDelay(this, Math.max(lastUpdate - now, 1000), true);
			}
		}
	}


	public void setSession(final SessionWrapper session2) {
		this.session = session2;

		postSelf();
	}

	/**
	 * Marks a change as pending and asks BackgroundHandler to drop any queued run of this
	 * instance.
	 */
	private void postSelf() {
		scheduled = true;
		BackgroundHandler.cancel(this);
	}

}
