/*
 * Lists recent sessions in a list view, followed by one spacer row. reload reads the top 40
 * session records on a background thread and turns each non-zero-duration record into a cached
 * session wrapper in pendingItems. It then swaps them into items on the UI thread, with both steps
 * guarded by the same lock. getView picks a row factory from each item's type code, with code 6
 * and the trailing position reserved for the spacer.
 */
package com.melretia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.UiHandler;
import com.melretia.CdActivity;
import com.melretia.DebugUtils;
import com.melretia.RunnableTask;
import com.melretia.SessionCache;
import com.melretia.SessionCallback;
import com.melretia.model.DateTimeSession;
import com.melretia.model.FromTimeSession;
import com.melretia.model.IntervalSession;
import com.melretia.model.Session;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession;
import com.melretia.model.StopwatchSession2;
import com.melretia.model.YearlySessionPb;
import com.melretia.presenter.R;

import java.util.ArrayList;

public class RecentSessionsAdapter extends ReloadableListAdapter {

	public static final String TAG = RecentSessionsAdapter.class.getSimpleName();

	protected SessionWrapper session;
	
	private ArrayList<SessionInfo> items = new ArrayList<SessionInfo>(), pendingItems = new ArrayList<SessionInfo>();
	
	/**
	 * Set while a load is in flight and cleared on the UI thread once its results are shown.
	 */
	boolean loading = false;

	
	@Override
	public void reload(final RunnableTask callback) {
		// A second load is skipped only when one is already running and there are items on screen;
		// an empty list lets loads overlap.
		if (loading && !items.isEmpty()) {
			return;
		}
		loading = true;

		BackgroundHandler.post(new Runnable() {
			public void run() {
                
				Session[] topSessions = SessionDatabase.getInstance().getSessionPbRange(
						0, 40);

				// Warms the session cache for each non-null record before the list is built.
				for (Session it : topSessions) {
					if (it != null) {
						SessionCache.loadPb(it.getLastModified(), (SessionCallback) null);
					}
				}

				if (callback != null) {
					session = null;
				}

				// The session with the earliest timestamp among those kept supplies the adapter's
				// session; e.g. records at timestamps 50 (duration 300) and 20 (duration 600)
				// select the session for 600.
				long minTime = 0, minStart = 999999999999999999L;
				synchronized (TAG) {
					int timerCounter = 0;
					pendingItems.clear();

					for (Session topSession : topSessions) {

						// The range is read up to its first null entry; later entries are ignored.
						if (topSession == null) {
							break;
						}
						// Records with zero duration are left out of the list.
						if (topSession.getDuration() != 0) {
							if (topSession.getTimestamp() < minStart) {
								minStart = topSession.getTimestamp();
								minTime = topSession.getDuration();
							}
							pendingItems.add(toSessionItem(topSession));
							++timerCounter;
						}
					}
					// If a callback was given and no record qualified, session stays null.
					if (minTime != 0) {
						session = SessionCache.getOrCreateSession(minTime);
					}
				}

				UiHandler.post(new Runnable() {
					@Override
					public void run() {
						int oldCount = items.size();
                        
						synchronized (TAG) {
							// The last load's items replace the list, an empty load's too; they stay
							// in pendingItems, so a second load posted meanwhile shows the same.
							items.clear();
							items.addAll(pendingItems);
						}

						// notifyDataSetChanged and the callback run after the swap, so the
						// callback sees the new items.
						notifyDataSetChanged();

						loading = false;
						if (callback != null) {
							callback.run();
						}
					}
				});
			}
		});
	}

    /**
     * Gets the shared cached wrapper keyed by the record's duration, taken as positive, and
     * applies the record's style to it.
     */
    private SessionInfo toSessionItem(Session topSession) {
        DebugUtils.assertWithMessage(topSession.getDuration() > 0, "%s", topSession);
        SessionWrapper settings = SessionCache.getOrCreateSession(
                topSession.getDuration() > 0 ? topSession.getDuration() : -topSession.getDuration());
        settings.setStyleOverride(topSession);

        return settings;
    }


	@Override
	public int getItemViewType(int position) {
		// The slot one past the last item is the spacer, reported as type 6; getViewTypeCount's 7
		// covers codes 0 to 6.
		return (position >= items.size() ? 6 : items.get(position).getCode());
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}
	
