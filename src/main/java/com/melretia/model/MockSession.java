/*
 * A sample session with fixed answers: never ready, state 40, a three-hour interval and a start
 * time of -99999. Its due, mid-due and effective-due getters all return one end time fixed at
 * construction, and getTimeToMid counts down to it. Calls that would change state or visuals log
 * through DebugUtils.logCrashFormat and change nothing.
 */
package com.melretia.model;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.melretia.DebugUtils;

public class MockSession extends SessionWrapper {
    /**
     * Set once, 9,296,000 ms (2 h 34 min 56 s) after construction; nothing in this class updates
     * it later.
     */
    private long endTime = System.currentTimeMillis() + 7200000L + 2040000L + 56000L;

    public MockSession() {
        super(1L);
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public long getStartTime() {
        return -99999L;
    }


    @Override
    public int getState() {
        return 40;
    }

    @Override
    public long getInterval() {
        return 10800000L;
    }

    @Override
    public void setStateInternal(int state, long ts, boolean isCallerUI, boolean isCommit) {
        DebugUtils.logCrashFormat("mockup");
    }

    @Override
    public boolean requestState(int state, long asOf) {
        DebugUtils.logCrashFormat("mockup");
        return false;
    }


    @Override
    public void setDirty(boolean isDirty) {
    }

    @Override
    public void resetVisuals() {
        DebugUtils.logCrashFormat("mockup");
    }

    @Override
    public long getDueTime() {
        return endTime;
    }

    @Override
    public long getMidDueIfFuture() {
        return endTime;
    }

    @Override
    public long getTimeToMid() {
        // Goes below zero once the end time has passed, e.g. -1,000 one second after it.
        return endTime - System.currentTimeMillis();
    }

    @Override
    public String getLabel() {
        return "Sample Session";
    }


    @Override
    public boolean isSnoozable2() {
        return false;
    }

    @Override
    public String toString() {
        // Reads pbWrapper once into a local so the null check and the calls below all use the same
        // reference.
        final SessionModel pb3 = pbWrapper;
        final StringBuilder sb = DebugUtils.obtainBuilder();
        sb.append("Mockup-Session ");
        sb.append("∮").append(getStartTime()).append("/∮ₚ").append(sessionId);
        long pbKey2 = getPbKey();
        if (null != pb3) {
            if (pb3.isEditable()) sb.append(" [B⚒]⚷");
            else sb.append(" [⌂]⚷");
            sb.append(pbKey2);
            // Also appends the model's own key, but only when it differs from getPbKey().
            if (pb3.getPbKey() != pbKey2) sb.append("!=⚷").append(pb3.getPbKey());
            sb.append("/⚷ₚ").append(pb3.getParentPbKey());
        } else {
            sb.append(" ⚷").append(pbKey2);
            sb.append("/-null_cached_pb-");
        }
        sb.append(" #").append(hashCode());

        final String debugMessage = sb.toString();
        // The text is taken out before the builder goes back to DebugUtils for reuse.
        DebugUtils.releaseBuilder(sb);
        return debugMessage;
    }

    @Override
    public String getSessionType() {
        return "st_interval";
    }

    @Override
    public Icon getIcon() {
        return SvgCache.getSvgByKey("type_interval");
    }

    @Override
    public long getEffectiveDue() {
        return endTime;
    }


}
