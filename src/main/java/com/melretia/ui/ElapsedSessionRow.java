package com.melretia.ui;

import android.content.Context;

import com.evvivio.util.TimeFormat;
import com.evvivio.util.Timing;
import com.melretia.SessionStore;
import com.melretia.Util;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

public class ElapsedSessionRow extends SessionRow{
    protected static final String logTag8 = ElapsedSessionRow.class.getSimpleName();
    public ElapsedSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }
    
    
    @Override
    long computeRefreshDelay() {
        final SessionWrapper sw = SessionStore.getSessionOrNull(listable.getSid());
        // Stays -1, meaning no timed refresh, unless the session is running with a non-negative
        // elapsed time.
        long delay = -1;

        if (sw == null)  {
            Util.logCrashFormat("null sw %d", listable.getSid());
            delay = 20000;
        } else {
            long due = sw.getElapsed();
            // Only a running session counts up; the elapsed time is written and the refresh delay
            // is derived from it.
            if (sw.isRunning() && (due >= 0)) {
                delay = Timing.refreshDelay(due, true);

                StringBuilder sb = Util.obtainBuilder();
                TimeFormat.appendDuration(sb, due, true, 0);
                timeText.setText(sb);
                Util.releaseBuilder(sb);
            }
        }

        return delay;
    }
    
    
    @Override
    public void updateState() {
        final SessionWrapper sw = SessionStore.getSessionOrNull(listable.getSid());
        if (sw == null) {
            Util.logCrashFormat("null sw %s", listable);
        } else {
            // Elapsed rows never show cycles, progress, past due or state; they are cleared
            // because rows can be reused.
            cycleNoText.setText("");
            cyclesDivider.setVisibility(GONE);
            cyclesTotalText.setVisibility(GONE);
            progressBar.setVisibility(GONE);

            timeText.setVisibility(VISIBLE);
            fromTimeText.setVisibility(GONE);
            pastDueText.setVisibility(GONE);

            stateText.setVisibility(GONE);
            
            // Without data the time text keeps its previous value.
            if (sw.hasData()) { // only show when there is data
                StringBuilder sb = Util.obtainBuilder();
                TimeFormat.appendDuration(sb, sw.getRemaining(), true, 0);
                timeText.setText(sb);
                Util.releaseBuilder(sb);
            }
        }
    }

    
    @Override
    public long getListableRowId() {
        return computeRefreshDelay();
    }

}
