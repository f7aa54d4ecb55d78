/*
 * Draws a row for a missed session. updateState shows the past-due text and a repetition summary
 * in stateText, then triggers computeRefreshDelay through getListableRowId. computeRefreshDelay
 * writes the time since the theoretical start into pastDueText and returns the next tick delay.
 * When the session is not cached, it asks SessionCache to load it and checks again after 10
 * seconds. A change in window visibility also triggers a recompute.
 */
package com.melretia.ui;

import android.content.Context;
import android.util.Log;

import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.evvivio.util.RecurrenceUtils;
import com.melretia.SessionCache;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class MissedSessionRow extends SessionRow {
    protected static final String logTag6 = MissedSessionRow.class.getSimpleName();
    private boolean enabled = false;
    int cachedState = -1;

    public MissedSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }


    @Override
    long computeRefreshDelay() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        long delay;


        if (sw == null) {
            // The assertion requires that the start time differs from DebugUtils.lastValue before
            // a reload is requested.
            DebugUtils.assertWithMessage(listable.getStartTime() != DebugUtils.lastValue, "%s was just deleted", listable.getStartTime());
            // The load is requested with null as the second argument; the next pass, 10 seconds
            // later, reads whatever the cache then holds.
            SessionCache.loadPb(listable.getStartTime(), null);
            delay = 10000;
        } else {
            delay = updateMissedTimer(sw);
            PB.SessionRepetition repetition = sw.getRepetition2();
            if (repetition!=null && repetition.getTotalCycles() == 1) {
            }

        }

        return delay;
    }


    /**
     * Reads the session from the cache by start time. It returns the tick interval for the time
     * since the theoretical start, after writing that time into pastDueText. If the session is
     * missing, it returns the time left until the next whole multiple of a day in epoch
     * milliseconds; for example, when now % 86400000 is 86000000, the result is 400000.
     */
    private long updateMissedTimer(final SessionWrapper sw) {
        long due;
        final SessionWrapper sw1 = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw1 == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
            long midnight = 86400000L;
            due =  midnight-(System.currentTimeMillis() % midnight ) ;
        } else {
            // The missed time counts from the theoretical start; a value of zero or less is logged
            // as an error.
            due = System.currentTimeMillis() - sw1.getTheoreticalStart();
            if (due <= 0) {
                Log.e(logTag6, "bad state. " + sw1);
            }
            StringBuilder sb = DebugUtils.obtainBuilder();
            if (due < 0) {
                // With Java assertions disabled, a negative value goes on to show the missed
                // string followed by its absolute duration.
                assert false : due;
                sb.append(ResStrings.getString(R.string.alert_missed))
                        .append(" ");
                TimeFormatter.appendDuration(sb, -due, true, 1);

            } else {
                TimeFormatter.appendDuration(sb, due, true, 1);
            }
            pastDueText.setText(sb);
            DebugUtils.releaseBuilder(sb);
            // due is reused to return the tick interval instead of the elapsed time.
            due = RecurrenceUtils.getTickInterval(due, true);
        }

        return due;

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The returned value is dropped; the call is made so pastDueText is recomputed.
        getListableRowId();

    }


    @Override
    public void updateState() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
        } else {
            progressBar.setVisibility(GONE);
            timeText.setVisibility(GONE);
            repeatText.setVisibility(GONE);
            pastDueText.setVisibility(VISIBLE);
            fromTimeText.setVisibility(GONE);

            stateText.setVisibility(VISIBLE);
            // stateText shows the repetition summary built with its first flag set to true and the
            // other three set to false.
            stateText.setText(sw.buildRepetitionText(true, false, false, false));

            getListableRowId();
        }
    }


    @Override
    public long getListableRowId() {
        return computeRefreshDelay();
    }

}
