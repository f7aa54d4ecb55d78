/*
 * Receives a UxCall protobuf carried as bytes in the "uxc" extra of a broadcast and dispatches on
 * its user action code to handlers that change sessions held by SessionCache, save them through
 * SessionDatabase, and notify other parts through SessionUtil messages and TSBgService updates.
 * sendUxCall is the sending side: it serializes a call and broadcasts it within the process, and
 * onReceive2 parses those same bytes back. Most branches finish with refreshAfterDelay, which
 * reschedules alarms and refreshes the widget service 400 ms later. When DebugUtils.flagEnabled is
 * set, branches also record the action in the database, and every call that reaches the end of the
 * dispatch stores its action name in CrashlyticsWrapper.
 */
package com.melretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.evvivio.common.CompatHelper;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.WakeLocks;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.AnalyticsLogger;
import com.melretia.model.DateTimeSession;
import com.melretia.model.FromTimeSession;
import com.melretia.model.TimedSession;
import com.melretia.model.IntervalSession;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession;
import com.melretia.model.StopwatchSession2;
import com.melretia.model.UserActionNames;
import com.melretia.model.YearlySessionPb;
import com.melretia.pb.PB.SessionPb;
import com.melretia.pb.PBL.SessionCapsule;
import com.melretia.pb.PBL.UxCall;

import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * Handles UX calls delivered in the "uxc" extra.
 */

public class UXReceiver extends BroadcastReceiver implements IntentCallback{
    private static final String logTag = UXReceiver.class.getSimpleName();

    /**
     * Posts a runnable to BackgroundHandler with a 400 ms delay, so it runs after the synchronous
     * session changes made by the calling branch. The runnable reschedules alarms from the call's
     * timestamp and then asks TSBgService for an update with id -1.
     */
    private static void refreshAfterDelay(final Context context, final UxCall call) {
        BackgroundHandler.postCheckedWithDelay(new Runnable() {
            @Override
            public void run() {
                // Rescheduling starts from the call's timestamp, not the current time. Case 2
                // reschedules directly from System.currentTimeMillis() instead of using this
                // helper.
                SessionCache.rescheduleAlarms(call.getTimestamp());
                TSBgService.sendUpdate(-1, true);
            }
        }, 400, true);
    }

    /**
     * Sends the call as a local broadcast.
     */
    public static void sendUxCall(Context context, UxCall uxCall) {
        // A null call is logged and dropped, so no broadcast goes out and onReceive2 never sees an
        // intent from here without its "uxc" extra.
        if (uxCall == null) {
            DebugUtils.logCrashFormat("null call");
            return;
        }
        // onReceive2 reads the bytes back from the same "uxc" key and parses them with
        // UxCall.parseFrom. The action string is what a receiver registration has to match.
        Intent messageIntent = new Intent("com.melretia.UX");
        messageIntent.putExtra("uxc", uxCall.toByteArray());
        // LocalBroadcastManager delivers the intent only to receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
    }


