/*
 * Declares the hooks through which a listener receives session updates and timeout notices,
 * alongside a priority and a readiness flag.
 */
package com.melretia;

import com.melretia.model.SessionModel;
import com.melretia.pb.PB;

public interface SessionCallback {

        int getPriority();

        boolean isReady();

        void onSessionUpdate(long eventType, PB.SessionPb s2, SessionModel model);

        void onTimeout(long requestedNextExec);

}
