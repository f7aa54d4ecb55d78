/*
 * An abstract row view that shows one protobuf field of an AlertOperation as a title and an
 * optional SVG icon, then passes the field's value to a subclass through bindData. initViews must
 * run first, because bindField writes into the title and icon views it finds. bindField keeps the
 * session model, schema, field descriptor and row index so that subclasses can read them once
 * bindData runs.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Descriptors;
import com.evvivio.svg.SvgImageView;
import com.evvivio.util.ResStrings;
import com.melretia.DebugUtils;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionModel;
import com.melretia.model.ThemeWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public abstract class ElementRowOpElementBase extends LinearLayout implements ProtoFieldBinder {
    protected AlertOperation schema;
    @SuppressWarnings("FieldCanBeLocal")
    protected SessionModel themeHolder;
    protected boolean active;
    protected static final String TAG = ElementRowOpElementBase.class.getSimpleName();
    private ViewGroup parentView;
    private int rowIndex;
    private SvgImageView iconView;
    public TextView titleView;
    protected Descriptors.FieldDescriptor fieldDescriptor;

    @Keep
    public ElementRowOpElementBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the title and icon by id under the given parent; both must exist there before
     * bindField is called.
     */
    public void initViews(ViewGroup parentView) {
        this.parentView = parentView;
        titleView = parentView.findViewById(R.id.string_auto_title_by_resid);
        iconView = parentView.findViewById(R.id.svg_auto_icon_by_resid);
    }

    @Override
    public void bindField(SessionModel holdingTheme, AlertOperation schema, Descriptors.FieldDescriptor ownerPbField, Object dataElement, int rowIndexInAdapter, boolean disabledState, boolean isActiveState) {
        this.active = isActiveState;
        // The asserts expect a non-zero row index and a prior initViews call.
        DebugUtils.assertWithMessage(rowIndexInAdapter != 0, "tmp");
        this.schema = schema;
        this.rowIndex = rowIndexInAdapter;
        DebugUtils.assertWithMessage(titleView != null, "forgot to call initViewsFromChild() from CTOR");
        DebugUtils.assertCondition(holdingTheme != null);
        this.themeHolder = holdingTheme;
        this.fieldDescriptor = ownerPbField;
        /** top chunk of op prop title */
        final int fldNum = fieldDescriptor.getNumber();
        // The title has three sources. The value -123 reads the label from dataElement, which must
        // then be a PB.AdHocOp. Any other non-zero value is a string resource. A value of 0 falls
        // back to the descriptor's field name.
        final int titleRes = schema.fieldNumberToStringRes(fldNum);
        if (titleRes == -123) {
            titleView.setText(((PB.AdHocOp) dataElement).getFieldLabel());
            DebugUtils.logCrashFormat("here?");
        } else if (titleRes != 0) {
            titleView.setText(ResStrings.getString(titleRes));
        } else {
            titleView.setText(ownerPbField.getName());
        }
        final String svgKey = schema.fieldNumberToSvgKey(fldNum);
        if (svgKey == null) {
            if (dataElement instanceof PB.AdHocOp) {
                DebugUtils.logCrashFormat("todo: use svg from %s", dataElement);
            }
            // GONE rather than INVISIBLE, so a row without an icon gives up its space.
            iconView.setVisibility(View.GONE);
        } else {
            final ThemeWrapper themeBuilder = holdingTheme.getThemeWrapper();
            iconView.setVisibility(View.VISIBLE);
            iconView.setIconKey(svgKey, themeBuilder.getThemeDefOrBuilder().getColorButtonAb());
            // When disabledState is true the icon tint is white, otherwise gray; either one is
            // applied after the themed colour from setIconKey.
            if (disabledState) {
                iconView.setTransientColor(Color.WHITE);
            } else {
                iconView.setTransientColor(Color.GRAY);
            }
        }
        // Called last, so subclasses see schema, themeHolder, fieldDescriptor and the row index
        // already set for this row.
        bindData(dataElement);
    }

    protected abstract void bindData(Object dataElement);

    /**
     * Returns the index passed to the latest bindField call.
     */
    protected int getRowInAdapter() {
        return rowIndex;
    }

}