    /**
     * Precondition: the call carries a non-zero base session pb key. The base pb is requested
     * asynchronously, and all work happens in onSessionUpdate. That callback builds a model of the
     * right type with id 0, makes it the editing session, fills a fresh wrapper from the call's
     * capsule, and posts message 265 with a create op chosen by session type.
     */
    public static void createSessionFromCall(final UxCall call) {
        DebugUtils.assertCondition(call.getBaseSessionPbKey() != 0);
        SessionCache.requestPb(call.getBaseSessionPbKey(), new SessionCallback() {
            @Override
            public void onSessionUpdate(long pbKey, SessionPb spb, SessionModel sessionModel) {
                SessionModel model = null;
                int createOp;
                // Type to op mapping: st_yearly gives 994, st_from_time and st_to_time give 993,
                // and st_interval, st_stopwatch and any unrecognized type give 992. For example,
                // an unknown type "st_x" falls to default and is built as an IntervalSession with
                // op 992.
                switch (spb.getSessionType()) {
                    case "st_yearly":
                        model = new YearlySessionPb(0, call.getBaseSessionPbKey(), spb.toBuilder());
                        createOp = 994;
                        break;
                    case "st_from_time":
                        model = new FromTimeSession(0, call.getBaseSessionPbKey(), spb.toBuilder());
                        createOp = 993;
                        break;
                    case "st_interval":
                        model = new IntervalSession(0, call.getBaseSessionPbKey(), spb.toBuilder());
                        createOp = 992;
                        break;
                    case "st_to_time":
                        if (4 == call.getEventType()) {
                            DebugUtils.logCrashFormat("ever happens? %s", spb);
                        } else {
                            spb = SessionCache.loadPb(3L, null);
                        }
                        model = new DateTimeSession(0, call.getBaseSessionPbKey(), spb.toBuilder());
                        createOp = 993;
                        break;
                    case "st_stopwatch":
                        model = new StopwatchSession(0, call.getBaseSessionPbKey(), spb.toBuilder());
                        createOp = 992;
                        break;
                    default:
                        model = new IntervalSession(0, call.getBaseSessionPbKey(), spb.toBuilder());
                        createOp = 992;
                }
                // Each branch of the switch, including default, assigns model, so these checks
                // guard against a new case added without one.
                DebugUtils.assertWithMessage(model != null, "forgot setting %s", spb.getSessionType());
                DebugUtils.assertCondition(model != null);
                model.setOrigPb(spb);
                // Keys the model with 0 and the base pb key, the same pair passed to each
                // constructor above.
                model.setPbKey_NoSideEffects(0L, call.getBaseSessionPbKey());
                SessionCache.setEditingSession(model);
                boolean isStopwatch = "st_stopwatch".equals(spb.getSessionType());
                boolean isFromTime = "st_from_time".equals(spb.getSessionType());
                // Picks the wrapper class from the final spb type: StopwatchSession2 for
                // stopwatch, TimedSession for from_time, and a plain SessionWrapper otherwise.
                // Each is constructed with 0.
                SessionWrapper sw = isStopwatch ? new StopwatchSession2(0)
                        : isFromTime ? new TimedSession(0) : new SessionWrapper(0);
                SessionCapsule sessionCapsule = call.getSessionCapsule();
                if (sessionCapsule.hasDueTime()) {
                    sw.updateDue(sessionCapsule.getDueTime(), true);
                }
                // A capsule without a cycle number starts the new session at cycle 1.
                if (sessionCapsule.hasCycleNumber()) {
                    sw.setCycleNumber(sessionCapsule.getCycleNumber());
                } else {
                    sw.setCycleNumber(1);
                }
                if (sessionCapsule.hasInterval()) {
                    // The capsule interval is expected to equal the pb time definition's duration
                    // in milliseconds. The capsule value is what gets applied either way.
                    DebugUtils.assertWithMessage(sessionCapsule.getInterval() == spb.getSessionTimeDef().getDurationByFields().getMilliseconds(),
                            "%d!=%s", sessionCapsule.getInterval(), spb.getSessionTimeDef().getDurationByFields());
                    sw.setInterval(sessionCapsule.getInterval());
                }
                model.loadThemeIfNotLoaded(null);
                // Runs only for types that are none of stopwatch, from_time or yearly. That covers
                // st_interval, st_to_time and anything that hit the default branch.
                if (!isStopwatch && !isFromTime && !"st_yearly".equals(spb.getSessionType())) {
                    model.getEndOperationBlocking_a();
                }
                // Message 265 carries the create op chosen above, the call timestamp and the
                // wrapper built here.
                SessionUtil.sendSessionMessageDelayed(265, createOp, 0, null,
                        call.getTimestamp(), sw, 0, true);
            }

            @Override
            public void onTimeout(long pbKey) {
                // A request that times out is only logged, so no editing session is set and no
                // message is sent.
                DebugUtils.logCrashFormat("%s", pbKey);
            }

            @Override
            public boolean isReady() {
                // Always reports not ready and priority 0 to SessionCache.requestPb.
                return false;
            }

            @Override
            public int getPriority() {
                return 0;
            }
        });
    }

