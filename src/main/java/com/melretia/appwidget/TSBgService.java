/*
 * Keeps a static registry of WidgetState objects keyed by slot, shared with the config activity
 * and the widget provider, and runs the update pass for widgets, alarms and an overlay. Callers
 * start the service through sendUpdate. Each start shows the overlay and, unless it is a MUTE
 * intent, posts UpdateTask. After its delays, UpdateTask reconciles host ids with the registry,
 * picks the current session, runs the alarm scheduler and refreshes every registered widget. The
 * service stops itself when the screen is found off or no widget needs an update within a day. Key
 * -1 holds the overlay's widget state.
 */
package com.melretia.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.AlarmNotifier;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.TimingConfig;
import com.melretia.model.NoSession;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionWrapper;
import com.melretia.model.WidgetState;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

import java.util.HashMap;

/**
 * service to update widgets and alarms; also there's some glue in
 * here to restart the service
 */
public class TSBgService extends Service {
    public final static String TAG = TSBgService.class.getSimpleName();

    /**
     * Static, so entries live as long as the process rather than the service instance; key -1 is
     * the overlay state added in showOverlay.
     */
    private static final HashMap<Integer, WidgetState> widgets = new HashMap<Integer, WidgetState>();

    /**
     * Set true by shutdown and false at the start of each UpdateTask run.
     */
    static boolean stopping = false;
    /**
     * Created lazily and reused by sendUpdate and shutdownService.
     */
    static Intent serviceIntent = null;
    /**
     * Created on the first update pass and kept across passes and service instances.
     */
    private static AlarmNotifier scheduler = null;

    /**
     * creates a widget state without registering it
     * 
     * @param widgetId wid
     * @param appwidgetType widget type of the PBL.WidgetDef
     * @return new WidgetState
     */
    public static WidgetState createWidget(int widgetId, int appwidgetType) {
        // A duplicate id only triggers the assert. The state is not added, so a caller that wants
        // it registered must put it in, as showOverlay does with key -1. Type 1 gets the "smart"
        // update method and background alpha 30, type 5 an analog clock, and any other type keeps
        // the builder's defaults.
        DebugUtils.assertWithMessage(!widgets.containsKey(widgetId), "already has this wid \u2379%d", widgetId);
        WidgetState widgetState = new WidgetState(widgetId);
        PBL.WidgetDef.Builder builder = widgetState.editBuilder(true);
        builder.setWidgetType(appwidgetType);
        switch (appwidgetType) {
        case 1:
            builder.setUpdateMethod("smart").setBgAlpha(30);
            break;
        case 5:
            builder.setShowAnalogClock(true);
            break;
        default:
            break;
        }
        return widgetState;
    }

    /**
     * add a new WidgetState bound to given widget id to the registry
     * 
     * @param widgetId wid, asserted not to be registered yet
     * @return new WidgetState
     */
    public static WidgetState registerWidget(int widgetId, long dueBefore, long dueAfter, PBL.WidgetDef w) {
        DebugUtils.assertWithMessage(!widgets.containsKey(widgetId), "already has this wid \u2379%d", widgetId);
        WidgetState wu = new WidgetState(widgetId, dueBefore, dueAfter, w);
        widgets.put(widgetId, wu);
        // Returns the stored object, the same one just put.
        return widgets.get(widgetId);
    }

    public static WidgetState getWidget(int appWidgetId) {
        WidgetState wu = widgets.get(appWidgetId);
        return wu;
    }

    /**
     * When the slot is taken, the registered object is kept and only its definition is replaced
     * from w and refreshed; w itself is not stored. A caller that keeps w after this may hold an
     * object the update pass never runs.
     */
    public static void addWidget(WidgetState w) {
        if (widgets.containsKey(w.getSlot())) {
            WidgetState existing = widgets.get(w.getSlot());
            existing.setWidgetDef(w.buildWidgetDef());
            existing.requestRefresh();
        } else {
            widgets.put(w.getSlot(), w);
        }
    }

