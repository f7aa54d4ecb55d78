/*
 * Holds the cached sessions for a list and draws each one with the row builder of its session
 * kind. reload() gathers the active and then the inactive sessions from SessionCache on the
 * background handler. It then swaps them into items on the UI handler and notifies the list before
 * running the caller's task. getItemViewType() returns each session's code, so ListView recycles a
 * row only within one kind.
 */
package com.melretia.ui;

import android.view.View;
import android.view.ViewGroup;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.UiHandler;
import com.melretia.CdActivity;
import com.melretia.DebugUtils;
import com.melretia.RunnableTask;
import com.melretia.SessionCache;
import com.melretia.model.DateTimeSession;
import com.melretia.model.IntervalSession;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession;
import com.melretia.model.YearlySessionPb;

import java.util.ArrayList;

/**
 * Lists the cached sessions, the running ones first, each in the live row of its session kind.
 */
public class SessionListAdapter extends ReloadableListAdapter {

	public static final String TAG = SessionListAdapter.class.getSimpleName();

	/**
	 * Replaced only on the UI handler, so list callbacks never see a half-filled list.
	 */
	private final ArrayList<SessionInfo> items = new ArrayList<SessionInfo>();

	@Override
	public void reload(final RunnableTask callback) {
		BackgroundHandler.post(new Runnable() {
			public void run() {
				// Each reload hands its own list to the UI thread, so two reloads in a row cannot
				// empty each other's result.
				final ArrayList<SessionInfo> pendingItems = new ArrayList<SessionInfo>();
				addAll(pendingItems, SessionCache.getActiveSessions());
				addAll(pendingItems, SessionCache.getInactiveSessions());

				UiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The callback runs after notifyDataSetChanged(), so it sees the new rows.
						items.clear();
						items.addAll(pendingItems);
						notifyDataSetChanged();
						if (callback != null) {
							callback.run();
						}
					}
				});
			}
		});
	}

	private void addAll(ArrayList<SessionInfo> pendingItems, android.support.v4.util.LongSparseArray<SessionWrapper> sessions) {
		for (int i = 0; i < sessions.size(); i++) {
			// Slots in the cached collections can be null and are skipped.
			if (sessions.valueAt(i) != null) {
				pendingItems.add(sessions.valueAt(i));
			}
		}
	}

	/**
	 * Each code must lie between 0 and 5 to fit getViewTypeCount(). Codes 4 and 5 share one row
	 * builder but keep separate recycling buckets.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getCode();
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The session's start time serves as the row id.
	 */
	@Override
	public long getItemId(int position) {
		return items.get(position).getStartTime();
	}

	@Override
	public View getView(int position, View view, ViewGroup list) {
		// While the activity is destroyed, a recycled row is returned without being bound again.
		if (view != null && CdActivity.isDestroyed) {
			return view;
		}
		final SessionInfo item = items.get(position);
		switch (item.getCode()) {
		case 1:
			view = IntervalSession.createSessionListView(item, view, list.getContext());
			break;
		case 2:
			view = DateTimeSession.createItemView(item, view, list.getContext());
			break;
		case 3:
			view = StopwatchSession.createItemView(item, view, list.getContext());
			break;
		case 4:
		case 5:
			view = YearlySessionPb.obtainCountdownRowView(item, view, list.getContext());
			break;
		// An unknown code is logged and shown as an empty View, reusing the recycled one when
		// there is one.
		default:
			DebugUtils.logCrashFormat("missing type, %s", item.getCode());
			if (view == null) {
				view = new View(list.getContext());
			}
			break;
		}
		return view;
	}

	@Override
	public String toString() {
		return TAG;
	}
}
