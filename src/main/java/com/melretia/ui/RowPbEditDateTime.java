/*
 * Shows a millisecond timestamp as separate date and time text views and lets the user change each
 * part through a picker dialog. bindField picks the starting value and installs click listeners
 * that open the date or time picker. The dialog callbacks merge the picked parts into timeMillis,
 * redraw both views and copy the result into the bound holder when there is one. They also mirror
 * the same parts into the session's start date-time partial before sending a session message.
 * timeMillis is shared by the binding and both callbacks, so bindField must run before either
 * dialog can report.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.codetroopers.betterpickers.datepicker.DatePickerBuilder;
import com.codetroopers.betterpickers.datepicker.DatePickerDialogFragment;
import com.codetroopers.betterpickers.timepicker.TimePickerBuilder;
import com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.util.TimeFormatter;
import com.melretia.DebugUtils;
import com.melretia.model.PbFieldRow;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import org.joda.time.DateTime;

public class RowPbEditDateTime extends RowSessionPbBase implements DatePickerDialogFragment.DatePickerDialogHandler, TimePickerDialogFragment.TimePickerDialogHandler {
    protected static final String logTag = RowPbEditDateTime.class.getSimpleName();

    public RowPbEditDateTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looked up in clear, which has to run before bindField because bindField writes to both views
     * and sets their listeners.
     */
    public TextView timeTextView, dateTextView;
    /**
     * A negative value means no known row: -100 before any focus loss, -200 after one. The focus
     * handler's assertion expects a non-negative position whenever it reports a change.
     */
    int adapterPosition = -100;
    private FieldDescriptor boundDescriptor;
    private Object fieldValue;
    private PbFieldRow dateTimeHolder;
    /**
     * Epoch milliseconds shared by bindField and the two dialog callbacks; each callback replaces
     * only its own fields of this value and keeps the rest.
     */
    private long timeMillis;

    @Override
    public void clear() {
        dateTextView = (TextView) findViewById(R.id.string_date);
        timeTextView = (TextView) findViewById(R.id.string_time);
        super.initViewsFromChild(this);
    }

    /**
     * bindField sets this to false, so once the row is bound the focus handler sends 0 as its
     * flag.
     */
    private boolean pristine = true;
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(logTag, "onFocusChange: " + v + " " + hasFocus);
            if (!hasFocus) {
                // Compared with the value stored in the protobuf tree, so focus loss with
                // unchanged text commits and sends nothing.
                final String originalText = sessionModel.getFieldValueFromPbTree(fieldDescriptor).toString();
                if (!((TextView) v).getText().toString().equals(originalText)) {
                    commitFieldText((TextView) v);
                    DebugUtils.assertWithMessage(adapterPosition >= 0, "onFocusChange @%d", adapterPosition);
                    com.evvivio.util.SessionUtil.sendSessionMessageDelayed(254, adapterPosition, pristine ? 1 : 0, null, -3L, null, 0L, true);
                }
                // Runs on every focus loss, changed or not, so any later report needs a fresh
                // position.
                adapterPosition = -200;
            }
        }
    };

    /**
     * Writes the text into the session model, then hides the keyboard and drops focus.
     */
    protected void commitFieldText(TextView v) {
        sessionModel.setField(fieldDescriptor, v.getText().toString());
        com.evvivio.util.SessionUtil.hideKeyboard(v);
        v.clearFocus();
    }

    @Override
    protected void bindField(final FragmentManager fragmentManager, final FieldDescriptor fieldDescriptor, Object value, final PbFieldRow valueHolder2) {
        this.boundDescriptor = fieldDescriptor;
        this.fieldValue = value;
        this.dateTimeHolder = valueHolder2;
        this.pristine = false;
        timeMillis = 0;

        // Precedence: the field value, then the holder's value, then the current time. When both
        // are null, the row defaults to the current time and there is no holder to update.
        if (fieldValue != null) {
            // The value must read as a decimal long in milliseconds; any other text makes
            // Long.valueOf throw NumberFormatException.
            timeMillis = Long.valueOf(String.valueOf(fieldValue));
        } else if (valueHolder2 != null) {
            timeMillis = Long.valueOf(String.valueOf(valueHolder2.getValue()));
            // Stores the parsed number back into the holder as a long, so later reads see the same
            // millisecond value the views show.
            dateTimeHolder.setLongValue(timeMillis);

        } else {
            timeMillis = System.currentTimeMillis();
        }

        setFieldsValues(timeMillis);

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The year is optional in this picker; onDialogDateSet treats a year of 0 as "keep
                // the current year".
                DatePickerBuilder dateFragment = new DatePickerBuilder()
                        .setFragmentManager(fragmentManager)
                        .setYearOptional(true)
                        .setStyleResId(R.style.BetterPickersDialogFragment);
                dateFragment.addDatePickerDialogHandler(RowPbEditDateTime.this);
                dateFragment.show();
            }
        });
        // The time picker gives only hour and minute; onDialogTimeSet keeps the seconds and
        // milliseconds of timeMillis.
        timeTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimePickerBuilder timeFragment = new TimePickerBuilder()
                                .setFragmentManager(fragmentManager)
                                .setStyleResId(R.style.BetterPickersDialogFragment);
                        timeFragment.addTimePickerDialogHandler(RowPbEditDateTime.this);
                        timeFragment.show();
                    }
                }
        );
    }

    /**
     * The date text comes from the raw milliseconds and the clock text from a Joda DateTime of the
     * same instant in the default time zone.
     */
    private void setFieldsValues(long timeMillis) {
        DateTime dateTime = new DateTime(timeMillis);
        String dateString = TimeFormatter.formatAlarmTime(timeMillis, false);
        dateTextView.setText(dateString);
        final String clockTime = TimeFormatter.formatClockTime(dateTime);
        timeTextView.setText(clockTime);
    }

    @Override
    public void onDialogDateSet(int viewId, int year, int monthOfYear, int dayOfMonth) {
        DateTime dataTime = new DateTime(timeMillis);
        if (year != 0) {
            dataTime = dataTime.withYear(year);
        }
        // The handler's month gains one to fit Joda's 1 to 12 range, so 4 becomes 5, May. The
        // month is set before the day: from Feb 28, picking Jan 31 goes to Jan 28 and then Jan 31,
        // while setting day 31 first would fail in February. Example: timeMillis in 2020, year 0,
        // month 4, day 15 gives May 15 2020 at the same clock time.
        dataTime = dataTime.withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
        // Only the start partial of the session time definition is touched. Day and month are
        // always set; the year is set only when one was picked.
        PB.DateTimePartial.Builder startDAteTimeBuilder = sessionModel.getOrCreateSessionTimeDefBuilder().getTimeToDefBuilder().getDateTimePartialOfStartBuilder();
        startDAteTimeBuilder.setDayOfMonth(dayOfMonth).setMonthOfYear(monthOfYear + 1);
        // a year of 0 means the year was left out in the picker
        if (year != 0) {
            startDAteTimeBuilder.setYear(year);
        }
        // Saved before redrawing so the next date or time pick starts from this value.
        timeMillis = dataTime.getMillis();
        setFieldsValues(timeMillis);
        if (dateTimeHolder != null) {
            dateTimeHolder.setLongValue(timeMillis);
        }
        // onDialogTimeSet sends the same message after a change.
        com.evvivio.util.SessionUtil.sendSessionMessage(267, null, 0L);
    }

    @Override
    public void onDialogTimeSet(int viewId, int hourOfDay, int minute) {
        // Example: 10:30:15 on May 15 with hour 8 and minute 5 becomes 08:05:15 on May 15.
        timeMillis = new DateTime(timeMillis).withHourOfDay(hourOfDay).withMinuteOfHour(minute).getMillis();
        setFieldsValues(timeMillis);
        if (dateTimeHolder != null) {
            dateTimeHolder.setLongValue(timeMillis);
        }
        // The partial gets only hour and minute, matching what the picker supplies.
        sessionModel.getOrCreateSessionTimeDefBuilder().getTimeToDefBuilder().getDateTimePartialOfStartBuilder().setHourOfDay(hourOfDay).setMinuteOfHour(minute);
        com.evvivio.util.SessionUtil.sendSessionMessage(267, null, 0L);
    }
}
