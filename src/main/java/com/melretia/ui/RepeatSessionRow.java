/*
 * Shows a stopwatch session in the shared session row layout, looking the session up in
 * SessionCache by the row's start time. updateState() hides the countdown-only views and fills in
 * the repetition text. computeRefreshDelay() writes the elapsed time and tells the base row how
 * long to wait before calling it again.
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
 * Row for a stopwatch: the time text shows the time counted so far and the state text its
 * repetition. Only a running stopwatch is redrawn on a timer.
 */
public class RepeatSessionRow extends SessionRow {
    protected static final String logTag11 = RepeatSessionRow.class.getSimpleName();

    public RepeatSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }

    @Override
    long computeRefreshDelay() {
        // The session is looked up fresh on every tick. If it has left the cache, the row sets no
        // time text and asks to be retried after 20000 ms.
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
            return 20000;
        }
        final long elapsed = sw.getActiveTime();
        // The builder is borrowed from the DebugUtils pool and must be released once the text is
        // set.
        final StringBuilder sb = DebugUtils.obtainBuilder();
        TimeFormatter.appendDuration(sb, elapsed, true, 0);
        timeText.setText(sb);
        DebugUtils.releaseBuilder(sb);
        // A stopped stopwatch returns -1 and gets no further timer. A running one waits the
        // interval RecurrenceUtils picks for the elapsed time.
        return sw.isActive() ? RecurrenceUtils.getTickInterval(elapsed, false) : -1;
    }

    @Override
    void updateState() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %s", listable);
            return;
        }
        progressBar.setVisibility(GONE);
        cycleNoText.setText("");
        cyclesDivider.setVisibility(GONE);
        cyclesTotalText.setVisibility(GONE);
        repeatText.setVisibility(GONE);
        pastDueText.setVisibility(GONE);
        fromTimeText.setVisibility(GONE);

        timeText.setVisibility(VISIBLE);
        stateText.setVisibility(VISIBLE);
        stateText.setText(sw.buildRepetitionText(false, true, false, true));
    }

    @Override
    public long getListableRowId() {
        return computeRefreshDelay();
    }
}
