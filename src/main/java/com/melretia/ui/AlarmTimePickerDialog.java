/*
 * TimePickerDialog that tracks the shown hour and minute and remembers whether the positive button
 * was the last one handled by its onClick. Positive clears userPicked and defers to the platform,
 * which reports the time to the fragment's onTimeSet; other buttons routed here set the flag and
 * only dismiss.
 */
package com.melretia.ui;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.TimePicker;

import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.TimeFormatter;

@SuppressWarnings("deprecation")
class AlarmTimePickerDialog extends TimePickerDialog {
    /**
     * Starts true, so the fragment's onTimeSet does nothing until positive is pressed.
     */
    boolean userPicked = true;
    private int pickedHour;
    private int pickedMinute;


    @SuppressWarnings("unused")
    public AlarmTimePickerDialog(FragmentActivity activity, AlarmTimeDialogFragment fragment, int hourOfDay, int minute, boolean is24Hour) {
        super(activity, fragment, hourOfDay, minute, is24Hour);
        userPicked = true;
        pickedHour = hourOfDay;
        pickedMinute = minute;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            userPicked = false;
            super.onClick(di, which);
        } else {
            userPicked = true;
            // Dismisses only while showing; any exception is logged rather than thrown.
            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                CrashlyticsWrapper.logException(e, "mm");
            }
        }
    }

    public boolean isUserPicked() {
        return userPicked;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        pickedHour = hourOfDay;
        pickedMinute = minute;
        setTitle(TimeFormatter.formatNextOccurrence(hourOfDay, minute, null));
    }

    public int getPickedHour() {
        return pickedHour;
    }

    public int getPickedMinute() {
        return pickedMinute;
    }
}
