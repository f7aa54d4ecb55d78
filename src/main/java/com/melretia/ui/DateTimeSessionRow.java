/*
 * updateState sets which views show and the repetition text. computeRefreshDelay writes the two
 * time texts and returns how long until they need redrawing, so the refresh pace follows the
 * distance to the moment. Both look the session up in SessionCache by the listable's start time.
 * getListableRowId and window visibility changes also route to computeRefreshDelay.
 */
package com.melretia.ui;

import android.content.Context;

import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

/**
 * Row for sessions set to a date and time: the time text shows the moment, the from-time text the
 * distance to it, with '-' before it and '+' after it. Sessions counting from a time use their
 * start, the others their due time.
 */
public class DateTimeSessionRow extends SessionRow {
    protected static final String logTag10 = DateTimeSessionRow.class.getSimpleName();

    public DateTimeSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }

    @Override
    long computeRefreshDelay() {
        // The cache is keyed by the listable's start time, the same key updateState uses.
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        // Polls every 10 s until the session is in the cache.
        if (sw == null) {
            SessionCache.fetchSession(listable.getStartTime(), null);
            return 10000;
        }
        // Only the st_from_time type uses getStartTime2; every other type counts to getDueTime.
        final long moment = "st_from_time".equals(sw.getSessionType()) ? sw.getStartTime2() : sw.getDueTime();
        final long delta = moment - System.currentTimeMillis();

        timeText.setText(TimeFormatter.formatAlarmTime(moment, true));
        final StringBuilder sb = DebugUtils.obtainBuilder();
        // Zero counts as ahead, so the exact moment shows '-' followed by a zero duration.
        sb.append(delta >= 0 ? '-' : '+');
        TimeFormatter.appendDuration(sb, Math.abs(delta), true, 1);
        fromTimeText.setText(sb);
        DebugUtils.releaseBuilder(sb);
        // getTickInterval gets the absolute distance and whether the moment is still ahead. For
        // example, 90 minutes before the moment it gets 5400000 and true.
        return RecurrenceUtils.getTickInterval(Math.abs(delta), delta >= 0);
    }

    @Override
    void updateState() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            // Without a cached session, every view keeps its previous state.
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
            return;
        }
        // These interval and repeat views come from the shared layout_row_session and are hidden
        // here. This row type only uses the time, from-time and state texts.
        progressBar.setVisibility(GONE);
        cycleNoText.setText("");
        cyclesDivider.setVisibility(GONE);
        cyclesTotalText.setVisibility(GONE);
        repeatText.setVisibility(GONE);
        pastDueText.setVisibility(GONE);

        timeText.setVisibility(VISIBLE);
        fromTimeText.setVisibility(VISIBLE);
        stateText.setVisibility(VISIBLE);
        stateText.setText(sw.buildRepetitionText(true, true, false, false));

        // This call is made only to write the time texts; the delay it returns is dropped.
        getListableRowId();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The texts are rewritten on every visibility change, so a row coming back on screen shows
        // the current distance.
        getListableRowId();
    }

    @Override
    public long getListableRowId() {
        // The returned value is the refresh delay in milliseconds from computeRefreshDelay, not an
        // id.
        return computeRefreshDelay();
    }
}