    public static void removeWidgets(int[] deletedIds) {
        // Null or empty input returns at once; ids not in the registry are skipped.
        if (deletedIds == null || deletedIds.length == 0) return;
        for (int k : deletedIds) {
            WidgetState wx = widgets.remove(k);
            // A removed state is refreshed once more after leaving the registry.
            if (wx != null) wx.requestRefresh();
        }
    }

    public static void clearWidgets() {
        if (widgets.size() > 0) {
            for (WidgetState w : widgets.values()) {
                w.setDisabled(true);
                w.requestRefresh();
            }
        }
        widgets.clear();
        sendUpdate(-1, true);
    }

    /**
     * Nothing is sent unless DebugUtils.screenOn is true. The one intent is reused, so each extra
     * must be set or removed explicitly on every call. A session id of -1 means no session, and
     * the extra is removed.
     */
    public static void sendUpdate(long optionalSessionId, boolean disableUtilDue) {
        if (!DebugUtils.screenOn) return;
        if (serviceIntent == null) {
            serviceIntent = new Intent(CdApplication.appContext, TSBgService.class);
        }
        // Example: sendUpdate(-1, true) strips both extras, so the started service gets neither a
        // reload flag nor a session id.
        if (disableUtilDue) {
            serviceIntent.removeExtra("WIDGET_BOOL_EXTRA_RELOAD");
        } else {
            serviceIntent.putExtra("WIDGET_BOOL_EXTRA_RELOAD", true);
        }

        if (optionalSessionId == -1) {
            serviceIntent.removeExtra("WIDGET_LONG_EXTRA_SID");
        } else {
            serviceIntent.putExtra("WIDGET_LONG_EXTRA_SID", optionalSessionId);
        }

        // startService delivers to onStartCommand, creating the service first if it is not
        // running.
        CdApplication.appContext.startService(serviceIntent);
    }

