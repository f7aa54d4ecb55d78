/*
 * Shows a header row for a repeated session field and fills the events widget beneath it.
 * onFieldEdited picks the title from the mapper by field number, from an ad hoc operation's label,
 * or from the field name. It then binds WidgetAllPbEvents with the session model, descriptor and
 * value. clear must run first so these views are looked up.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.util.ResStrings;
import com.melretia.DebugUtils;
import com.melretia.model.FieldNumberMapper;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class RowSessionPbTitle extends LinearLayout implements FieldEditListener {
    protected static final String logTag = RowSessionPbTitle.class.getSimpleName();
    public RowSessionPbTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    ImageView editButton;
    TextView titleView;
    private WidgetAllPbEvents eventsWidget;

    @Override
    public void clear() {
        titleView = (TextView) findViewById(R.id.string_auto_title_by_resid);
        editButton = (ImageView) findViewById(R.id.edit_row);
        // The edit button's click only writes a log message.
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugUtils.logMessage("TODO: edit pb row");
            }
        });
        eventsWidget = (WidgetAllPbEvents) findViewById(R.id.repeated_content);
    }

    @Override
    public void onFieldEdited(FragmentManager fragmentManager, SessionModel sharedModel, FieldNumberMapper bijection, PbFieldRow pbFieldRow, FieldDescriptor descriptor, Object fieldValue) {
        final int fieldNumber = descriptor.getNumber();
        // Unlike RowSessionPbBase, the title always comes from the mapper; the holder is never
        // consulted.
        int fieldStringResourceId = bijection.fieldNumberToStringRes(fieldNumber);
        // -123 means the value is an AdHocOp.Builder whose label becomes the title; 0 falls back
        // to the protobuf field name.
        if (fieldStringResourceId == -123) {
            DebugUtils.logCrashFormat("here?");
            PB.AdHocOp.Builder adHocOp = (PB.AdHocOp.Builder) fieldValue;
            titleView.setText(adHocOp.getFieldLabel());
        } else if (fieldStringResourceId != 0) {
            final String string = ResStrings.getString(fieldStringResourceId);
            titleView.setText(string);
        } else {
            titleView.setText(descriptor.getName());
        }
        // The whole field value goes to the widget together with the shared session model and
        // descriptor.
        eventsWidget.bind(sharedModel, descriptor, fieldValue);
        DebugUtils.assertWithMessage(pbFieldRow == null, "todo something if not null: %s", pbFieldRow);
    }
}
