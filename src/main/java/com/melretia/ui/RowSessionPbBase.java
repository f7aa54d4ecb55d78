/*
 * Shared base for rows that show one field of a session protobuf, with a title and an icon beside
 * a subclass's own editor. onFieldEdited keeps the session model, descriptor and row holder,
 * chooses the title text and icon, then hands the value to the subclass through bindField.
 * Subclasses must call initViewsFromChild from clear so the title and icon views exist before the
 * first bind. The base also tracks whether a long-click listener is set, so draw can mark such
 * rows.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.svg.SvgImageView;
import com.evvivio.util.ResStrings;
import com.melretia.DebugUtils;
import com.melretia.model.FieldNumberMapper;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

/**
 * Base for generic rows bound to one field of a session protobuf.
 */
public abstract class RowSessionPbBase extends LinearLayout implements FieldEditListener {
    protected static final String logTag = RowSessionPbBase.class.getSimpleName();

    public RowSessionPbBase(Context context) {
        super(context);
    }

    public RowSessionPbBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView titleView = null;
    private SvgImageView iconView;
    protected FieldDescriptor fieldDescriptor;
    /**
     * Kept by setOnLongClickListener so draw knows whether to add the marker.
     */
    boolean hasLongClickListener = false;

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        if (l != null) {
            hasLongClickListener = true;
        } else {
            hasLongClickListener = false;
        }
        super.setOnLongClickListener(l);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the children, at x 4 with a baseline 4 pixels above the bottom edge, using
        // ClockDrawer.captionPaint.
        if (hasLongClickListener) {
            // marks rows that react to a long click
            canvas.drawText("\u235d", 4, getHeight() - 4, ClockDrawer.captionPaint);
        }
    }

    public void initViewsFromChild(View container) {
        // Both views are looked up in the given container; a missing title trips the assertion in
        // onFieldEdited.
        titleView = (TextView) container.findViewById(R.id.string_auto_title_by_resid);
        iconView = (SvgImageView) container.findViewById(R.id.svg_auto_icon_by_resid);
    }

    protected SessionModel sessionModel;
    private PbFieldRow valueHolder;

    @Override
    public void onFieldEdited(FragmentManager fragmentManager, final SessionModel sharedModel, final FieldNumberMapper bijection, final PbFieldRow pbFieldRow, final FieldDescriptor descriptor, final Object fieldValue) {
        this.sessionModel = sharedModel;
        this.valueHolder = pbFieldRow;

        DebugUtils.assertWithMessage(titleView != null, "forgot to call initViewsFromChild() from CTOR");
        this.fieldDescriptor = descriptor;
        final int fieldNumber = descriptor.getNumber();
        int fieldStringResourceId;
        String svgIconKey = null;
        // Rows with no holder, and fields of SessionPb itself, take their title and icon from the
        // mapper by field number. Other rows use the holder's field number as a string resource id
        // and its label as the icon key.
        if (pbFieldRow == null || descriptor.getContainingType().equals(PB.SessionPb.getDescriptor())) {
            fieldStringResourceId = bijection.fieldNumberToStringRes(fieldNumber);
            svgIconKey = bijection.fieldNumberToSvgKey(fieldNumber);
        } else {
            fieldStringResourceId = pbFieldRow.getFieldNumber();
            svgIconKey = pbFieldRow.getLabel();
        }
        // -123 marks an ad hoc operation whose label comes from the field value, which must then
        // be an AdHocOp.Builder. 0 means no resource, so the protobuf field name is shown.
        if (fieldStringResourceId == -123) {
            DebugUtils.logCrashFormat("here?");
            PB.AdHocOp.Builder adHocOp = (PB.AdHocOp.Builder) fieldValue;
            titleView.setText(adHocOp.getFieldLabel());
        } else if (fieldStringResourceId != 0) {
            titleView.setText(ResStrings.getString(fieldStringResourceId));
        } else {
            titleView.setText(descriptor.getName());
        }
        if (svgIconKey == null) {
            if (fieldValue instanceof PB.AdHocOp.Builder) {
                DebugUtils.logCrashFormat("todo: use svgKey from %s", fieldValue);
            }
            // With no icon key, the icon takes no space.
            iconView.setVisibility(GONE);
        } else {
            final PB.ThemeDefOrBuilder theme = sessionModel.getThemeWrapper().getThemeDef();
            iconView.setVisibility(VISIBLE);
            // The icon is tinted with the theme's button colour from the session model.
            iconView.setIconKey(svgIconKey, theme.getColorButtonAb());
        }
        // Runs last so subclasses can use the sessionModel and fieldDescriptor set above.
        bindField(fragmentManager, descriptor, fieldValue, pbFieldRow);
    }

    protected abstract void bindField(FragmentManager fragmentManager, FieldDescriptor fieldDescriptor, Object fieldValue, PbFieldRow pbFieldRow);

    protected int getRowInAdapter() {
        // Assumes a ListView parent and returns -200 while the row is detached.
        ListView parent = (ListView) getParent();
        int listPosition = -200;
        if (parent != null) {
            listPosition = parent.getPositionForView(this);
            DebugUtils.assertWithMessage(listPosition >= 0, "onFocusChange @%d", listPosition);
        }
        return listPosition;
    }
}
