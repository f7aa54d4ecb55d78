/*
 * Draws a paused session with a button, building on SessionRowView. bind sets the paused label and
 * wires historyIconView to resume or start the session. refreshContent writes the pause progress
 * as a percentage next to the full session duration, then sets the color strip and cycle count.
 * getListableRowId shows the projected finish time, which is now plus the full session duration,
 * before deferring to the parent.
 */
package com.melretia.ui;

import android.content.Context;
import android.view.View;

import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.evvivio.util.RecurrenceUtils;
import com.melretia.UXReceiver;
import com.melretia.DebugUtils;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionModel;
import com.melretia.model.IntervalSession;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

public class PausedSessionRow extends com.melretia.ui.SessionRowView {
    protected static final String logTag = PausedSessionRow.class.getSimpleName();
    public PausedSessionRow(Context context) {
        super(context, R.layout.clayout_row_with_button);
    }


    @Override
    public long getListableRowId() {
        final long timeNow = System.currentTimeMillis();
        final SessionModel pbW = getPbItem();
        if (pbW != null) {
            // Example: at 10:00 with a 25-minute session, the comment view reads the arrow
            // character followed by the formatted time of 10:25.
            timeCommentView.setText(DebugUtils.arrowChar + " " + TimeFormatter.formatTime(timeNow + RecurrenceUtils.getSessionDuration(pbW)));
        }

        return super.getListableRowId();
    }


    @Override
    public void bind(final SessionInfo info) {
        super.bind(info);
        SessionModel pbW = getPbItem();
        // Only startable wrappers are expected here; the click handler below casts to IntervalSession.
        DebugUtils.assertWithMessage(pbW instanceof IntervalSession, "%s", pbW);
        // stateView is null-checked because it may be absent from the inflated layout.
        if (stateView != null) {
            stateView.setVisibility(VISIBLE);
            stateView.setText(R.string.paused);
        }

        if (session != null) {
            historyIconView.setVisibility(VISIBLE);
            historyIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugUtils.logMessage("start another.. " + info);
                    SessionModel sw = getPbItem();
                        final long timeNow = System.currentTimeMillis();
                        if (sw != null) {

                            // For icon resource 36, the session is stamped with the click time,
                            // its timer id is set to its start time and sessionId2 is set to -1;
                            // these setters run before the UX call is generated from it and sent.
                            // Any other icon starts the session through IntervalSession, relying
                            // on the type asserted in bind.
                            if (info.getIconRes() == 36) {
                                DebugUtils.logMessage("clicked resume "+timeNow);
                                session.setClickTs(timeNow);
                                session.setTimerId(session.getStartTime());
                                session.setSessionId2(-1);
                                PBL.UxCall ux =  sw.onActivate_GenerateUxCall(session, timeNow);
                                UXReceiver.sendUxCall(getContext(), ux);
                            } else {
                                ((IntervalSession) sw).sendStartUx(getContext(), timeNow);
                            }
                        }
            }
            });
        } else {
            historyIconView.setVisibility(GONE);
        }
    }


    @Override
    long computeDelay() {
        // Returns the milliseconds since the last whole minute of epoch time, in the range 0 to
        // 59999.
        return System.currentTimeMillis() % 60000;
    }


    @Override
    public void refreshContent() {
        SessionModel pbW = getPbItem();
        if (pbW != null) {
            long sessionDuration = RecurrenceUtils.getSessionDuration(pbW);
            StringBuilder sb = DebugUtils.obtainBuilder();

            // Icon resources 36 and 50 use the comment view and put the percent text in stateView;
            // other icons put it in timeView.
            if (timeCommentView != null && ((item.getIconRes() == 36)||item.getIconRes() == 50)) {
                if (session==null) {
                    timeCommentView.setVisibility(GONE);

                    timeView.setText(R.string.loading);

                } else {
                    timeCommentView.setVisibility(VISIBLE);

                    long elapsed = session.getInterval();
                    DebugUtils.assertWithMessage(sessionDuration > 0, "pbW=(%s)", pbW);
                    DebugUtils.assertWithMessage(sessionDuration < 31536000000000L, "%d supposed to be duration. pbW=%s", sessionDuration, pbW);

                    // 100 * elapsed is computed in long before dividing, and a zero duration gives
                    // 100. Example: 15 minutes elapsed of 60 gives 25, and the text shows @75%
                    // followed by the 60-minute duration.
                    int percentage = sessionDuration==0?100:(int)(100*elapsed / sessionDuration);
                    sb.append(ResStrings.getString(R.string.paused)).append(" @").append(100-percentage).append("% ").append(DebugUtils.bulletChar).append(" ");
                    TimeFormatter.appendDuration(sb, sessionDuration, false, 1);
                    stateView.setText(sb);

                    // timeView gets the approximate elapsed interval, while the detailed figures
                    // go into stateView.
                    timeView.setText(TimeFormatter.formatApproxDuration(elapsed, true));
                }
            } else {
                timeCommentView.setVisibility(GONE);

                if (session == null) {
                    timeView.setText(R.string.loading);
                } else {
                    // In this branch session is read once it is loaded.
                    long elapsed  = session.getInterval();
                    // This branch shows the elapsed share directly, for example 25% in the case
                    // above, and 0 when the duration is zero.
                    sb.append(sessionDuration==0?0:(int)(100 * elapsed / sessionDuration)).append("% ").append(DebugUtils.bulletChar).append(" ");
                    TimeFormatter.appendDuration(sb, sessionDuration, false, 1);
                    timeView.setText(sb);
                }
            }
            // The builder is released once after both branches, including the loading paths that
            // leave it empty.
            DebugUtils.releaseBuilder(sb);

            colorView.setBackgroundColor(pbW.getSessionColor());
            setupRepetition(pbW.getRepetition());
        }
    }


    private void setupRepetition(PB.SessionRepetition repetition) {
        if (repetition != null && repetition.getTotalCycles() > 1) {
            // The text is the reset character, the total cycle count and a bullet; a null or
            // single-cycle repetition clears it.
            cyclesView.setText(String.format("%s%s %s", DebugUtils.resetChar, Long.toString(repetition.getTotalCycles()), DebugUtils.bulletChar));
        } else {
            cyclesView.setText("");
        }
    }
}