    /**
     * Intercepts start/stop, button click, snooze, dismiss
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the intent to CompatHelper with this object as both the receiver and the
        // IntentCallback. The callback side of this class is onReceive2, which does the actual
        // handling.
        CompatHelper.sendBroadcastAsync(this, this, context, intent, 13);
    }

    @Override
    public void onReceive2(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The value under "uxc" is cast to byte[] before parsing, matching what sendUxCall puts
        // there.
        Object uxc = extras.get("uxc");
        DebugUtils.assertWithMessage(uxc != null, "%s", extras);
        if (uxc != null) {
            UxCall call;
            try {
                // On a parse failure the exception is logged and the method returns, so no session
                // is touched and last_ux_callback is not updated.
                call = UxCall.parseFrom((byte[]) uxc);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                CrashlyticsWrapper.logException(e, null);
                return;

            }
            SessionWrapper sessionWrapper;
            // Dispatches on the call's user action code. Codes without a case reach default and
            // are only logged.
            switch (call.getUserAction()) {
                case 1:
                    // Dismissing changes the session immediately. Alarms are rescheduled only
                    // after the delay, and alert message 7 carries the call's timestamp.
                    sessionWrapper = dismissSession(call);
                    refreshAfterDelay(context, call);
                    SessionUtil.sendAlertMessage(7, 0, null, null,
                            call.getTimestamp());
                    if (DebugUtils.flagEnabled) {
                        SessionDatabase.getInstance().updateSessionFields("ux",
                                "dismiss",
                                sessionWrapper.getState(),
                                String.valueOf(sessionWrapper.getPbKey()),
                                sessionWrapper.getStartTime(), call.getTimestamp(), null);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 2:
                    // Deletes sessions by timestamp, then reschedules alarms right away from the
                    // current time instead of through refreshAfterDelay. deleteSession has already
                    // sent one widget update, and another follows here after rescheduling.
                    deleteSession(call.getTimestamp());
                    SessionCache.rescheduleAlarms(System.currentTimeMillis());
                    TSBgService.sendUpdate(-1, true);
                    // Alert message 5 with argument 3 also passes the call itself, unlike the
                    // other alert messages in this method.
                    SessionUtil.sendAlertMessage(5, 3, null, call, call.getTimestamp());
                    if (DebugUtils.flagEnabled) {
                        SessionDatabase.getInstance().updateSessionFields("ux", "abort", 0, "all", 0,
                                System.currentTimeMillis(), null);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 3: {
                    // Case 3 requires a stored pb under the call's pb key. When none loads, it
                    // shows a toast and returns before replaying, which also skips setting
                    // last_ux_callback at the end.
                    long sessionId = call.getPbKey();
                    DebugUtils.assertWithMessage(call.getSessionCapsule().getStartTime() < call.getSessionCapsule().getDueTime(), "%s", call.getSessionCapsule());
                    DebugUtils.assertCondition(call.getSessionCapsule().hasCycleNumber());
                    DebugUtils.assertCondition(call.hasPbKey());
                    DebugUtils.assertCondition(sessionId != 0);
                    SessionPb pb = SessionCache.loadPb(sessionId, null);
                    DebugUtils.assertWithMessage(pb != null, "missing?! %d", sessionId);
                    if (pb == null) {
                        CrashlyticsWrapper.log("Error R1: repeat failed");
                        SessionUtil.getInstance().showMessage(null, "Error R1\nRType action failed!", Toast.LENGTH_LONG);
                        return;
                    }
                    // The replay targets the session id, while the pb check above used the pb key.
                    // finishSession then clears that session's visual builder if it is cached.
                    sessionWrapper = replaySession(context, call);
                    refreshAfterDelay(context, call);
                    SessionUtil.sendAlertMessage(7, 0, null, null,
                            1);
                    finishSession(call.getSessionId());
                    if (DebugUtils.flagEnabled) {
                        SessionDatabase.getInstance().updateSessionFields("ux",
                                "rep_m",
                                sessionWrapper.getState(),
                                String.valueOf(sessionWrapper.getPbKey()),
                                sessionWrapper.getStartTime(),
                                System.currentTimeMillis(),
                                null);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                }
                case 4:
                    // snoozeSession returns the original session, not any new one it spawns, so
                    // the database record below logs the original's state and key.
                    sessionWrapper = snoozeSession(call);
                    refreshAfterDelay(context, call);
                    SessionUtil.sendAlertMessage(7, 0, null, null,
                            call.getTimestamp());
                    if (DebugUtils.flagEnabled) {
                        SessionDatabase.getInstance().updateSessionFields("ux",
                                "snooze",
                                sessionWrapper.getState(),
                                String.valueOf(sessionWrapper.getPbKey()),
                                sessionWrapper.getStartTime(), call.getTimestamp(), null);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 7:
                    // Case 7 creates a session from a brand-new pb carried in the call: there is
                    // no existing session id and no base pb key, unlike case 15, which copies a
                    // stored base pb.
                    DebugUtils.assertWithMessage(!call.hasSessionId(), "%s", call);
                    DebugUtils.assertWithMessage(call.getBaseSessionPbKey() == 0, "%s", call);
                    WakeLocks.checkNoWakeLocks();
                    // The pb is inserted first, and the returned row id becomes the model's id.
                    SessionModel model = SessionModel.createPbWInstance_(
                            SessionDatabase.getInstance().insertSessionPb(call.getSessionPb(), 0),
                            0, call.getSessionPb());
                    model.loadThemeIfNotLoaded(null);
                    DebugUtils.assertWithMessage(call.hasSessionCapsule(), "%s", call);
                    sessionWrapper = SessionCreator.createSession(call, model);
                    // A timer id other than -1 is sent to BackgroundHandler as a "modified"
                    // message, so the alarm the wrapper already had is handled there.
                    long alarmThisWouldHavePlayed = sessionWrapper.getTimerId();
                    if (alarmThisWouldHavePlayed != -1) {
                        BackgroundHandler.sendMessage(0, alarmThisWouldHavePlayed, "modified");
                    }
                    refreshAfterDelay(context, call);
                    if (DebugUtils.flagEnabled) {
                        SessionDatabase.getInstance().updateSessionFields("ux", "start",
                                sessionWrapper.getState(),
                                String.valueOf(sessionWrapper.getPbKey()),
                                sessionWrapper.getStartTime(), System.currentTimeMillis(), null);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 8:
                    // Reuses the model of a cached stopwatch session when one exists. Otherwise it
                    // stores the call's pb and wraps it in a new StopwatchSession with the
                    // returned id, so SessionUpdater always receives a model.
                    SessionWrapper sw = SessionCache.getSessionOrNull(call.getSessionId());
                    SessionModel sessionModel;
                    if (sw != null) {
                        sessionModel = sw.getPb();
                        DebugUtils.assertWithMessage(sessionModel instanceof StopwatchSession, "%s #%s,  sid=%s, sw=%s", sessionModel.getClass(), sessionModel.hashCode(), call.getSessionId(), sw);
                    } else {
                        long model_id = SessionDatabase.getInstance().insertSessionPb(call.getSessionPb(), 0);
                        sessionModel = new StopwatchSession(model_id, 0, call.getSessionPb());
                        DebugUtils.assertWithMessage(sessionModel instanceof StopwatchSession, "%s", sessionModel.getClass());
                    }
                    sessionModel.loadThemeIfNotLoaded(null);
                    sessionWrapper = SessionUpdater.updateOrCreateSession(call, sessionModel);
                    refreshAfterDelay(context, call);
                    if (DebugUtils.flagEnabled) {
                        SessionDatabase.getInstance().updateSessionFields("ux", "start_stw",
                                sessionWrapper.getState(),
                                String.valueOf(sessionWrapper.getPbKey()),
                                sessionWrapper.getStartTime(),
                                System.currentTimeMillis(), null);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 9:
                    DebugUtils.assertWithMessage(call.hasSessionId(), "%s", call);
                    DebugUtils.assertWithMessage(call.getSessionId() > 0, "%s", call);
                    // stopSession returns the session even when it was already stopped, so
                    // clearActionables and the logging below still run in that case.
                    sessionWrapper = stopSession(call);
                    sessionWrapper.clearActionables();
                    refreshAfterDelay(context, call);
                    if (DebugUtils.flagEnabled) {
                        // Event type 2 is recorded as "stop&reset"; every other event type is
                        // recorded as "stop".
                        if (2 == call.getEventType()) {
                            SessionDatabase.getInstance().updateSessionFields("ux", "stop&reset",
                                    sessionWrapper.getState(),
                                    String.valueOf(sessionWrapper.getPbKey()),
                                    sessionWrapper.getStartTime(), System.currentTimeMillis(), null);
                        } else {
                            SessionDatabase.getInstance().updateSessionFields("ux", "stop",
                                    sessionWrapper.getState(),
                                    String.valueOf(sessionWrapper.getPbKey()),
                                    sessionWrapper.getStartTime(), System.currentTimeMillis(), null);
                        }
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 10:
                    DebugUtils.assertWithMessage(call.hasSessionId(), "%s", call);
                    DebugUtils.assertWithMessage(call.getSessionId() > 0, "%s", call);
                    DebugUtils.assertWithMessage(call.hasSessionCapsule(), "%s", call);
                    // Pausing requires a positive capsule interval, because pauseSession stores
                    // that interval on the wrapper after zeroing its other times.
                    DebugUtils.assertWithMessage(call.getSessionCapsule().getInterval() > 0, "%s", call);
                    sessionWrapper = pauseSession(call);
                    sessionWrapper.clearActionables();
                    refreshAfterDelay(context, call);
                    if (DebugUtils.flagEnabled) {
                        // The logged text uses getRemainingInterval, read after pauseSession has
                        // set the interval from the capsule.
                        String paused_amt = sessionWrapper.getRemainingInterval() + "ms passed";
                        SessionDatabase.getInstance().updateSessionFields("ux",
                                sessionWrapper instanceof StopwatchSession2 ? "pause_stw" : "pause_sw",
                                sessionWrapper.getState(),
                                String.valueOf(sessionWrapper.getPbKey()),
                                sessionWrapper.getStartTime(), System.currentTimeMillis(), paused_amt);
                    }
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 12:
                    // Action 12 only logs a crash report and the analytics event.
                    DebugUtils.logCrash();
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 14:
                    // Moves the due time without letting expiration shrink, since it takes the
                    // larger value. For example, expiration 10000 with due 12000 becomes 12000,
                    // while due 8000 leaves it at 10000. Schedules are then rebuilt from now and
                    // the session is saved before message 272 reports action 14. This case neither
                    // calls refreshAfterDelay nor logs analytics.
                    sessionWrapper = SessionCache.getOrCreateSession(call.getSessionId());
                    long dueTime = call.getSessionCapsule().getDueTime();
                    sessionWrapper.setExpiration(Math.max(sessionWrapper.getExpiration(), dueTime));
                    sessionWrapper.updateDue(dueTime, false);
                    sessionWrapper.rebuildSchedules(System.currentTimeMillis(), true);
                    SessionDatabase.getInstance().saveSession(sessionWrapper, false);
                    SessionUtil.sendSessionMessageDelayed(272, 14, call.getEventType(), null, call.getTimestamp(), sessionWrapper, 0, true);
                    break;
                case 15: {
                    DebugUtils.assertWithMessage(call.getBaseSessionPbKey() != 0, "pbk[%d] / uxc[%s], spb[%s]",
                            call.getBaseSessionPbKey(), call, TextFormat.shortDebugString(call.getSessionPb()));
                    // The work runs asynchronously inside createSessionFromCall's callback, so the
                    // analytics event is logged before the session exists.
                    createSessionFromCall(call);
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                }
                case 16: {
                    // rescheduleSession works through a SessionCache callback, and this case
                    // records no analytics event.
                    rescheduleSession(call);
                }
                break;
                case 17:
                    loadCurrentSessionTheme();
                    break;
                case 19:
                case 20:
                    // Actions 19 and 20 only refresh the widget service.
                    TSBgService.sendUpdate(-1, true);
                    break;
                case 21:
                    verifyDeletedSessions(call);
                    AnalyticsLogger.logSessionUx(UserActionNames.actionName(call.getUserAction()));
                    break;
                case 22:
                    updateSessionState(call);
                    // The tick is applied and saved synchronously, then alarms are refreshed after
                    // the delay.
                    refreshAfterDelay(context, call);
                    break;
                case 23:
                    handleCommand(call);
                    break;
                default:
                    DebugUtils.logCrashFormat("not impl in new way");
            }

            // Runs for every parsed call that was not ended early, including codes that hit
            // default.
            CrashlyticsWrapper.setString("last_ux_callback", UserActionNames.actionName(call.getUserAction()));
        }
    }

    /**
     * Uses getSessionOrNull, so a session that is not cached is left alone rather than created.
     * Message 253 is sent with 100 as its last argument.
     */
    private void finishSession(long sessionId) {
        SessionWrapper sw = SessionCache.getSessionOrNull(sessionId);
        if (sw != null) {
            sw.clearVisualBuilder();
            SessionUtil.sendSessionMessage(253, sw, 100);
        }
    }

