/*
 * Lets the user pick a time of day and stores it on the session given to setSession as
 * milliseconds from now, rolling a time already passed today over to tomorrow. The picker opens at
 * now plus the session's interval, or at the next full hour. The neutral button saves through its
 * own listener and sends messages 247 and 273. The positive button reaches onTimeSet through the
 * platform, which also stamps the click time and sends message 22 with the session.
 */
package com.melretia.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

import java.util.Calendar;

import org.joda.time.DateTime;

public class AlarmTimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private static final String TAG = AlarmTimeDialogFragment.class.getSimpleName();
    AlarmTimePickerDialog timePicker = null;
    private SessionWrapper session;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Default to now plus the session's interval, else to the next full hour
        final int hourOfDay;
        final int minute;
        // A zero interval counts as unset. Example: at 14:10 with an interval of 90 minutes the
        // picker opens at 15:40.
        if (session != null && session.getInterval() != 0) {
            long chosenTime = System.currentTimeMillis() + session.getInterval();
            DateTime date = new DateTime(chosenTime);
            hourOfDay = date.getHourOfDay();
            minute = date.getMinuteOfHour();
        } else {
            final Calendar c = Calendar.getInstance();
            // The modulo wraps midnight: at 23:20 this gives hour 0.
            hourOfDay = (c.get(Calendar.HOUR_OF_DAY) + 1) % 24;
            minute = 0;
        }

        timePicker = new AlarmTimePickerDialog(getActivity(), this, hourOfDay, minute,
                DateFormat.is24HourFormat(getActivity()));
        if (!DebugUtils.hasMoreItems()) {
            timePicker.setTitle(R.string.set_alarm_to_time);
        }
        timePicker.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getText(R.string.start), timePicker);
        timePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getResources().getText(R.string.cancel), timePicker);
        // The neutral button has its own listener, so it bypasses the dialog's onClick and never
        // reaches onTimeSet.
        timePicker.setButton(DialogInterface.BUTTON_NEUTRAL, ResStrings.getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                int hourOfDay = ((AlarmTimePickerDialog) di).getPickedHour();
                int minute = ((AlarmTimePickerDialog) di).getPickedMinute();
                if (session != null) {
                    DateTime nextOccurrence = new DateTime().withHourOfDay(hourOfDay).withMinuteOfHour(minute);
                    if (nextOccurrence.isBeforeNow()) {
                        // Example: at 22:00, picking 07:30 gives tomorrow at 07:30, a delta of
                        // about 9.5 hours.
                        nextOccurrence = nextOccurrence.plusDays(1);
                    }
                    long chosenTime = nextOccurrence.getMillis();
                    long delta = chosenTime - System.currentTimeMillis();
                    // Because the delta becomes the interval, the next dialog opens at about the
                    // same chosen time.
                    session.setInterval(delta);

                    SessionUtil.sendSessionMessage(
                            247, session.getPbKey(),
                            10);

                    SessionUtil.sendSessionMessage(
                            273, null,
                            100);
                }
            }
        });
        return timePicker;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // userPicked stays true unless the positive button was the last one through the dialog's
        // onClick, so any other route returns here; with no dialog held, the guard is skipped.
        if (timePicker != null && timePicker.isUserPicked()) {
            return;
        }
        final long clickTs = DateTime.now().getMillis();
        if (session != null) {
            DateTime nextOccurrence = new DateTime().withHourOfDay(hourOfDay).withMinuteOfHour(minute);
            if (nextOccurrence.isBeforeNow()) {
                nextOccurrence = nextOccurrence.plusDays(1);
            }
            long chosenTime = nextOccurrence.getMillis();
            long delta = chosenTime - System.currentTimeMillis();
            session.setInterval(delta);

            SessionUtil.sendSessionMessage(
                    247, session.getPbKey(),
                    10);

            session.setClickTs(clickTs);
            SessionUtil.sendSessionMessage(
                    22, session,
                    100);
        }
        dismiss();
    }

    @Override
    public void onDestroy() {
        timePicker = null;
        super.onDestroy();
    }

    /**
     * Must be set before the dialog is created, both for the default time to use the interval and
     * for either save path to change anything.
     */
    public void setSession(SessionWrapper session) {
        this.session = session;
    }

}
