/*
 * Shows a list of sessions beside an analog clock, swapping between a history adapter and a
 * recent-sessions adapter, and keeps a delayed message 267 cycling so visible rows refresh when
 * their alarms come due. Actions arrive through handleMessage2, where 267 runs scheduleNextAlarm.
 * That method reads alarm offsets from the visible Listable rows into alarmTimes, keyed by sid,
 * picks the earliest, and posts 267 again after that wait. refreshTask is handed to each adapter
 * reload; scrolling, resume and refreshPage also clear alarmTimes or post 267. A nested helper
 * supplies a History tab button and is attached and detached with the activity and view.
 */
package com.melretia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evvivio.svg.SvgButton;
import com.evvivio.svg.SvgUnderlineButton;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.ActionButtonFactory;
import com.melretia.ui.Listable;
import com.melretia.ui.WidgetAnalogClock;
import com.melretia.ui.ReloadableListAdapter;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class SessionListFragment extends Fragment implements PageHost {
	protected static final String TAG = SessionListFragment.class.getSimpleName();
	/**
	 * Cap for backoffMillis; 60 * 1000 is one minute.
	 */
	private static long MAX_BACKOFF_MILLIS = 60 * 1000;
	ReloadableListAdapter adapter = null;
	ViewGroup rootView = null;
	ListView listView = null;
	Snackbar snackbar = null;
	private WidgetAnalogClock clock;
	/**
	 * Holds the absolute due time in epoch millis for each sid. Entries still in the future are
	 * kept as they are, so clearing the map makes every visible row be read again.
	 */
	android.support.v4.util.LongSparseArray<Long> alarmTimes = new android.support.v4.util.LongSparseArray<>();
	/**
	 * Wait used when the earliest alarm is already overdue. It doubles on each overdue pass in a
	 * row and returns to 50 after an on-time one.
	 */
	private long backoffMillis = 50;
	private HistoryTabHelper historyHelper = new HistoryTabHelper();
	/**
	 * Handed to every adapter reload. It points the clock at the latest active session, or shows
	 * no alarm when there is none. When getMidDueIfFuture is zero or negative, the clock is left
	 * as it was.
	 */
	private RunnableTask refreshTask = new RunnableTask(){
		@Override
		public void run() {
			if (clock != null) {
				SessionWrapper soonestSession = SessionCache.latestActiveSession();
				if (soonestSession == null) {
					clock.update(false, false);
				} else {
					long alarmTime = soonestSession.getMidDueIfFuture();
					if (alarmTime > 0) {
						DateTime dt = new DateTime(alarmTime);
						clock.setAlarmTime(dt);
						clock.update(true, false);
					}
				}
			}
			adapter.notifyDataSetChanged();
			alarmTimes.clear(); // refresh all alarms
			// Posts message 267 after 1000 ms; case 267 of handleMessage2 answers it with
			// scheduleNextAlarm, which rebuilds the alarms from the rows just bound.
			SessionUtil.sendSessionMessage(267, null, 1000);
		}
	};
	
	/**
	 * Reuses the current adapter when it is already a RecentSessionsAdapter, else swaps in a new
	 * one; the list is re-bound either way.
	 */
	private void showSessions() {
		if (adapter != null && adapter instanceof com.melretia.ui.RecentSessionsAdapter) {
			DebugUtils.assertWithMessage(adapter instanceof com.melretia.ui.RecentSessionsAdapter, "%s", adapter);
		} else {
			adapter = new com.melretia.ui.RecentSessionsAdapter();
		}
		adapter.reload(refreshTask);
		listView.setAdapter(adapter);
	}
	/**
	 * Mirrors showSessions but uses SessionListAdapter; refreshPage reaches it through
	 * showHistoryTask on the UI handler.
	 */
	public void showHistory() {
		if (adapter != null && adapter instanceof com.melretia.ui.SessionListAdapter) {
			DebugUtils.assertWithMessage(adapter instanceof com.melretia.ui.SessionListAdapter, "%s", adapter);
		} else {
			adapter = new com.melretia.ui.SessionListAdapter();
		}
		adapter.reload(refreshTask);
		listView.setAdapter(adapter);
	}
	Runnable showHistoryTask = new Runnable(){
		@Override
		public void run() {
			showHistory();
		}};
	/**
	 * Runs two passes over the on-screen children. The first caches due times, the second picks
	 * the soonest, and then one 267 message is posted for that sid.
	 */
	private void scheduleNextAlarm() {
		if (clock != null) {
			clock.init();
		}
		if (listView.getLastVisiblePosition() < 0) {
			// visible positions unknown, retry later
			alarmTimes.clear();
			SessionUtil.sendSessionMessage(267, null, 1000);
		} else {
			long now = System.currentTimeMillis();
			for (int x = listView.getFirstVisiblePosition(); x<= listView.getLastVisiblePosition(); ++x) {
				// getChildAt indexes only the attached children, so adapter position x is shifted
				// by the first visible position; with first visible 12, x = 14 gives child 2.
				int posHack = x - listView.getFirstVisiblePosition();
				View v = listView.getChildAt(posHack);
				if (v instanceof Listable) {
					Listable l = (Listable)v;
					long sid = l.getListableSid();
					DebugUtils.assertWithMessage(l != null, "%d / %d  loop is from %d to %d", 
							x, listView.getChildCount(), listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
					if (l.getListableSid() == -1) {
						@SuppressWarnings({ "unused", "UnusedAssignment" })
						long foo = l.getListableRowId();
					} else {
						// A cached time still in the future is kept, so a row's alarm is not
						// pushed later by adding its offset to a newer now.
						if (alarmTimes.get(sid) != null && alarmTimes.get(sid) > now) {
							continue;
						}
						// The row value is treated as a delay in ms: 30000 read at time N is
						// stored as N + 30000. Zero or negative stores nothing, which leaves that
						// sid out of the choice below.
						long nextAlarm = l.getListableRowId();
						if (nextAlarm > 0) {
							alarmTimes.put(sid, nextAlarm + now);
						}
					}
				}
			}
			// find the next alarm and install it
			long nextSingle = 999999999999999999L;
			long nextSid = -1;
			// Only sids of rows still on screen compete, so a cached entry for a row scrolled away
			// is ignored.
			for (int x = listView.getFirstVisiblePosition(); x<= listView.getLastVisiblePosition(); ++x) {
				int posHack = x - listView.getFirstVisiblePosition();
				View v = listView.getChildAt(posHack);
				if (v instanceof Listable) {
					Listable l = (Listable)v;
					long sid = l.getListableSid();
					if (l.getListableSid() == -1) {
						continue;
					}
					if (alarmTimes.get(sid) != null && nextSingle > alarmTimes.get(sid)) {
						nextSingle = alarmTimes.get(sid);
						nextSid = sid;
					}
				}
			}
			// When no visible row has a stored time, nothing is posted and the cycle waits for a
			// scroll, resume, reload or refresh to post 267 again.
			if (nextSingle > 0 && nextSid >=0) {
				long waitMillis = nextSingle - System.currentTimeMillis();
				if (waitMillis < 0) {
					SessionWrapper oops = SessionCache.getSessionOrNull(nextSid);
					// oops comes from getSessionOrNull, so it is checked for null once the alarm is
					// more than 5 s late.
					if (waitMillis < -5000 && oops != null && oops.isRepeatingState() && !Debug.isDebuggerConnected()) {
						DebugUtils.logCrashFormat("%d Missed alarm? %s", nextSingle, oops);
					}
					// Overdue alarms retry with a growing delay: 50, 100, 200 and so on. The
					// twelfth overdue pass in a row doubles 51200 to 102400, which is clamped to
					// 60000.
					waitMillis = backoffMillis;
					backoffMillis *= 2;
					if (backoffMillis >= MAX_BACKOFF_MILLIS) {
						DebugUtils.logCrashFormat("ever here? %d", backoffMillis);
						backoffMillis = MAX_BACKOFF_MILLIS;
					}
				} else {
					backoffMillis = 50; // reset correctly scheduled events
				}
				// Wait is at least 100 ms, so the first overdue retry computes 50 but waits 100.
				waitMillis = Math.max(waitMillis, 100);
				SessionUtil.sendSessionMessage(267, nextSid, waitMillis);
			}
		}
	}
	@Override public String toString() {
		return TAG;
	}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
	}
	@Override public void onAttach(Context context) {
		super.onAttach(context);
	}
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The history adapter is the starting list; onCreateView binds it.
		if (adapter == null) {
			adapter = new com.melretia.ui.SessionListAdapter();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.layout_fragment_session_list, container, false);
		historyHelper.setView(rootView);
		listView = (ListView)rootView.findViewById(R.id.list_timers);
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.ACTION_UP == event.getAction()) { // we get both up and down
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							if (listView.getSelectedItem() == null) {
								return false;
							} else {
								// The selected item is taken as a SessionInfo whose start time
								// keys the cache. With no cached session the code falls through to
								// false, leaving the key unconsumed.
								SessionWrapper session = SessionCache.getSessionOrNull(((SessionInfo)listView.getSelectedItem()).getStartTime());
								if (session != null) {
									SessionUtil.sendSessionMessageDelayed(265, 992, 0, null, -3, session, 0, true);
									return true;
								}
							}
							break;
					}
				}
				return false;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change may change which rows are visible, so cached times are
				// dropped and rescheduled at once.
				alarmTimes.clear();
				scheduleNextAlarm();
			}
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		alarmTimes.clear();
		listView.setAdapter(adapter);
		// The clock may be absent from the layout; each use of it checks for null.
		clock = (WidgetAnalogClock)rootView.findViewById(R.id.sessions_clock);
		if (clock != null) {
			clock.update(false, false);
		}
		return rootView;
	}
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helper is bound to the activity here and released in onDestroyView.
		historyHelper.attach(getActivity(), savedInstanceState);
	}
	@Override public void onStart() {
		super.onStart();
	}
	@Override public void onResume() {
		super.onResume();
		SessionUtil.sendSessionMessage(267, null, 500); 
	}
	@Override public void onPause() {
		super.onPause();
	}
	@Override public void onStop() {
		super.onStop();
	}
	@Override public void onDestroyView() {
		super.onDestroyView();
		historyHelper.detach();
	}
	@Override public void onDestroy() {
		super.onDestroy();
	}
	@Override public void onDetach() {
		super.onDetach();
	}

	@Override public int getPageId() { return R.layout.layout_fragment_session_list; }
	@Override public Fragment getFragment() {
		return this;
	}
	/**
	 * A root dashboard child that always reports ready and has no bottom bar. fillButtons builds
	 * the History button once from dashMain's tab group and reuses it on later calls.
	 */
	static class HistoryTabHelper extends BaseDashChild {
		SvgUnderlineButton historyButton = null;
		@Override public void refreshLayout() {
			DebugUtils.assertWithMessage(dashMain != null, "NPE, didn't call setDashPair");
		}
		@Override public boolean isRoot() {
			return true;
		}
		@Override public boolean isReady() {
			return true;
		}
		@Override public void fillButtons(ArrayList<SvgButton> btns) {
			if (historyButton == null) {
				PB.ActionButton action = ActionButtonFactory.getButton("History");
				historyButton = new SvgUnderlineButton(action, dashMain.getTabGroup(), false);
			}
			btns.add(historyButton);
		}
		@Override public boolean hasBottomBar() {
			return false;
		}
	}
	@Override
	public void handleMessage2(int action, Message msg) {
		// Codes listed here are accepted and ignored; any code not handled below is logged through
		// the default case.
		switch (action) {
		case 14:
		case 240:
		case 242:
		case 245:
		case 247:
		case 253:
		case 255:
		case 258:
		case 259:
		case 260:
		case 261:
		case 263:
		case 264:
		case 271:
			break;
		case 21:
			showSessions();
			break;
		case 25:
			historyHelper.refreshDashMain();
			break;
		case 241:
			DebugUtils.logCrashFormat("not supposed to reach here");
			break;
		case 248:
			if (msg.obj != null) {
				// msg.obj is taken as a Long sid, and only rows whose getListablePbKey equals it
				// are refreshed.
				long sid = (Long)msg.obj;
				if (listView != null) {
					alarmTimes.clear();
					// Last minus first visible gives the child count minus one, so positions 5..9
					// visit children 0..4.
					int listSize = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
					for (int x=0; x<=listSize; x++) {
						if (listView.getChildAt(x) instanceof Listable) {
							Listable l = (Listable)listView.getChildAt(x);
							DebugUtils.assertCondition(l != null);
							if (l != null && l.getListablePbKey() == sid) {
								l.refresh();
							}
						}
					}
				}
			}
			break;
		case 250:
			// Cases 250 and 272 both reload the current adapter with refreshTask.
			if (adapter != null) {
				adapter.reload(refreshTask);
			}
			break;
		case 266:
			refreshPage();
			break;
		case 267:
			scheduleNextAlarm();
			break;
		case 272:
			if (adapter != null) {
				adapter.reload(refreshTask);
			}
			break;
		default:
			DebugUtils.logCrashFormat("(d) not handeling message, %s", action);
			break;
		}
	}
	@Override public void refreshPage() {
		// Clears cached times and reloads whichever adapter is bound. It then posts
		// showHistoryTask, so the history adapter ends up shown even when recent sessions were.
		alarmTimes.clear();
		if (adapter != null) {
			adapter.reload(refreshTask);
		}
		DebugUtils.assertCondition(rootView != null);
		UiHandler.post(showHistoryTask);
	}
}
