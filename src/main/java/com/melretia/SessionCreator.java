/*
 * Activates a session model from a UX call and returns the running session wrapper. A model with
 * no key is saved first, then wrapped as a timed or plain session, given its timer parent and
 * activation variables from the call, and moved into its active state. When the session cached
 * under that timer id is in state 36 and has the same key, the new session takes that id as its
 * second session id and drops the timer link. Afterwards the session is saved and the background
 * service, the message queue and the alarm player are notified.
 */
package com.melretia;

import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.WakeLocks;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.model.TimedSession;
import com.melretia.pb.PBL;

public class SessionCreator {
    protected static final String TAG = SessionCreator.class.getSimpleName();

    public static SessionWrapper createSession(final PBL.UxCall call, SessionModel sModel) {
        if (sModel.isEditable()) {
            DebugUtils.assertWithMessage(sModel.getPbKey() == 0L, "it's not zero id %s", sModel);
        }
        DebugUtils.assertWithMessage(sModel.hasSessionTimeDef(), "missing TimeDef");
        DebugUtils.assertWithMessage(call.hasParentSessionId(), "no parent id: %d", call.getParentSessionId());
        // A zero key means the model has not been saved yet, so it is stored before being wrapped.
        if (sModel.getPbKey() == 0L) {
            SessionDatabase.getInstance().saveSessionPb(null, sModel, 0L);
        }

        SessionWrapper sw0 = null;
        if (sModel.getSessionType().equals("st_from_time"))
            sw0 = new TimedSession(sModel);
        else
            sw0 = new SessionWrapper(sModel);
        // If the wrapper still reports key 0 after the save above, it is synced before the timer
        // id is set.
        if (sw0.getPbKey() == 0L) {
            sw0.syncPbKey();
        }
        sw0.setTimerId(call.getParentSessionId());
        DebugUtils.assertWithMessage(call.hasSessionCapsule(), "needs a session capsule: %s", call);
        sModel.calcSetSwVarsForActivation_FromUX(sw0, call);
        int activeStateByRepeatType = sModel.getActiveStateByRepeatType();
        // State 44 is kept as is. A snoozing session moves to state 41 unless it is already there.
        // Any state below 40 takes the model's active state for its repeat type. Other states at
        // 40 or above are left unchanged.
        if (sw0.getState() == 44) {
            DebugUtils.assertWithMessage(activeStateByRepeatType == 44, "%s", activeStateByRepeatType);
        } else if (sw0.isSnoozing()) {
            if (sw0.getState() != 41) {
                DebugUtils.assertWithMessage(activeStateByRepeatType == 31, "%s", activeStateByRepeatType);
                sw0.setStateInternal(41, call.getTimestamp(), true, false);
            }
        } else if (sw0.getState() < 40) {
            sw0.setStateInternal(activeStateByRepeatType, call.getTimestamp(), true, false);
        }

        // The parent is looked up only after the state change, so the relinking below applies to
        // an already activated session.
        SessionWrapper parent = SessionCache.getSessionOrNull(sw0.getTimerId());
        if (parent != null && parent.getState() == 36
                && parent.getPbKey() == sw0.getPbKey()) {
            sw0.setSessionId2(sw0.getTimerId());
            sw0.setTimerId(-1L);
            SessionCache.cacheSession(sw0);
        }
        sw0.saveIfDirty(true);
        DebugUtils.lastDuration = sw0.getStartTime();
        TSBgService.sendUpdate(-1L, true);
        // Message 272 is queued with argument 7 and the call timestamp; SessionUpdater sends the
        // same message with 8.
        SessionUtil.sendSessionMessageDelayed(272, 7, 0, null, call.getTimestamp(), sw0, 0L, true);
        AlarmSoundPlayer.getInstance().checkVolume();
        AlarmSoundPlayer.getInstance().onSessionUpdated(sw0);
        // Message 262 is sent only at ratingStatus 1, for intervals over 5 minutes (300000 ms), and when
        // countedUses mod 3 is 1.
        if (DebugUtils.ratingStatus == 1 && sw0.getInterval() > 1000L * 60L * 5L && TimingConfig.countedUses % 3 == 1) {
            SessionUtil.sendSessionMessage(262, null, 0L);
        }
        WakeLocks.checkNoWakeLocks();
        return sw0;
    }
}
