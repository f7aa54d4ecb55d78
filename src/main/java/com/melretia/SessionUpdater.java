/*
 * Activates a stopwatch model from a UX call, reusing the cached StopwatchSession2 for the call's
 * session id when there is one and otherwise building a new one. The model is saved first if it
 * has no key. The session then gets the timer parent, the activation variables and the model's
 * active state. It is saved, and the background service and message queue are notified.
 */
package com.melretia;

import com.evvivio.util.SessionUtil;
import com.evvivio.util.WakeLocks;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession;
import com.melretia.model.StopwatchSession2;
import com.melretia.pb.PBL;

public class SessionUpdater {
    protected static final String TAG = SessionUpdater.class.getSimpleName();
    public static SessionWrapper updateOrCreateSession(final PBL.UxCall call, SessionModel sModel) {
        DebugUtils.assertWithMessage(sModel instanceof StopwatchSession, "%s", sModel.getClass());
        DebugUtils.assertWithMessage(call.hasParentSessionId(), "no parent id: %d", call.getParentSessionId());
        if (sModel.getPbKey() == 0L) {
            SessionDatabase.getInstance().saveSessionPb(null, sModel, 0);
        }

        StopwatchSession2 sw0 = null;
        // A missing session id or -1 means a new session is built. A cached session of another
        // type is reported through logCrash and replaced by a new one.
        if (call.hasSessionId() && call.getSessionId() != -1L) {
            SessionWrapper cached = SessionCache.getOrCreateSession(call.getSessionId());
            if (cached instanceof StopwatchSession2) {
                sw0 = (StopwatchSession2) cached;
            } else {
                sw0 = null;
                DebugUtils.logCrash();
            }
        }
        if (sw0 == null) {
            sw0 = new StopwatchSession2(sModel);
        } else {
            // A reused session is rebound to the current model rather than recreated, so its
            // cached identity is kept.
            sw0.setPbWrapper(sModel);
        }

        DebugUtils.assertWithMessage(sw0.getPbKey() != 0L, "check why. %s, %s", sw0.debugId(), sModel.toShortString());
        sw0.setTimerId(call.getParentSessionId());
        sModel.calcSetSwVarsForActivation_FromUX(sw0, call);
        // Unlike SessionCreator, the active state is set whatever the session's current state is.
        sw0.setStateInternal(sModel.getActiveStateByRepeatType(), call.getTimestamp(), true, false);
        SessionDatabase.getInstance().saveSession(sw0, true);
        TSBgService.sendUpdate(-1L, true);
        SessionUtil.sendSessionMessageDelayed(272, 8, 0, null, call.getTimestamp(), sw0, 0L, true);
        WakeLocks.checkNoWakeLocks();
        return sw0;
    }

}