    private void handleCommand(UxCall call) {
        long sessionId = call.getSessionId();
        // Unlike finishSession, this fetches or creates the wrapper, so a command always has a
        // session to act on when one comes back.
        SessionWrapper sw = SessionCache.getOrCreateSession(sessionId);
        String command = call.getCommand();
        DebugUtils.assertWithMessage(sw != null, "null sw for %s (command=%s)", sessionId, command);
        if (sw != null) {
            switch(command) {
                case "OP_SET_BUT": {
                    // OP_SET_BUT sends message 261 with no session attached.
                    SessionUtil.sendSessionMessage(261, null, 100);
                    break;
                }
                case "OP_CONT":
                    // OP_CONT advances the session with code 38 at the call's timestamp only when
                    // it has no active repeat. Otherwise the command has no effect.
                    if (!sw.hasActiveRepeat()) {
                        sw.maybeAdvance(38, call.getTimestamp());
                    }
                    break;
                default:
                    // Commands without a case are logged and otherwise ignored.
                    DebugUtils.logCrashFormat("todo: %s", command);
            }
        }
    }

    private void verifyDeletedSessions(UxCall uxCall) {
        long sessionId = uxCall.getPbKey();
        // The flags array is read at indices 0, 1 and 2, so it must have at least three entries. x
        // is 0, so the offsets are the indices themselves.
        int[] flagsFound = SessionDatabase.getInstance().getSessionFlags(sessionId);
        int x = 0;
        // Nonzero counts at index 1 or 2 are logged as unexpected. Otherwise a nonzero index 0 is
        // compared with getStatus for the same id, and all counts zero is logged too.
        if (flagsFound[x+1] > 0 || flagsFound[x+2] > 0) {
            DebugUtils.logCrashFormat("not supposed to be here if there are active or alerted sessions. %s : %s", sessionId, Arrays.toString(flagsFound));
        } else if (flagsFound[x] > 0) {
            int removed = SessionDatabase.getInstance().getStatus(sessionId);
            DebugUtils.assertWithMessage(removed == flagsFound[x], "weird, deleted %d but there were %d inactive.. total:%s", removed, flagsFound[x], Arrays.toString(flagsFound));
        } else {
            DebugUtils.logCrashFormat("how is it possible?? %d ret %s", sessionId, Arrays.toString(flagsFound));
        }
        // Message 250 is sent whichever branch ran above.
        SessionUtil.sendSessionMessage(250, null, 0);
    }

