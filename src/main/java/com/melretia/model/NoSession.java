/*
 * Stands for the absence of a session: the state, interval, mid-due, time-to-mid and progress
 * getters return zero, getStartTime returns -99999, and it is never ready or snoozable. The label
 * comes from the no_alarm string resource and the icon from the no_alarm SVG key; run does nothing
 * and setStateInternal only logs.
 */
package com.melretia.model;

import com.evvivio.svg.Icon;
import com.evvivio.svg.SvgCache;
import com.evvivio.util.ResStrings;
import com.melretia.DebugUtils;
import com.melretia.presenter.R;

public class NoSession extends SessionWrapper  {
    public NoSession() {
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

    final long startTime2 = 0;

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public long getInterval() {
        return 0;
    }

    @Override
    public void setDirty(boolean isDirty) {
    }

    @Override
    public long getMidDueIfFuture() {
        return 0;
    }

    @Override
    public long getTimeToMid() {
        return 0;
    }

    @Override
    public String getLabel() {
        return ResStrings.getString(R.string.no_alarm);
    }

    @Override
    public void setStateInternal(int state, long ts, boolean isCallerUI, boolean isCommit) {
        DebugUtils.logCrashFormat("no-session");
    }

    @Override
    protected boolean isSnoozable2() {
        return false;
    }

    @Override
    public String toString() {
        // Includes hashCode so separate instances can be told apart in logs.
        return "No-Session " + hashCode();
    }

    @Override
    public int getProgressPercent() {
        return 0;
    }

    @Override
    public Icon getIcon() {
        return SvgCache.getSvgByKey("no_alarm");
    }
    @Override
    public void run() {
        // do nothing here
    }

}
