/*
 * Shows debug details of one protobuf field. bindViews looks up the five text views, and showField
 * then fills them from the field descriptor and the field's value.
 */
package com.melretia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Descriptors;
import com.melretia.presenter.R;

public class RowStub extends LinearLayout {
    protected static final String TAG=RowStub.class.getSimpleName();
    public TextView titleView;
    public TextView valueView;
    public TextView typeView;
    public TextView containingTypeView;
    public TextView valueClassView;

    public RowStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindViews() {
        titleView = (TextView) findViewById(R.id.string_auto_title_by_resid);
        containingTypeView = (TextView) findViewById(R.id.string_2);
        typeView = (TextView) findViewById(R.id.string_3);
        valueClassView = (TextView) findViewById(R.id.string_4);
        valueView = (TextView) findViewById(R.id.string_5);
    }

    public void showField(Descriptors.FieldDescriptor info, Object value) {
        titleView.setText(info.getFullName());
        // Shows the short name, the Java type and whether that type is STRING; for example, a
        // string field named title reads "title STRING true".
        typeView.setText(info.getName()+" "+info.getJavaType() + " " + info.getJavaType().equals(Descriptors.FieldDescriptor.JavaType.STRING));
        containingTypeView.setText("ContainingType: " + info.getContainingType());
        // A null value shows -null- and clears the class text, so no class from an earlier value
        // stays in the row.
        if (value != null) {
            valueClassView.setText(value.getClass().getName());
            valueView.setText(value.toString());
        } else {
            valueClassView.setText("");
            valueView.setText("-null-");
        }
    }

}
