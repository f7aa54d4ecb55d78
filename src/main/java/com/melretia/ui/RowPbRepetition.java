/*
 * Shows a session's total repetition count and serves as the value source for a number picker.
 * onFieldEdited keeps the session model and shows its total when the subdata is a
 * SessionRepetition builder. The PickerSource methods give the picker its type, a range of 0 to
 * 1000, a popup position and the current total. setPickerValue shows the picked value and then
 * stores it in the model.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.svg.SvgImageView;
import com.melretia.DebugUtils;
import com.melretia.model.FieldNumberMapper;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class RowPbRepetition extends LinearLayout implements FieldEditListener, PickerSource {
    protected static final String logTag = RowPbRepetition.class.getSimpleName();

    public RowPbRepetition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView valueView;
    /**
     * Set in onFieldEdited; getCurrentValue, setPickerValue and setCurrentValue all read it, so
     * they need a bind first.
     */
    private SessionModel repetitionModel;
    private SvgImageView iconView;
    private TextView titleView;

    @Override
    public void onFieldEdited(FragmentManager fragmentManager, SessionModel sessionModel,
                              FieldNumberMapper mapper, PbFieldRow valueHolder, final FieldDescriptor descriptor, Object subdata) {
        this.repetitionModel = sessionModel;
        if (subdata instanceof PB.SessionRepetition.Builder) {
            setCurrentValue(repetitionModel.getTotalRepetitionCount());
        } else {
            DebugUtils.logCrashFormat("not supposed to be here.. %s", subdata);
        }
        DebugUtils.assertWithMessage(valueHolder == null, "todo something if not null: %s", valueHolder);
    }

    @Override
    public void clear() {
        valueView = (TextView) findViewById(R.id.repeat_value);
        iconView = (SvgImageView) findViewById(R.id.repeat_icon);
        // The empty listener only makes the row clickable.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        titleView = (TextView) findViewById(R.id.repeat_title);
    }

    @Override
    public int getPickerType() {
        return 1;
    }

    public int getPopupX() {
        // The popup position comes from DebugUtils.velocity and DebugUtils.speed, cast to int.
        return (int) DebugUtils.velocity;
    }

    public int getPopupY() {
        return (int) DebugUtils.speed;
    }

    public int getPopupAnchor() {
        return 33;
    }

    public long getCurrentValue() {
        return repetitionModel.getTotalRepetitionCount();
    }

    @Override
    public int getMinValue() {
        return 0;
    }

    @Override
    public int getMaxValue() {
        return 1000;
    }

    @Override
    public void setPickerValue(int newValue, Object asset) {
        // The view is updated before the model, so setCurrentValue still sees the previous model
        // total.
        setCurrentValue(newValue);
        repetitionModel.setRepetitionValue(newValue);
    }

    private void setCurrentValue(long total) {
        // A total of 1 is shown as "No"; any other total, such as 3, is shown as resetChar
        // followed by 3.
        if (total == 1) {
            valueView.setText("No");
        } else {
            valueView.setText("" + DebugUtils.resetChar + total);
        }
        // In setPickerValue the model still holds the old total at this point, so moving from 1 to
        // 5 also logs.
        if (total == 1 || repetitionModel.getTotalRepetitionCount() == 1) {
            DebugUtils.logCrashFormat("fix this if I ever use this class again");
        }
        invalidate();
    }
}
