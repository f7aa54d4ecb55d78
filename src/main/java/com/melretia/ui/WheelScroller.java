/*
 * Drives a digit wheel's animation as a Runnable that reposts itself on the wheel view. Each run
 * waits while the wheel is dirty, applies pending edits for an inactive session, or rolls the
 * visible digits forward or backward toward the session's time. It then invalidates the wheel and
 * reposts after nextDelay. start and stop add and remove the pending run, and the static
 * WheelView.sRendering flag shared with the wheel decides whether an inactive session keeps being
 * redrawn.
 */
package com.melretia.ui;

import android.support.v4.view.ViewCompat;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.model.ThemeWrapper;

class WheelScroller implements Runnable {

    private static boolean debugEnabled = false;

    private final SessionWrapper session;
    private final WheelView wheel;

    private boolean stopped = true;

    /**
     * Time to due when message 242 was last recorded; the large start value makes the first sync
     * send it.
     */
    private long lastEventTime = 999999999999999999L;
    /**
     * Roll speed from the theme, or else the roll_speed preference, defaulting to 400; it shortens
     * the delay to the next run.
     */
    private int rollSpeed = 400;

    private long nextDelay = 0;
    private boolean pendingChange = true;
    private boolean pendingEdit = false;
    /**
     * position advances on each roll and lastPosition trails it by one afterward, so a roll runs
     * at most once per position.
     */
    private int position = 0;
    private int lastPosition = -1;
    private long minInterval = 1000;
    private long targetTime = 0;


    public WheelScroller(WheelView whp, SessionWrapper s) {
        wheel = whp;
        session = s;

        ThemeWrapper theme = session.getTheme();

        if (theme.getThemeDefOrBuilder().hasRotationSpeed()) {
            rollSpeed = theme.getThemeDefOrBuilder().getRotationSpeed();
        } else {
            rollSpeed = AppPreferences.getInt(AppPreferences.IntPref.roll_speed, 400);
        }

        WheelView.sRendering = true;
    }
    
    public int getPosition() {
        return position;
    }
    
    public void setPosition(int newPos) {
        position = newPos;
    }
    

    @Override
    public void run() {
        // While the wheel is dirty, the run only retries after 100 ms.
        if (wheel.dirty) {
            CompatHelper.postDelayed(wheel, this, 100);
            return;
        }

        DebugUtils.assertCondition(!wheel.dirty);
        if (session.isInactive()) {
            // Returning here without reposting ends the loop for an inactive session once
            // rendering is off.
            if (!WheelView.sRendering) {
                return;
            }
            
            applyEdits();

        } else {

            if (session.isRepeatingState() || session.isStopwatchState()) {
                // A negative time to due means the target has passed, so the digits roll forward
                // by its magnitude; otherwise they roll backward.
                long timeToDue = syncTime();
                if (timeToDue < 0) {
                    rollForward(-timeToDue);
                } else {
                    rollBackward(timeToDue);
                }
            } else {
                rollForward(fetchSessionTime());
            }
        }

        ViewCompat.postInvalidateOnAnimation(wheel);
        CompatHelper.postDelayed(wheel, this, nextDelay);
    }

    private void rollForward(long timeLeft) {
        DebugUtils.assertWithMessage(timeLeft >= 0, "%s", timeLeft);
        targetTime = timeLeft;

        // Example: targetTime 2900 and rollSpeed 400 give -3300, then (-3700 % 1000) = -700,
        // normalised to 300, so nextDelay = 1000 - 300 - 400 = 300.
        timeLeft = -targetTime - rollSpeed;
        
        if (position != lastPosition) {
            try {
                timeLeft = (timeLeft - rollSpeed) % 1000;
                // keep the remainder non-negative
                timeLeft = (timeLeft + 1000) % 1000;
                DebugUtils.assertWithMessage(timeLeft >= 0, "timeLeft = %s = -%s - %s ==>  %s ; %s", -targetTime - rollSpeed, rollSpeed, targetTime, timeLeft, (-targetTime - rollSpeed - rollSpeed) % 1000);
                Digit[] digits = wheel.getVisibleDigits();
                if (digits != null && digits[0].updateTime(targetTime, rollSpeed, false) == 0) {
                    nextDelay = 1000 - timeLeft - rollSpeed;
                }
                
                for (int i = 1; digits != null && i < digits.length; ++i) {
                    if (ThemeLoader.enabled && rollSpeed > 10) {
                        // Later digits get a shorter roll time, e.g. with rollSpeed 400 digit 1
                        // gets 350 and digit 2 gets 300, using integer division.
                        digits[i].updateTime(targetTime, rollSpeed - (1000 - rollSpeed) * i / 12, false);
                    } else {
                        digits[i].updateTime(targetTime, rollSpeed, false);
                    }
                }

            } finally {
                // In finally so the position advances even if a digit update throws.
                lastPosition = position;
                ++position;
            }
        } else {
            DebugUtils.logCrashFormat("here");
        }
    }

