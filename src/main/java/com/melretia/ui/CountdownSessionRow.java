/*
 * Renders a countdown or time-since session in a list row. updateState sets which texts are
 * visible and then calls getListableRowId. That call runs computeRefreshDelay, which picks
 * computeSinceDelay or computeDueDelay to fill the text and return the milliseconds until the next
 * refresh. Each call looks the session up in SessionCache by the row's start time; a missing one
 * triggers a fetch and a retry after 10000 ms.
 */
package com.melretia.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.evvivio.util.RecurrenceUtils;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class CountdownSessionRow extends SessionRow {
    @SuppressWarnings("hiding")
    protected static final String logTag = CountdownSessionRow.class.getSimpleName();

    public CountdownSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }

    /**
     * Shows the time elapsed since the session start in pastDueText and returns the tick interval
     * for that distance; with no session it waits until the next epoch-day boundary.
     */
    private long computeSinceDelay() {
        long countdownInterval;
        SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
            countdownInterval = 86400000 - (System.currentTimeMillis() % 86400000);
        } else {
            long deltaTime = System.currentTimeMillis() - sw.getStartTime2();
            if (deltaTime <= 0)
                Log.i(logTag, "negative time since. so it's time to " + sw);

            final StringBuilder deltaString = DebugUtils.obtainBuilder();
            // A start still in the future gives a negative delta, written as the future label
            // followed by its absolute duration.
            if (deltaTime < 0) {
                final String toFuture = ResStrings.getString(R.string.to_future_delta_time);
                deltaString.append(toFuture);
                deltaString.append(" ");
                TimeFormatter.appendDuration(deltaString, -deltaTime, true, 1);
            } else {
                TimeFormatter.appendDuration(deltaString, deltaTime, true, 1);
            }
            pastDueText.setText(deltaString);
            DebugUtils.releaseBuilder(deltaString);
            countdownInterval = RecurrenceUtils.getTickInterval(deltaTime, true);
        }
        return countdownInterval;
    }

    /**
     * Shows the remaining or overdue time in timeText and updates the progress bar; returns 20000
     * with no session and -1 for an inactive one, before any text changes.
     */
    private long computeDueDelay() {
        long refreshDelay = 20000;
        SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
        } else {
            refreshDelay = -1;
            long dueDelay = sw.getTimeToDue();

            if (!sw.isActive())
                return refreshDelay;

            final int percent = sw.getProgressPercent();
            // A negative percent hides the bar; the visibility check avoids setting VISIBLE again
            // on each tick.
            if (percent < 0) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(percent);
            }

            final StringBuilder deltaString = DebugUtils.obtainBuilder();
            if (dueDelay >= 0) {
                TimeFormatter.appendDuration(deltaString, dueDelay, false, 1);
                refreshDelay = RecurrenceUtils.getTickInterval(dueDelay, false);
            } else {
                final String dueFormat = ResStrings.getString(R.string.due);
                deltaString.append(dueFormat);
                deltaString.append(" +");
                TimeFormatter.appendDuration(deltaString, -dueDelay, true, 0);
                refreshDelay = RecurrenceUtils.getTickInterval(-dueDelay, true);
            }
            timeText.setText(deltaString);
            DebugUtils.releaseBuilder(deltaString);
        }
        return refreshDelay;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        getListableRowId();
    }

    @Override
    public long getListableRowId() {
        long countdownInterval = computeRefreshDelay();
        return countdownInterval;
    }

    @Override
    long computeRefreshDelay() {
        // 10000 ms is returned only when the session is not cached yet.
        long countdownInterval = 10000;
        SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            // When the start time equals DebugUtils.lastValue, that value is reset to -2 instead
            // of fetching; any other miss requests the session.
            if (listable.getStartTime() == DebugUtils.lastValue)
                DebugUtils.lastValue = -2;
            else
                SessionCache.fetchSession(listable.getStartTime(), null);
        } else {
            // Sessions that are neither time-since nor countdown return -1.
            countdownInterval = -1;
            if (sw.isTimeSince()) {
                countdownInterval = computeSinceDelay();
            } else if (sw.isCountdown()) {
                countdownInterval = computeDueDelay();
            }

            PB.SessionRepetition rep = sw.getRepetition2();
            if (rep != null && rep.getTotalCycles() == 1) {
            }
        }
        return countdownInterval;
    }

    @Override
    public void updateState() {
        SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
            return;
        }
        // Hidden here and shown again by computeDueDelay when a progress percent exists, which
        // runs through the getListableRowId call at the end.
        progressBar.setVisibility(View.GONE);

        // Only countdowns use timeText; time-since rows show their text in pastDueText.
        timeText.setVisibility(sw.isCountdown() ? View.VISIBLE : View.GONE);
        repeatText.setVisibility(View.GONE);
        pastDueText.setVisibility(View.VISIBLE);
        fromTimeText.setVisibility(View.GONE);

        stateText.setVisibility(View.VISIBLE);
        stateText.setText(sw.buildRepetitionText(true, false, false, false));

        getListableRowId();
    }

}
