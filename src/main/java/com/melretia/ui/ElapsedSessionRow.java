/*
 * Draws a row whose time counts upward. updateState hides the progress, cycle, from-time, past-due
 * and state views, leaving only timeText, which it fills with the remaining time when the session
 * has data. computeRefreshDelay rewrites timeText from the active time while the session is active
 * and returns the next tick interval. getListableRowId delegates to computeRefreshDelay, so asking
 * for the row id also redraws the time.
 */
package com.melretia.ui;

import android.content.Context;

import com.evvivio.util.TimeFormatter;
import com.evvivio.util.RecurrenceUtils;
import com.melretia.SessionCache;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

public class ElapsedSessionRow extends SessionRow{
    protected static final String logTag8 = ElapsedSessionRow.class.getSimpleName();
    public ElapsedSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }
    
    
    @Override
    long computeRefreshDelay() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        // -1 is returned when the session is inactive or its active time is negative, and in those
        // cases the text is left untouched.
        long delay = -1;

        if (sw == null)  {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
            // A missing session is logged and checked again after 20 seconds.
            delay = 20000;
        } else {
            long due = sw.getActiveTime();
            if (sw.isActive() && (due >= 0)) {
                // The tick interval is computed from the same active time that is written into
                // timeText, so the next redraw lines up with the shown value.
                delay = RecurrenceUtils.getTickInterval(due, true);

                StringBuilder sb = DebugUtils.obtainBuilder();
                TimeFormatter.appendDuration(sb, due, true, 0);
                timeText.setText(sb);
                DebugUtils.releaseBuilder(sb);
            }
        }

        return delay;
    }
    
    
    @Override
    public void updateState() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %s", listable);
        } else {
            // The cycle number is cleared and the divider and total are hidden, so this row never
            // shows repetition.
            cycleNoText.setText("");
            cyclesDivider.setVisibility(GONE);
            cyclesTotalText.setVisibility(GONE);
            progressBar.setVisibility(GONE);

            timeText.setVisibility(VISIBLE);
            fromTimeText.setVisibility(GONE);
            pastDueText.setVisibility(GONE);

            stateText.setVisibility(GONE);
            
            if (sw.hasPb()) { // only show when there is data
                StringBuilder sb = DebugUtils.obtainBuilder();
                TimeFormatter.appendDuration(sb, sw.getRemainingMillis(false), true, 0);
                timeText.setText(sb);
                DebugUtils.releaseBuilder(sb);
            }
        }
    }

    
    @Override
    public long getListableRowId() {
        return computeRefreshDelay();
    }

}