    private void rollBackward(long timeLeft) {
        targetTime = timeLeft;

        // Example: targetTime 2800 and rollSpeed 400 give 3400, then (3800 % 1000) = 800, so
        // nextDelay = 800 - 400 = 400.
        timeLeft = targetTime - rollSpeed;
        timeLeft += 1000;

        if (position != lastPosition) {
            try {
                timeLeft = (timeLeft + rollSpeed) % 1000;

                Digit[] digits = wheel.getVisibleDigits();
                // Like rollForward, this tolerates a null digit array.
                Digit digit = (digits == null ? null : digits[0]);
                if (digit != null) {

                    // Only a first digit update returning 0 changes nextDelay; otherwise the
                    // previous delay is reused.
                    if (digit.updateTime(targetTime, rollSpeed, true) == 0) {
                        nextDelay = timeLeft - rollSpeed;
                    }

                    for (int i = 1; i < digits.length; ++i) {
                        if (ThemeLoader.enabled && rollSpeed > 10) {
                            digits[i].updateTime(targetTime, rollSpeed - (1000 - rollSpeed) * i / 12, true);
                        } else {
                            digits[i].updateTime(targetTime, rollSpeed, true);
                        }
                    }
                }

            } finally {
                lastPosition = position;
                ++position;
            }
        } else {
            DebugUtils.logCrashFormat("here");
        }
    }

    private void applyEdits() {
        if (position != lastPosition) {
            lastPosition = position;

            ++position;
        }

        if (WheelView.sRendering) {
            Digit[] digits = wheel.getVisibleDigits();

            // Rendering continues while an edit or change is pending or any digit reports an
            // update.
            WheelView.sRendering = this.pendingEdit || pendingChange;

            if (digits != null) {
                for (Digit digit : digits) {
                    if (digit.update(session)) {
                        WheelView.sRendering = true;
                    }
                }
            }

            // Once rendering settles on an editable session, an unset start time triggers message
            // 273.
            if (!WheelView.sRendering && session.canEdit()) {
                DebugUtils.logMessage("HC_WHEEL_EDITED @" + session);

                boolean updateTimestamp = session.getStartTime() == -1L;

                if (updateTimestamp) {
                	SessionUtil.sendSessionMessage(273, "default", 0L);
                }
			}

            pendingChange = false;
        } else {
            stop();
        }
    }

    void updateInterval() {
        lastEventTime = 999999999999999999L;

        int midIndex = DebugUtils.maxIndex;
        if (midIndex == 0) {
            midIndex = 1000;
        }
        // Example: an interval of 600000 with maxIndex 100 gives 6000; results below 1000 are
        // raised to 1000, and a zero maxIndex is treated as 1000.
        minInterval = session.getInterval() / midIndex;

        if (minInterval < 1000) {
            minInterval = 1000;
        }
    }

    private long fetchSessionTime() {
        long timeLeft = session.getDefaultDue();
        return timeLeft;
    }

    private long syncTime() {
        long timeLeft = session.getTimeToDue();
        
        long delta = lastEventTime - timeLeft;
        // Message 242 is sent only when the time to due has dropped by more than minInterval since
        // the last recorded value, and only with the screen on and no crash; the value is recorded
        // either way.
        if (delta > minInterval) {
            if (DebugUtils.screenOn && !DebugUtils.isCrashed()) {
                SessionUtil.sendSessionMessage(242, null, 0L);
            }
            lastEventTime = timeLeft;
        }
        return timeLeft;
    }

    public void start() {
        // The first run happens on the next animation frame.
        ViewCompat.postOnAnimation(wheel, this);

        stopped = false;
    }

    public void stop() {
        // Removes any pending run so the loop halts.
        wheel.removeCallbacks(this);
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setPendingChange(boolean pendingChange) {
        this.pendingChange = pendingChange;
    }

    public void setPendingEdit(boolean b) {
        pendingEdit = b;
    }

}
