/*
 * Draws a session row from the session that SessionCache holds under the bound item's start time.
 * updateState decides which time, state and label views are shown, then calls updateRepetition to
 * fill the cycle counter views. computeRefreshDelay rewrites the ticking time text and returns how
 * long to wait before the next redraw. Each method reads the session from the cache again instead
 * of keeping it. If the session is missing, updateState and updateRepetition log and leave the
 * views as they were, and computeRefreshDelay returns a fixed 20-second delay.
 */
package com.melretia.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.Log;

import com.evvivio.svg.SvgDrawable;
import com.evvivio.svg.SvgCache;
import com.evvivio.svg.Icon;
import com.evvivio.util.ResStrings;
import com.evvivio.util.TimeFormatter;
import com.evvivio.util.RecurrenceUtils;
import com.melretia.SessionCache;
import com.melretia.DebugUtils;
import com.melretia.model.SessionStateHelper;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class ActiveSessionRow extends SessionRow {
    protected static final String logTag7 = ActiveSessionRow.class.getSimpleName();

    public ActiveSessionRow(Context context) {
        super(context, R.layout.layout_row_session);
    }


    @Override
    long computeRefreshDelay() {
        // The session is looked up again on every tick, so the text follows whatever the cache
        // holds now.
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        long delay;
        if (sw == null) {
            // With no cached session, no view is touched and the row checks again after 20
            // seconds.
            delay = 20000;
        }  else {
            // -1 is the result whenever the session is neither active nor in states 22 through 30,
            // and no tick interval is computed then.
            delay = -1;
            // getTimeToDue is signed: zero or more is time still left, and a negative value is how
            // far the due moment has passed.
            long elapsed = sw.getTimeToDue();

            if (sw.isActive()) {
                final int progress = sw.getProgressPercent();

                // A negative percent hides the bar instead of being passed to setProgress.
                if (progress < 0) {
                    progressBar.setVisibility(GONE);
                } else {
                    // Visibility is only written when it differs, so ticks that keep the bar
                    // visible skip the call.
                    if (progressBar.getVisibility() != VISIBLE) {
                        progressBar.setVisibility(VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }

                StringBuilder sb = DebugUtils.obtainBuilder();
                // Example: with 90000 ms left, the text is 90000 formatted forward and the tick
                // interval is the one chosen for 90000; at -90000 the text becomes the due string,
                // " +", and 90000 formatted with the flag set to true.
                if (elapsed >= 0) {
                    TimeFormatter.appendDuration(sb, elapsed, false, 1);
                    delay = RecurrenceUtils.getTickInterval(elapsed, false);
                } else {
                    sb.append(ResStrings.getString(R.string.due)).append(" +");
                    // The value is negated so the formatter and the tick calculation both receive
                    // a non-negative duration.
                    TimeFormatter.appendDuration(sb, -elapsed, true, 0);
                    delay = RecurrenceUtils.getTickInterval(-elapsed, true);
                }
                timeText.setText(sb);
                DebugUtils.releaseBuilder(sb);

            } else if ((sw.getState() >= 22) && (sw.getState() <= 30) ) {
                // For an inactive session in states 22 through 30 inclusive, the time is
                // recomputed as the time since the due time, and the getTimeToDue value is
                // discarded.
                elapsed = System.currentTimeMillis() - sw.getDueTime();
                if (elapsed < 0) {
                    // A due time up to 5 seconds ahead of now passes silently, and a later one
                    // only logs a warning; either way the row checks again after one second.
                    if (elapsed <= -5000) {
                        Log.w(logTag7, "DISABLED ASSERTION. Is it ok that state is " + sw.getState() + " and due is not in the past? " + sw.getDueTime() + " now=" + System.currentTimeMillis());
                    }
                    delay = 1000;
                } else {
                    StringBuilder sb = DebugUtils.obtainBuilder();
                    TimeFormatter.appendDuration(sb, elapsed, true, 1);
                    // The time since due goes into fromTimeText, which updateState makes visible
                    // for this same state range.
                    fromTimeText.setText(sb);
                    DebugUtils.releaseBuilder(sb);
                    delay = RecurrenceUtils.getTickInterval(elapsed, true);
                }
            }
        }

        return delay;
    }


    /**
     * With data present, states 22 through 30 show the past-due text, an interval icon and
     * fromTimeText while hiding timeText. Other states with data show the remaining time. Sessions
     * without data show the bar and timeText. After that it sets stateText, the snooze marker on
     * the label and the cycle views.
     */
    @Override
    public void updateState() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            // When the session is gone the method returns early, so every view keeps what it
            // showed before.
            DebugUtils.logCrashFormat("null sw %dm can I use tag in this case?", listable.getStartTime(), getTag());
            return;
        } else {
            if (sw.hasPb()) { // only show when there is data
                // The bar starts hidden here, but computeRefreshDelay shows it again for an active
                // session with a non-negative percent.
                progressBar.setVisibility(GONE);

                if (sw.getState() >= 22 && sw.getState() <= 30) {
                    // fromTimeText
                    fromTimeText.setVisibility(VISIBLE);

                    // timeText
                    Icon icon = SvgCache.getSvgByKey("PBKEY_INTERVAL");
                    // setCompoundDrawables draws with the bounds already set on the drawable,
                    // unlike the WithIntrinsicBounds form used further down.
                    SvgDrawable svgDrawable = new SvgDrawable(icon);
                    timeText.setCompoundDrawables(svgDrawable, null, null, null);

                    // pastDueText
                    pastDueText.setVisibility(VISIBLE);
                    pastDueText.setText(ResStrings.getSingleLineString(R.string.past_due));
                    // No other branch clears timeText's compound drawables, so the interval icon
                    // stays on it when a later refresh makes timeText visible again.
                    timeText.setVisibility(GONE);

                } else {
                    // timeText
                    timeText.setVisibility(VISIBLE);

                    StringBuilder sb = DebugUtils.obtainBuilder();
                    TimeFormatter.appendDuration(sb, sw.getRemainingMillis(false), false, 0);
                    timeText.setText(sb);
                    DebugUtils.releaseBuilder(sb);

                    // fromTimeText
                    this.fromTimeText.setVisibility(GONE);

                    // pastDueText
                    pastDueText.setVisibility(GONE);
                }
            } else {
                // Without data, the bar and timeText stay visible and the past-due and from-time
                // texts are hidden.
                progressBar.setVisibility(VISIBLE);
                timeText.setVisibility(VISIBLE);
                fromTimeText.setVisibility(GONE);
                pastDueText.setVisibility(GONE);
            }

            // stateText
            if (SessionStateHelper.hasDueTime(sw.getState())) {
                // States that SessionStateHelper reports as having a due time show the clock time
                // of that due time; the zero resource ids remove arrows left by the last branch on
                // an earlier update.
                stateText.setVisibility(VISIBLE);
                stateText.setText(TimeFormatter.formatTime(sw.getDueTime()));
                stateText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            } else if (sw.hasPb()) {
                // A session with data but no due time has no state line.
                stateText.setVisibility(GONE);
            } else {
                stateText.setVisibility(VISIBLE);
                // The remaining time is shown between two light grey arrow icons.
                stateText.setText(TimeFormatter.formatDayHourMinute(sw.getRemainingMillis(false), false));

                Drawable iconFrom = ContextCompat.getDrawable(getContext(),R.drawable.svg_arrow_from);
                DrawableCompat.setTint(iconFrom, Color.LTGRAY);
                // Fixed 15 by 30 bounds are set because setCompoundDrawables below uses the bounds
                // already on each drawable.
                iconFrom.setBounds(0, 0, 15, 30);

                Drawable iconTo = ContextCompat.getDrawable(getContext(),R.drawable.svg_arrow_to);
                DrawableCompat.setTint(iconTo, Color.LTGRAY);
                iconTo.setBounds(0, 0, 15, 30);

                stateText.setCompoundDrawables(iconFrom, null, iconTo, null);
            }

            if (sw.isSnoozing()) {
                labelText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_snooze, 0, 0, 0);
                // Snoozing adds the snooze icon and a white background tint in DST_IN mode; the
                // other branch only clears the icon and leaves any tint in place.
                ViewCompat.setBackgroundTintMode(labelText, PorterDuff.Mode.DST_IN);
                ColorStateList stateList = ColorStateList.valueOf(Color.WHITE);
                ViewCompat.setBackgroundTintList(labelText, stateList);
            } else {
                labelText.setCompoundDrawablesWithIntrinsicBounds(0,0, 0,0);
            }


            updateRepetition();
        }
    }


    /**
     * The cycle views are shown only when the session has a repetition with more than one cycle;
     * otherwise the divider and number are removed and the total is made invisible, which keeps
     * its space. For repeating sessions the state picks the content: the twelve states in the
     * first two groups show the total count through setupRepetition, states 31, 41 and 47 show the
     * current cycle number over the total, and states 40, 44 and 46 show the number plus one. For
     * example, cycle 2 of 5 in state 40 reads "3" over "5". Any other state leaves the texts
     * unchanged.
     */
    public void updateRepetition() {
        final SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
        if (sw == null) {
            DebugUtils.logCrashFormat("null sw %d", listable.getStartTime());
        } else {

            if (sw.hasRepetition2() && sw.getRepetition2().getTotalCycles() > 1) {
                cyclesDivider.setVisibility(VISIBLE);
                cyclesTotalText.setVisibility(VISIBLE);
                cycleNoText.setVisibility(VISIBLE);

                PB.SessionRepetition repetition = sw.getRepetition2();
                if (repetition != null && repetition.getTotalCycles() == 1) {
                }

                switch (sw.getState()) {
                    case 0:
                    case 2:
                    case 4:
                    case 12:
                    case 14:
                    case 16:
                        setupRepetition(repetition);
                        break;
                    case 22:
                    case 24:
                    case 30:
                    case 34:
                    case 36:
                    case 38:
                        setupRepetition(repetition);
                        break;

                    case 31:
                    case 41:
                    case 47:
                        if (repetition != null && repetition.getTotalCycles() > 1) {
                            cycleNoText.setTextAppearance(getContext(), R.style.txt_13_row_cycle);
                            cycleNoText.setText(Long.toString(sw.getCycleNumber() ));
                            cyclesTotalText.setText(DebugUtils.resetChar + Long.toString(repetition.getTotalCycles()));
                        }
                        break;
                    case 40:
                    case 44:
                    case 46:
                        if (repetition != null &&  repetition.getTotalCycles() > 1) {
                            cycleNoText.setTextAppearance(getContext(), R.style.txt_13_row_cycle);
                            cycleNoText.setText(Long.toString(sw.getCycleNumber() + 1));
                            cyclesTotalText.setText(DebugUtils.resetChar + Long.toString(repetition.getTotalCycles()));
                        }
                        break;

                }

            } else {
                cyclesDivider.setVisibility(GONE);
                cyclesTotalText.setVisibility(INVISIBLE);
                cycleNoText.setVisibility(GONE);
            }
        }
    }


    /**
     * Shows the total cycle count in the large txt_24 style and hides the divider and total; a
     * null or single-cycle repetition changes nothing.
     */
    private void setupRepetition(PB.SessionRepetition repetition) {
        if (repetition != null && repetition.getTotalCycles() > 1) {
            cycleNoText.setTextAppearance(getContext(), R.style.txt_24);
            cycleNoText.setText(Long.toString(repetition.getTotalCycles()));
            cyclesDivider.setVisibility(GONE);
            cyclesTotalText.setVisibility(INVISIBLE);
        }
    }

}
