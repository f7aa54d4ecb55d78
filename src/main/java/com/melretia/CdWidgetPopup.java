/*
 * Runs a popup for one app widget that shows the widget's current session above a list of recent
 * sessions, with buttons to configure the widget, open the app, go fullscreen, stop the session or
 * close. Messages arrive two ways: PopupHandler, registered with SessionUtil in onCreate and
 * unregistered in onDestroy, reaches the popup through a weak reference, and handleMessage2 takes
 * page messages by code. Code 267 drives a self-rescheduling loop: scheduleNextUpdate records in
 * alarmTimes when each visible row next changes and queues another 267 for the earliest one.
 * Reloads go through refreshTask, which redraws the list and restarts that loop; the popup closes
 * itself whenever it is paused.
 */
package com.melretia;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.evvivio.util.WakeLocks;
import com.melretia.appwidget.TSAppwidgetConfig;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.MockSession;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionWrapper;
import com.melretia.model.WidgetState;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.Listable;
import com.melretia.ui.SessionListAdapter;
import com.melretia.ui.ReloadableListAdapter;
import com.melretia.ui.RecentSessionsAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CdWidgetPopup extends FragmentActivity implements PageHost {

    protected static final String TAG = CdWidgetPopup.class.getSimpleName();

    /**
     * Holds the popup only through a weak reference, so queued messages do not keep a finished
     * activity in memory; the assertion expects it to still be reachable when a message is
     * handled.
     */
    public static class PopupHandler extends Handler {

        WeakReference<CdWidgetPopup> popupRef = null;

        PopupHandler(CdWidgetPopup popup) {
            popupRef = new WeakReference<CdWidgetPopup>(popup);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugUtils.assertWithMessage(popupRef != null && popupRef.get() != null, "%s", popupRef);
            CdWidgetPopup popup = popupRef.get();

            switch (msg.what) {
                // Code 267 first refreshes the widget's session when one is shown, then falls
                // through to redraw the list exactly as code 248 does.
                case 267:
                    if (popup.currentSession != null) {
                        popup.refreshCurrentSession();
                    }
                    // fall through
                case 248:
                    popup.adapter.notifyDataSetChanged();
                    break;
                case 251: {
                    // The message object is a SessionInfo; a session still in the cache opens the
                    // label editor, while any other case is only logged.
                    SessionInfo sessionInfo = (SessionInfo) msg.obj;
                    if (sessionInfo != null) {
                        SessionWrapper session = SessionCache.getSessionOrNull(sessionInfo.getStartTime());
                        if (session != null) {
                            SessionUtil.showEditLabelDialog(popup, session, 995);
                        } else {
                            DebugUtils.logCrashFormat("todo: open editor for pb %s", SessionCache.getCachedPb(sessionInfo.getPbKey()));
                        }
                    }
                    break;
                }
                case 272: {
                    // Code 272 closes the popup.
                    popup.finish();
                    break;
                }
                default:
                    break;
            }
        }
    }


    PopupHandler handler;
    ReloadableListAdapter adapter = null;
    ListView listView = null;
    /**
     * Maps a row's listable sid to the wall-clock time in ms when that row next needs redrawing;
     * cleared whenever the visible rows or data may have changed, so all times are recomputed.
     */
    LongSparseArray<Long> alarmTimes = new LongSparseArray<Long>();
    int appWidgetId = -1;
    FrameLayout widgetFrame = null;

    private static long maxAlarmDelayMs = 60000;
    /**
     * Wait used when the earliest alarm is already past; it doubles on each such pass up to
     * maxAlarmDelayMs and returns to 50 once an alarm lies in the future. Successive overdue
     * passes wait 50, 100, 200, … 25600, 51200, then 60000 ms every time.
     */
    private long backoffMs = 50;

    /**
     * The session shown in the widget frame, set on the background thread by
     * refreshCurrentSession; the fullscreen and stop actions read it when clicked.
     */
    private SessionWrapper currentSession = null;

    /**
     * Passed as the callback to every adapter reload; it redraws the list, drops all stored alarm
     * times and queues code 267 with a 1000 ms delay, restarting the update loop.
     */
    private RunnableTask refreshTask = new RunnableTask() {

        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            alarmTimes.clear();
            SessionUtil.sendSessionMessage(267, null, 1000);
        }
    };


    /**
     * Posted to the UI thread by refreshPage so that bindAdapter, which sets the ListView's
     * adapter, runs there.
     */
    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            bindAdapter();

        }
    };

    /**
     * Any adapter that is not a RecentSessionsAdapter, including the one set up in onCreate, is
     * replaced here.
     */
    private void bindAdapter() {
        if (adapter == null || !(adapter instanceof RecentSessionsAdapter)) {
            adapter = new RecentSessionsAdapter();
        } else {
            DebugUtils.assertWithMessage (adapter instanceof RecentSessionsAdapter, "%s", adapter);
        }
        // The adapter is reloaded with refreshTask before it is attached, so the update loop
        // restarts once the reload calls back.
        adapter.reload(refreshTask);

        listView.setAdapter(adapter);
    }

    private void scheduleNextUpdate() {
        // A last visible position below 0 means no rows are laid out yet, so there is nothing to
        // time; it tries again through code 267 after one second.
        if (listView.getLastVisiblePosition() < 0) {
            alarmTimes.clear();
            SessionUtil.sendSessionMessage(267, null, 1000);
        } else {
            long now = System.currentTimeMillis();

            // record the alarm time for each rendered item
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                // Child views are numbered from the first visible position, so position i is child
                // i minus first; positions 4 to 7 map to children 0 to 3.
                int firstRenderedItem = (int) (i - listView.getFirstVisiblePosition());

                View view = listView.getChildAt(firstRenderedItem);
                if (view instanceof Listable) {
                    Listable listable = (Listable) view;
                    long listableId = listable.getListableSid();
                    DebugUtils.assertWithMessage(listable != null, "%d / %d  loop is from %d to %d",
                            i, listView.getChildCount(),
                            listView.getFirstVisiblePosition(),
                            listView.getLastVisiblePosition());

                    // A sid of -1 keeps the row out of alarmTimes.
                    if (listable.getListableSid() == -1) {
                        listable.getListableRowId();
                    } else if (alarmTimes.get(listableId) == null || alarmTimes.get(listableId) <= now) {
                        long nextUpdate = listable.getListableRowId();
                        if (nextUpdate > 0) {
                            alarmTimes.put(listableId, now + nextUpdate);
                        }
                    }
                }
            }

            // scheduling the next update for the earliest rendered alarm
            long next = 999999999999999999L;
            long item = -1;
            for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                int firstRenderedItem = (int) (i - listView.getFirstVisiblePosition());

                View view = listView.getChildAt(firstRenderedItem);
                if (view instanceof Listable) {
                    Listable listable = (Listable) view;
                    long listableId = listable.getListableSid();
                    if (listable.getListableSid() == -1) {
                        // nop
                    } else if (alarmTimes.get(listableId) != null) {
                        if (next > alarmTimes.get(listableId)) {
                            next = alarmTimes.get(listableId);
                            item = listableId;
                        }
                    }
                }
            }

            // item stays -1 when no visible row has an alarm; then nothing is queued and the loop
            // waits for a scroll, resume or reload to start it again.
            if (next > 0 && item >=0) {
                long delay = next - System.currentTimeMillis();
                if (delay < 0) {
                    SessionWrapper session = SessionCache.getSessionOrNull(item);

                    // The session may no longer be cached, so it is checked for null once the
                    // delay is more than 5 s late.
                    if (delay < -5000 && session != null && session.isRepeatingState() && !Debug.isDebuggerConnected()) {
                        DebugUtils.logCrashFormat("%d Missed alarm? %s", next, session);
                    }

                    // An overdue alarm is retried after the current backoff rather than at once.
                    delay = backoffMs;
                    backoffMs *= 2;
                    if (backoffMs >= maxAlarmDelayMs) {
                        DebugUtils.logCrashFormat("ever here? %d", backoffMs);
                        backoffMs = maxAlarmDelayMs;
                    }
                } else {
                    backoffMs = 50;
                }
                // The delay never goes below 100 ms: an alarm 30 ms away still waits 100 ms. The
                // message carries the row's sid.
                SessionUtil.sendSessionMessage(267, item, Math.max(delay, 100));
            }
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to -1 when the launching intent carries no widget id.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (adapter == null) {
            // setupViews attaches this first adapter; the reloadTask posted by refreshPage later
            // swaps it out.
            adapter = new SessionListAdapter();
        }

        // Registered before the views exist; a Handler made with no arguments runs on the creating
        // thread, here the UI thread.
        handler = new PopupHandler(this);
        SessionUtil.registerSessionHandler(handler);

        setupViews(savedInstanceState);

        // refreshPage reloads the list and queues the adapter swap; refreshCurrentSession then
        // fills the widget frame on the background thread.
        refreshPage();

        refreshCurrentSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SessionUtil.unregisterSessionHandler(handler);
        WakeLocks.releaseAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always closes the popup, so it is never resumed from the
        // background.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the update loop from the rows currently on screen.
        scheduleNextUpdate();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void refreshCurrentSession() {
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stored rows are registered first, as the service does; in a new process the
                // registry is empty.
                SessionDatabase.getInstance().remapSessionIds(new int[]{appWidgetId}, new HashMap<Integer, WidgetState>());
                WidgetState widget = TSBgService.getWidget(appWidgetId);
                if (widget == null && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // A missing widget gets the next session due from now, or a MockSession when
                    // none is due, and removeSession is then called for it.
                    widget = TSBgService.createWidget(appWidgetId, 1);
                    long now = System.currentTimeMillis();
                    SessionWrapper mockSession = SessionCache.findNextDueSession(now);
                    if (mockSession == null) {
                        mockSession = new MockSession();
                    }
                    widget.setSession(mockSession);
                    SessionDatabase.getInstance().removeSession(widget);
                }

                // A start time of Integer.MAX_VALUE or -1 counts as no real session, so the view
                // is hidden.
                if (widget == null || widget.getSession() == null || widget.getSession().getStartTime() == Integer.MAX_VALUE || widget.getSession().getStartTime() == -1) {
                    UiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            View view = findViewById(R.id.current_session);
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    View view = findViewById(R.id.current_session);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    // Once this is set, the fullscreen and stop actions can act on the widget's
                    // session.
                    currentSession = widget.getSession();
                    TSAppwidgetConfig.loadWidget(CdWidgetPopup.this, widgetFrame, widget);
                }
            }
        });
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.layout_fragment_widget_popup);
        // This local shadows the field; it only decides, from the latest active session, whether
        // the fullscreen and stop buttons are offered at all.
        SessionWrapper currentSession = SessionCache.latestActiveSession();
        final boolean noActiveSession = currentSession == null || (currentSession instanceof MockSession);

        widgetFrame = (FrameLayout) findViewById(R.id.widget_frame);

        listView = (ListView) findViewById(R.id.list_timers);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A change in scroll state may bring other rows on screen, so all stored times are
                // dropped and the next update is scheduled from scratch.
                alarmTimes.clear();
                scheduleNextUpdate();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        alarmTimes.clear();
        listView.setAdapter(adapter);

        View svg_setup = findViewById(R.id.svg_setup);
        if (svg_setup != null) {
            svg_setup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), TSAppwidgetConfig.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            appWidgetId);
                    startActivity(intent);
                    finish();
                }
            });
        }

        View openAppView = findViewById(R.id.svg_openapp);
        if (openAppView != null) {
            openAppView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), CdActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        View exitView = findViewById(R.id.svg_exit);
        if (exitView != null) {
            exitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        View fullscreenView = findViewById(R.id.svg_fullscreen);
        if (fullscreenView != null) {
            // With no active session, or only a MockSession, the fullscreen button is removed from
            // the layout.
            if (noActiveSession) {
                fullscreenView.setVisibility(View.GONE);
            } else {
                fullscreenView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at click time because the field is filled in the
                        // background; while it is null the button just hides itself.
                        if (CdWidgetPopup.this.currentSession != null) {
                            Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
                            // SINGLE_TOP reuses a LaunchActivity already at the top of its task
                            // instead of starting another one on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // The request travels as a serialized UxCall in the "uxc" extra, with
                            // the session's start time as its session id.
                            PBL.UxCall uxc = PBL.UxCall.newBuilder()
                                    .setUserAction(16)
                                    .setSessionId(CdWidgetPopup.this.currentSession.getStartTime())
                                    .setEventType(1)
                                    .setTimestamp(System.currentTimeMillis()).build();
                            intent.putExtra("uxc", uxc.toByteArray());

                            startActivity(intent);
                            finish();
                        } else {
                            findViewById(R.id.svg_fullscreen).setVisibility(View.GONE);
                        }
                    }
                });
            }
        }


        View svg_stop = findViewById(R.id.svg_stop);
        if (svg_stop != null) {
            if (noActiveSession) {
                svg_stop.setVisibility(View.GONE);
            } else {
                svg_stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stopping needs confirmation; the request is then sent as a UxCall
                        // through UXReceiver rather than by starting an activity.
                        SessionUtil.getInstance().showConfirmDialog(CdWidgetPopup.this, ResStrings.getString(R.string.stop),
                                ResStrings.getString(R.string.confirm_stop), new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same null check as fullscreen, because the field may
                                        // still be unset when the dialog is confirmed.
                                        if (CdWidgetPopup.this.currentSession == null) {
                                            findViewById(R.id.svg_stop).setVisibility(View.GONE);
                                            return;
                                        }
                                        long now = System.currentTimeMillis();
                                        PBL.UxCall uxc = PBL.UxCall.newBuilder()
                                                .setUserAction(9)
                                                .setSessionId(CdWidgetPopup.this.currentSession.getStartTime())
                                                .setEventType(1)
                                                .setTimestamp(now).build();
                                        UXReceiver.sendUxCall(getApplicationContext(), uxc);
                                        finish();
                                    }
                                });
                    }
                });
            }
        }

    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public int getPageId() {
        return R.layout.layout_fragment_widget_popup;
    }

    @Override
    public Fragment getFragment() {
        // Logged because no fragment is expected to be requested from this page.
        DebugUtils.logCrashFormat("when? %s", this);
        return null;
    }

    @Override
    public void handleMessage2(int what, Message msg) {
        switch(what) {
            case 21:
                bindAdapter();
                break;

            case 241:
                DebugUtils.logCrashFormat("not supposed to reach here");
                break;

            case 248: {
                if (msg.obj != null) {
                    // Code 248 with a pb key refreshes only the on-screen rows showing that key;
                    // children are numbered from 0, so the loop covers last minus first plus one
                    // children, e.g. positions 10 to 14 give children 0 to 4.
                    long pbKey = (long) msg.obj;
                    if (listView != null) {
                        alarmTimes.clear();
                        int renderedItems = (int) (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition());
                        for (int i = 0; i <= renderedItems; i++) {
                            if (listView.getChildAt(i) instanceof Listable) {
                                Listable listable = (Listable) listView.getChildAt(i);
                                DebugUtils.assertCondition(listable != null);
                                if (listable != null && listable.getListablePbKey() == pbKey) {
                                    listable.refresh();
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 250:
                // Codes 250 and 272 reload the current adapter in place, which ends in
                // refreshTask.
                if (adapter != null) {
                    adapter.reload(refreshTask);
                }
                break;

            // Codes 253 and 263 are accepted and ignored, so they do not reach the default log.
            case 253:
            case 263:
                break;

            case 266:
                refreshPage();
                break;

            case 267:
                // Each 267 recomputes the alarms and queues the next one, keeping the loop going.
                scheduleNextUpdate();
                break;

            case 272:
                if (adapter != null) {
                    adapter.reload(refreshTask);
                }
                break;

            default:
                DebugUtils.logCrashFormat("(d) not handeling message, %s", what);
        }
    }

    @Override
    public void refreshPage() {
        alarmTimes.clear();
        if (adapter != null) {
            // The current adapter is reloaded here and the posted reloadTask reloads or replaces
            // it again on the UI thread, so one refresh can trigger two reloads.
            adapter.reload(refreshTask);
        }
        UiHandler.post(reloadTask);
    }
}