    private void loadCurrentSessionTheme() {
        // Does nothing when there is no active session. Otherwise message 270 is sent from the
        // Updatable callback once loadThemeIfNotLoaded calls it, not at the point of this call.
        final SessionWrapper latest_ = SessionCache.latestActiveSession();
        if (latest_ != null) {
            latest_.getPb().loadThemeIfNotLoaded(new Updatable() {
                @Override
                public void update() {
                    SessionUtil.sendSessionMessage(270, latest_, 0);
                }
            });
        }
    }

    private void rescheduleSession(final UxCall uxCall) {
        // The session is looked up asynchronously. A found session is either rebuilt into a new
        // run with message 265, or reported with message 241, and the alarm sound player is
        // updated in both cases.
        SessionCache.fetchSession(uxCall.getSessionId(), new SessionCache.SessionCallback() {
            @Override
            public void onFound(final SessionWrapper sw) {
                sw.getTheme();
                DebugUtils.assertWithMessage(sw.getPb() != null, "null pb");
                if (sw.isInactive()) {
                    DebugUtils.assertWithMessage(sw.getStartTime() != -1, "%s", sw);
                }
                int status = sw.getState();
                // For states 31 and 41 the session's pb is loaded by key. The return value is not
                // kept, so this call matters only for its effect inside SessionCache.
                if (status == 31 || status == 41) {
                    long pbKey = sw.getPbKey();
                    SessionCache.loadPb(pbKey, null);
                }
                // A new run is built only for an inactive session that has a start time. Active or
                // never-started sessions take the else branch and only report their start time
                // with message 241.
                if (sw.isInactive() && sw.getStartTime() != -1) {
                    // Stopwatch, yearly and from_time sessions are reused as the target. Every
                    // other type gets a fresh SessionWrapper keyed by the pb key. This choice
                    // reads sw.getSessionType(), while the branches below read the pb's type.
                    SessionWrapper sw_ = (sw.getSessionType().equals("st_stopwatch")) ? sw : (sw.getSessionType().equals("st_yearly")) ? sw : (sw.getSessionType().equals("st_from_time")) ? sw : new SessionWrapper(sw.getPbKey());
                    if (sw.getPb().getSessionType().equals("st_yearly")) {
                        DebugUtils.logCrashFormat("todo");
                    } else if (sw.getPb().getSessionType().equals("st_from_time")) {
                        DebugUtils.logCrashFormat("todo");
                    } else if (sw.getPb().getSessionType().equals("st_to_time")) {
                        DateTime now = DateTime.now();
                        // Keeps the due time of day but moves it onto today's date. If that is
                        // already past, one rrule period is added. For example, due 07:00 with now
                        // 09:30 and a daily or null rrule gives tomorrow at 07:00. A weekly rule
                        // gives today plus seven days, not the original weekday.
                        DateTime due = new DateTime(sw.getDueTime()).withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).withDayOfMonth(now.getDayOfMonth());
                        if (due.isBefore(now)) {
                            String freqAndBy = sw.getRrule();
                            if (freqAndBy == null || freqAndBy.contains("FREQ=DAILY")) {
                                due = due.plusDays(1);
                            } else if (freqAndBy.contains("FREQ=WEEKLY")) {
                                due = due.plusWeeks(1);
                            } else if (freqAndBy.contains("FREQ=MONTHLY")) {
                                due = due.plusMonths(1);
                            } else if (freqAndBy.contains("FREQ=YEARLY")) {
                                due = due.plusYears(1);
                            } else {
                                // An unrecognized FREQ leaves due in the past, and the checks that
                                // follow report it.
                                DebugUtils.logCrashFormat("todo: %s", freqAndBy);
                            }
                        }
                        DebugUtils.assertWithMessage(due.isAfter(now), "%s", due);
                        DebugUtils.assertWithMessage(due.getMillis() > System.currentTimeMillis(), "due not in the future");
                        sw_.updateDue(due.getMillis(), true);
                    } else {
                        DebugUtils.assertWithMessage(sw.getPb().getSessionType().equals("st_interval") || sw.getPb().getSessionType().equals("st_stopwatch"), "%s", sw);
                        // Interval and stopwatch sessions carry their interval over to the target.
                        long interval = sw.getInterval();
                        sw_.setInterval(interval);
                    }
                    DebugUtils.assertCondition(sw_.getPb() != null);
                    // Message 265 always uses op 992 here, whatever the session type.
                    SessionUtil.sendSessionMessageDelayed(265, 992, 0, null, uxCall.getTimestamp(), sw_, 0, true);
                } else {
                    SessionUtil.sendSessionMessage(241, sw.getStartTime(), 0);
                }
                // Both branches end by checking alarm volume and passing the session to the sound
                // player.
                AlarmSoundPlayer.getInstance().checkVolume();
                AlarmSoundPlayer.getInstance().onSessionUpdated(sw);
            }

            @Override
            public void onNotFound(long sessionId) {
                // A session id that is not found is only logged.
                DebugUtils.logCrashFormat("%s", sessionId);
            }
        });
    }




    /**
     * Restarts a session from the call's capsule: the capsule is applied, the session is prepared
     * at the call's timestamp, and an optional child session is set to state 14. Message 272 then
     * reports action 3, with 5 as its delay-related argument.
     */
    private SessionWrapper replaySession(Context context, UxCall call) {
        long sessionId = call.getSessionId();
        SessionCapsule capsule = call.getSessionCapsule();
        SessionWrapper sw = SessionCache.getOrCreateSession(sessionId);
        SessionUtil.applyCapsule(sw, capsule);
        if ("st_interval".equals(sw.getSessionType())) {
            // For interval sessions, the capsule's start time is expected to equal the call
            // timestamp, since the session is prepared at that timestamp.
            DebugUtils.assertWithMessage(call.getSessionCapsule().getStartTime() == call.getTimestamp(), "%s != %s \n %s",
                    call.getSessionCapsule().getStartTime(), call.getTimestamp(), TextFormat.shortDebugString(call));
        }
        SessionCache.prepareSession(sw, call.getTimestamp());
        if (call.hasChildToDismiss()) {
            SessionCache.getOrCreateSession(call.getChildToDismiss()).setStateInternal(
                    14, call.getTimestamp(), true, true);
        }
        SessionUtil.sendSessionMessageDelayed(272, 3, 0, null, call.getTimestamp(), sw, 5, true);
        TSBgService.sendUpdate(call.getSessionId(), true);
        // Marks the service lifecycle in crash logs so a later report shows that a replay
        // happened.
        CrashlyticsWrapper.setString("service_lifecycle", "replay_same_session_back2back");
        return sw;
    }

    /**
     * Snoozing either spawns a new session due later or reuses the same one. For states other than
     * 31 and 41 it spawns, and the original moves to state 16 unless it has an active repeat. For
     * states 31 and 41 the session itself is reused with its start time moved to the call
     * timestamp. The original is always returned.
     */
    public SessionWrapper snoozeSession(UxCall call) {
        DebugUtils.assertWithMessage(2 != call.getEventType(), "alt snooze not implemented");
        long timestampForNextAlarm = call.getTimestamp();
        long origSessionId = call.getSessionId();
        SessionWrapper snoozedSession = SessionCache.getOrCreateSession(origSessionId);
        final SessionWrapper created;
        if (snoozedSession.getState() != 31 && snoozedSession.getState() != 41) {
            created = snoozedSession.spawnWithDue(timestampForNextAlarm);
            if (!snoozedSession.hasActiveRepeat()) {
                snoozedSession.setStateInternal(16, call.getTimestamp(), true, true);
            }
        } else {
            snoozedSession.setStartTime(timestampForNextAlarm);
            created = snoozedSession;
        }
        DebugUtils.assertWithMessage(call.hasOperationId(), "need to get snooze time");
        long opId = call.getOperationId();
        // The new due time is the call timestamp plus the operation's snooze duration. For
        // example, timestamp 1000000 plus a 300000 ms snooze gives 1300000.
        long nextDueTime = timestampForNextAlarm + OperationsHelper.getOperation(opId).getSnoozeDuration();
        if (Debug.isDebuggerConnected()) {
            // under a debugger the snooze always ends 30 minutes from now
            nextDueTime = System.currentTimeMillis() + 1000 * 60 * 30;
        }
        DebugUtils.assertCondition(nextDueTime > System.currentTimeMillis());
        created.updateDue(nextDueTime, true);
        // Expiration equals due, and the interval spans from getStartTime2 to the new due time, so
        // the created session ends exactly when the snooze does.
        created.setExpiration(nextDueTime);
        created.setInterval(nextDueTime - created.getStartTime2());
        // The created session continues the original's cycle number instead of starting over.
        created.setCycleNumber(snoozedSession.getCycleNumber());
        CrashlyticsWrapper.setString("service_lifecycle", "start from snooze");
        DebugUtils.assertWithMessage(call.getSessionCapsule().getStartTime() == call.getTimestamp(), TextFormat.shortDebugString(call));
        SessionCache.prepareSession(created, call.getTimestamp());
        // The created session is expected to be in SessionCache lists after prepareSession, keyed
        // by its start time.
        DebugUtils.assertWithMessage(SessionCache.isInLists(created.getStartTime()), "if ever failed, need to cache it here");
        // Only the original session is written here. The created one is passed on through
        // prepareSession and message 272.
        SessionDatabase.getInstance().updateSession(snoozedSession, System.currentTimeMillis());

        final SessionCapsule capsuleBuilder_ = call.getSessionCapsule();

        // The capsule checks are skipped under a debugger because the debugger due time above no
        // longer matches the capsule.
        if (!Debug.isDebuggerConnected()) {
            DebugUtils.assertWithMessage(capsuleBuilder_.getDueTime() == created.getDueTime(), "%d!=%d", capsuleBuilder_.getDueTime(), created.getDueTime());
            DebugUtils.assertWithMessage(capsuleBuilder_.getExpiration() == created.getExpiration(), "%d!=%d", capsuleBuilder_.getExpiration(), created.getExpiration());
        }

        DebugUtils.assertCondition(capsuleBuilder_.hasCycleNumber());
        SessionUtil.sendSessionMessageDelayed(272, 4, 0, null, call.getTimestamp(), created, 5, true);
        TSBgService.sendUpdate(origSessionId, true);
        DebugUtils.assertCondition(call.hasTimestamp());

        int t1 = snoozedSession.getState();
        // When the original was moved to state 16 above, its variables are updated as a
        // dismiss-or-snooze with 1. A spawned case whose original kept another state, such as one
        // with an active repeat, is only logged.
        if (t1 != 31 && t1 != 41) {
            if (t1 == 16) {
                snoozedSession.getPb().doUpdateVariablesOnDismissOrSnooze(snoozedSession, call.getTimestamp(), 1);
            } else {
                DebugUtils.logCrashFormat("not supposed to be here. %s", snoozedSession);
            }
        } else {
            DebugUtils.assertWithMessage(created.getDueTime() > System.currentTimeMillis(), "todo? %s", created);
        }


        return snoozedSession;
    }

    /**
     * A session in state 31 is marked done at the call timestamp, and its flag is cleared under
     * its start time. Any other state instead runs the model's dismiss-or-snooze update with 1.
     */
    private SessionWrapper dismissSession(UxCall uxCall) {
        DebugUtils.assertWithMessage(uxCall.hasSessionId(), "%s", uxCall);
        long alertedSessionId = uxCall.getSessionId();
        SessionWrapper alertedSession = SessionCache.getOrCreateSession(alertedSessionId);
        DebugUtils.assertCondition(alertedSession != null);
        DebugUtils.assertWithMessage(uxCall.hasTimestamp(), "%s", uxCall);
        if (alertedSession.getState() == 31) {
            alertedSession.markDone(uxCall.getTimestamp());
            SessionDatabase.getInstance().setSessionFlag(alertedSession.getStartTime(), false);
        } else {
            alertedSession.getPb().doUpdateVariablesOnDismissOrSnooze(alertedSession, uxCall.getTimestamp(), 1);
        }
        return alertedSession;
    }

    /**
     * Applies a tick at the call's timestamp rather than the current time, then saves the session.
     */
    private void updateSessionState(UxCall uxCall) {
        DebugUtils.assertWithMessage(uxCall.hasSessionId(), "%s", uxCall);
        long sessionId = uxCall.getSessionId();
        SessionWrapper sw = SessionCache.getOrCreateSession(sessionId);
        DebugUtils.assertCondition(sw != null);
        DebugUtils.assertWithMessage(uxCall.hasTimestamp(), "%s", uxCall);
        sw.handleTick(uxCall.getTimestamp());
        SessionDatabase.getInstance().saveSession(sw, false);
    }

    /**
     * Deletes from the database by timestamp, then expires cached sessions before that timestamp,
     * so the cache does not hold entries the database no longer has.
     */
    private void deleteSession(long timestamp) {
        SessionDatabase.getInstance().deleteSession(timestamp);
        SessionCache.getInstance().expireSessionsBefore(timestamp);
        TSBgService.sendUpdate(-1, true);
    }

    /**
     * Acts only when the state is not 2, so repeating a stop on an already stopped session changes
     * nothing. On a stop, the session is marked clicked and saved before message 272 reports
     * action 9. That message carries the event type and the callback signal as a string, or null
     * when the call has no signal.
     */
    private SessionWrapper stopSession(UxCall uxCall) {
        SessionWrapper stoppedSession = SessionCache.getOrCreateSession(uxCall.getSessionId());;
        DebugUtils.assertCondition(stoppedSession != null);
        if (stoppedSession.getState() != 2) {
            DebugUtils.assertWithMessage(stoppedSession.getState() != 2, "Already stopped...? %s", stoppedSession);
            SessionCache.dumpState("doStop");
            stoppedSession.markClicked(uxCall.getTimestamp());
            SessionDatabase.getInstance().saveSession(stoppedSession, false);
            String eventId = uxCall.hasCallbackSignal() ? Integer.toString(uxCall.getCallbackSignal()) : null;
            SessionUtil.sendSessionMessageDelayed(272, 9, uxCall.getEventType(), eventId, uxCall.getTimestamp(), stoppedSession, 0, true);
            TSBgService.sendUpdate(-1, true);
        }
        return stoppedSession;
    }

    /**
     * Acts only when the state is neither 50 nor 36, so repeating a pause changes nothing. The
     * session is marked paused and given the capsule's interval, then due, time advance,
     * expiration and start time are zeroed before it is saved and message 272 reports action 10.
     */
    private SessionWrapper pauseSession(UxCall uxCall) {
        SessionWrapper pausedSession = SessionCache.getOrCreateSession(uxCall.getSessionId());;
        DebugUtils.assertCondition(pausedSession != null);
        if (pausedSession.getState() != 50 && pausedSession.getState() != 36) {
            DebugUtils.assertWithMessage(pausedSession.getState() != 50 && pausedSession.getState() != 36, "Already paused...? %s", pausedSession);
            SessionCache.dumpState("doPause");
            pausedSession.markPaused(uxCall.getTimestamp(), false);
            pausedSession.setInterval(uxCall.getSessionCapsule().getInterval());
            pausedSession.updateDue(0, false);
            pausedSession.onTimeAdvance(0);
            pausedSession.setExpiration(0);
            pausedSession.setStartTime(0);
            SessionDatabase.getInstance().saveSession(pausedSession, false);
            SessionUtil.sendSessionMessageDelayed(272, 10, 0, null, uxCall.getTimestamp(), pausedSession, 0, true);
            TSBgService.sendUpdate(-1, true);
        }
        return pausedSession;
    }
}