	public int viewTypeAt(int position) {
		return (position >= items.size() ? 6 : items.get(position).getCode());
	}

	@Override
	public int getCount() {
		return items.size() + 1;
	}

	@Override
	public Object getItem(int arg0) {
		DebugUtils.logCrashFormat("unimpl");
		return null;
	}

	@Override
	public long getItemId(int id) {
		long result;
		// Ids come from the start time, the spacer gets 0, and items without a start time count
		// down from Long.MAX_VALUE by their pb key, e.g. key 5 gives Long.MAX_VALUE - 5.
		if (id == items.size()) {
			result = 0;
		} else if (items.get(id).getStartTime() != -1L) {
			result = items.get(id).getStartTime();
		} else {
			DebugUtils.assertWithMessage(items.get(id).getPbKey() != 0, "I think it's never null");
			result = Long.MAX_VALUE - items.get(id).getPbKey();
		}
		return result;
	}

	@Override
	public View getView(int position, View view, ViewGroup list) {
		View replacement;
		if (position < items.size() && getItemViewType(position) != 6) {
			// While CdActivity.isDestroyed is set, a recycled row is returned without being
			// rebound.
			if (view != null && CdActivity.isDestroyed) {
				// reuse the existing row as it is
				return view;
			}
		} else {
			view = emptyRow(view, list.getContext());
			return view;
		}
		
		int refreshId = viewTypeAt(position);
		// Each type code has its own factory, which receives the recycled view and may return it
		// or a new one; an unknown code logs and keeps the recycled view.
		switch (refreshId) {
		case 0:
			DebugUtils.logCrashFormat("supposed to be disabled here");
			view = titleRow(items.get(position), list, view, list.getContext());
			break;

		case 1:
			replacement = IntervalSession.createSessionView(items.get(position), view, list.getContext());
			view = replacement;
			break;

		case 2:
			replacement = DateTimeSession.createDateTimeView(items.get(position), view, list.getContext());
			view = replacement;
			break;
		case 3:
			DebugUtils.assertWithMessage(items.get(position) instanceof StopwatchSession2, "%s", items.get(position));
			replacement = StopwatchSession.createStopwatchView(items.get(position), view, list.getContext());
			view = replacement;
			break;
		case 4:
			DebugUtils.assertWithMessage(items.get(position) instanceof SessionWrapper, "%s", items.get(position).getClass().getCanonicalName());
			replacement = YearlySessionPb.obtainDateTimeRowView(items.get(position), view, list.getContext());
			view = replacement;
			break;

		case 5:
			DebugUtils.assertWithMessage(items.get(position) instanceof com.melretia.model.TimedSession, "%s", items.get(position));
			replacement = FromTimeSession.getDateTimeRowView(items.get(position), view, list.getContext());
			view = replacement;
			break;

		default:
			DebugUtils.logCrashFormat("missing type, %s", refreshId);
			break;
		}
		return view;
	}

	private View emptyRow(View view, Context context) {
		// A fresh spacer is a plain View 80 scaled pixels tall; a non-null recycled view is
		// returned as it is.
		if (view == null || !(view instanceof View)) {
			view = new View(context);
			final int defVisibleHeight = (int)(80 * DebugUtils.scale);
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (layoutParams == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, defVisibleHeight));
			} else {
				layoutParams.height = defVisibleHeight;
				view.setLayoutParams(layoutParams);
			}
		}
		return view;
	}
	
	private View titleRow(SessionInfo item, ViewGroup list, View view,
			Context context) {
        RowSessionTitle rowTitle;
		// A recycled title row is updated with showSession; a new one is inflated without
		// attaching it to the list and set up with bindSession.
		if (view != null && (view instanceof RowSessionTitle)) {
		    rowTitle = (RowSessionTitle) view;
		    rowTitle.showSession(item);
		} else {
            rowTitle = (RowSessionTitle) ((LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			        .inflate(R.layout.row_session_type_title, list, false);
		    rowTitle.bindSession(item);
		}
		return rowTitle;
	}
	
	@Override
	public String toString() {
		return TAG;
	}
}