    /**
     * asks all widgets to refresh and stops the service
     */
    public static void shutdownService() {
        // Built here too because stopService needs the intent even if sendUpdate never ran.
        if (serviceIntent == null) serviceIntent = new Intent(CdApplication.appContext, TSBgService.class);
        for (WidgetState wd : widgets.values()) {
            wd.requestRefresh();
        }
        if (!CdApplication.appContext.stopService(serviceIntent)) {
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        Log.v(TAG, "onBind - unimplemented");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; only the MUTE
        // path opts out.
        int accept = START_STICKY;
        // Each start shows the last started session over other apps.
        showOverlay();
        if (intent != null && "MUTE".equals(intent.getAction())) {
            // MUTE stops the alarm sound and cancels the scheduled notification without running an
            // update pass.
            AlarmSoundPlayer.getInstance().stopPlayback();
            AlarmNotifier.cancelNotification(getBaseContext(), "com.melretia.SCHED_NOTIFICATION", TimingConfig.tertiaryId);
            accept = START_NOT_STICKY;
        } else {
            // The update pass starts 1 s later, and UpdateTask waits another 2 s before doing its
            // work.
            BackgroundHandler.postCheckedWithDelay(updateTask, 1000L, true);
        }

        return accept;
    }

    FrameLayout overlayView;
    /**
     * Reloaded only when its start time no longer equals DebugUtils.lastDuration.
     */
    SessionWrapper overlaySession = null;
    /**
     * A single instance, so every start posts the same runnable.
     */
    UpdateTask updateTask = new UpdateTask();
    WindowManager windowManager = null;

    private void showOverlay() {
        // Values of -1 or lower skip the overlay; otherwise the value is matched against session
        // start times.
        if (DebugUtils.lastDuration > -1) {
            if (!CompatHelper.canDrawOverlays(this)) {
                // Without overlay permission, session message 276 is sent after 200 ms instead of
                // drawing anything.
                SessionUtil.sendSessionMessage(276, null, 200L);
            } else {
                if (overlaySession == null || overlaySession.getStartTime() != DebugUtils.lastDuration) {
                    overlaySession = SessionCache.getSessionOrNull(DebugUtils.lastDuration);
                    if (overlaySession == null) {
                        // On a cache miss the fetch is asynchronous, and this call returns without
                        // drawing. onFound stores the session and calls showOverlay again, which
                        // continues past this check once the start times match.
                        SessionCache.fetchSession(DebugUtils.lastDuration, new SessionCache.SessionCallback() {

                            @Override
                            public void onFound(SessionWrapper session) {
                                overlaySession = session;
                                showOverlay();
                            }

                            @Override
                            public void onNotFound(long sessionStartTime) {
                                // 1 is Toast.LENGTH_LONG.
                                Toast.makeText(getBaseContext(), "Sorry, a session for overlay wasn't found", 1).show();
                            }
                        });
                        return;
                    }
                }
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                WidgetState widgetDef;
                // Created once with id and type -1, which gets the default preset, and kept under
                // key -1 so update passes iterate it with the other widgets.
                if (widgets.containsKey(-1)) {
                    widgetDef = widgets.get(-1);
                } else {
                    widgetDef = createWidget(-1, -1);
                    widgets.put(-1, widgetDef);
                }

                if (overlayView == null) {
                    // The frame is reused across starts until hideOverlay drops it.
                    overlayView = new FrameLayout(this);
                }

                // TYPE_APPLICATION_OVERLAY is required from Android O, and older versions use
                // TYPE_SYSTEM_OVERLAY. The flags keep the overlay over the lock screen and let
                // touches and focus pass to what lies below.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;

                widgetDef.setSession(overlaySession);
                // Reuses the config screen's binding, which replaces the frame's children on the
                // UI thread once the views are ready.
                TSAppwidgetConfig.bindWidgetView(this, overlayView, widgetDef, overlaySession);

                // The view is added to the window once; later starts only bind it again.
                if (overlayView.getParent() == null) windowManager.addView(overlayView, params);
            }
        }
    }

    private void hideOverlay() {
        if (overlayView != null) {
            if (windowManager == null) windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // removeView throws when the view is not attached; that is ignored so the fields below
            // are still cleared.
            try {
                windowManager.removeView(overlayView);
            } catch (Exception ex) {
                ;
            }
            // Clearing both fields makes the next showOverlay create and attach a new frame.
            overlayView = null;
            windowManager = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        shutdown();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Picks the message shown after the task is removed. The service is scheduled to start
        // again 10 s from now only when a next due session exists and its getMidDue is at most
        // 86400000 ms (one day).
        SessionWrapper nextDue = SessionCache.findNextDueSession(System.currentTimeMillis());

        if (nextDue == null) {
            SessionUtil.showToastResource(this, R.string.app_killed_message);
        } else if (nextDue.getMidDue() > 86400000L) {
            SessionUtil.showToastResource(this, R.string.app_killed_message_long_due);
        } else {
            // relaunch this service
            SessionUtil.showToastResource(this, R.string.app_killed_message_reviving);

            Intent new_bg = new Intent(getApplicationContext(), TSBgService.class);
            // The package is set explicitly so the scheduled intent targets this app.
            new_bg.setPackage("com.melretia.presenter");

            long soon = System.currentTimeMillis() + 10000L;
            CompatHelper.scheduleService(soon, new_bg);
        }
    }

    private void shutdown() {
        // Marks the service as stopping before the overlay is removed and the service stops.
        stopping = true;
        hideOverlay();
        stopSelf();
    }

    /**
     * The outer run only clears stopping and posts the real pass 2 s later.
     */
    @SuppressWarnings("deprecation")
    private class UpdateTask implements Runnable {
        @Override
        public void run() {
            stopping = false;
            BackgroundHandler.postCheckedWithDelay(new Runnable() {
                @Override
                public void run() {
                    // A sentinel far in the future that each widget's getNextUpdate lowers through
                    // Math.min. With no registered widgets it stays there, exceeds now plus one
                    // day, and the service stops at the end of the pass.
                    long updateDue = 999999999999999999L;

                    // The screen state is checked only while screenOn is false. If the screen is
                    // still off, the service stops, but the rest of this pass still runs.
                    if (!DebugUtils.screenOn && !(DebugUtils.screenOn = CompatHelper.isScreenOn(getApplicationContext()))) {
                        stopSelf();
                    }

                    AppWidgetManager wam = AppWidgetManager.getInstance(getApplicationContext());
                    ComponentName widgetComponent = new ComponentName(getBaseContext(), TSCountdownWidgetProvider.class);
                    // get id's of current widgets
                    int[] countdownWidgets = wam.getAppWidgetIds(widgetComponent);

                    // discard widget def and sessions for any bad ids
                    SessionDatabase.getInstance().remapSessionIds(countdownWidgets, widgets);
                    // Read once so the whole pass spares the same id.
                    final int currentWidgetId = TSAppwidgetConfig.getWidgetId();

                    if (countdownWidgets != null && countdownWidgets.length > 0) {
                        AppWidgetHost awh = null;
                        // Ids the host knows for this provider but the registry lacks are deleted
                        // from host 1, and the host object is created only when needed. Example:
                        // host ids {7, 9}, registry {7}, configuring 9: nothing is deleted; after
                        // the id is reset, 9 is deleted unless it was registered first.
                        for (int k : countdownWidgets) {
                            if (!widgets.containsKey(k)) {
                                if (awh == null)
                                    awh = new AppWidgetHost(getApplicationContext(), 1);
                                // keep the id that is being configured right now
                                if (k != currentWidgetId) {
                                    awh.deleteAppWidgetId(k);
                                }
                            }
                        }
                    }

                    SessionWrapper sw = SessionCache.latestActiveSession();

                    // The cache is reloaded when it has no active session but the database has
                    // pending ones. sw stays null for this pass, so the fallbacks below still
                    // apply.
                    if ((sw == null) && SessionDatabase.getInstance().hasPendingSessions()) {
                        SessionCache.reloadFromDb(getApplicationContext());
                    }

                    if (null == sw) {
                        // -1 means no alarm session is pending. In that case every active session
                        // is asserted to be in one of the listed states, and a NoSession stands
                        // in.
                        if (SessionCache.nextAlarmSessionId == -1) {
                            if (SessionCache.countActive() > 0) {
                                android.support.v4.util.LongSparseArray sessions = SessionCache.getActiveSessions();
                                for (int j = 0; j < sessions.size(); j++) {
                                    DebugUtils.assertWithMessage(sessions.valueAt(j) != null, "%s", sessions);
                                    DebugUtils.assertWithMessage((((SessionWrapper) sessions.valueAt(j)).getState() <= 38)
                                            || (((SessionWrapper) sessions.valueAt(j)).getState() == 52)
                                            || (((SessionWrapper) sessions.valueAt(j)).getState() == 49), "%s",
                                            sessions.valueAt(j));
                                }
                            }
                            sw = new NoSession();
                        } else {
                            // An inactive alarm session is also replaced, so the scheduler gets a
                            // NoSession rather than an inactive one.
                            sw = SessionCache.getOrCreateSession(SessionCache.nextAlarmSessionId);
                            if (sw.isInactive()) sw = new NoSession();
                        }
                    }
                    // Static and created once, so it persists across passes and service instances
                    // in the process.
                    if (scheduler == null) scheduler = new AlarmNotifier();
                    // kick off current, and any other due alarms
                    scheduler.setSession(sw);
                    scheduler.run();

                    long layoutDue = 999999999999999999L;
                    // Widgets with their own widget id get their session from the database, or a
                    // new SessionWrapper for that id; the others follow the current session sw.
                    for (WidgetState wx : widgets.values()) {
                        if (wx.hasWidgetId()) {
                            SessionWrapper sw0 = SessionDatabase.getInstance().getSessionWrapper(wx.getWidgetId());
                            if (sw0 == null) sw0 = new SessionWrapper(wx.getWidgetId());
                            wx.setSession(sw0);
                        } else {
                            wx.setSession(sw);
                        }
                        wx.requestRefresh();
                        wx.run();

                        // The earliest next update across all widgets decides whether the service
                        // keeps running.
                        updateDue = Math.min(updateDue, wx.getNextUpdate());
                        layoutDue = Math.min(layoutDue, wx.getLayoutDue());
                    }

                    // Example: if the earliest update is two days away, it exceeds now plus
                    // 86400000 ms and the service stops; the next sendUpdate starts it again.
                    if (updateDue > (System.currentTimeMillis() + 86400000L)) {
                        stopSelf();
                    }
                }
            }, 2000L, true);
        }
    }
}
