/*
 * Row view for one session field: a title taken from a string resource keyed by the field number,
 * an optional themed icon, and two bulleted lines giving the session's start date and its next due
 * date with the cycle number. clear must run before onFieldEdited, because clear is the only place
 * that looks up detailText; onFieldEdited then fills every view from the row and its session.
 */
package com.melretia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Descriptors;
import com.evvivio.svg.SvgImageView;
import com.evvivio.util.ResStrings;
import com.melretia.DebugUtils;
import com.melretia.model.FieldNumberMapper;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class RowJustText extends LinearLayout implements FieldEditListener {
    protected static final String tag = RowJustText.class.getSimpleName();
    public TextView titleText = null;
    public TextView detailText;
    protected SessionModel model;
    private PbFieldRow item;
    private SvgImageView icon;


    public RowJustText(Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the title and icon inside the given view; clear passes this row itself.
     */
    public void bindViews(final View view) {
        titleText = (TextView) view.findViewById(R.id.string_auto_title_by_resid);
        icon = (SvgImageView) view.findViewById(R.id.svg_auto_icon_by_resid);
    }

    /**
     * Stores the session and row; the field descriptor and current value are not read. A null
     * label hides the icon, and any other label is shown as an icon tinted with the theme's
     * action-bar button colour.
     */
    @Override
    public void onFieldEdited(final android.support.v4.app.FragmentManager manager, final SessionModel session, final FieldNumberMapper mapper, final PbFieldRow row, Descriptors.FieldDescriptor field, final Object currValue) {
        model = session;
        item = row;
        DebugUtils.assertWithMessage(titleText != null, "forgot to call initViewsFromChild() from CTOR");
        final int fieldNumber = row.getFieldNumber();
        final String iconPath = row.getLabel();
        titleText.setText(ResStrings.getString(fieldNumber));
        if (null == iconPath) {
            icon.setVisibility(View.GONE);
        } else {
            final PB.ThemeDefOrBuilder theme = model.getThemeWrapper().getThemeDef();
            icon.setVisibility(View.VISIBLE);
            icon.setIconKey(iconPath, theme.getColorButtonAb());
        }
        final SessionWrapper sw=row.getSessionWrapper();

        // Dates pass through Joda LocalDate, so only the day appears, in ISO form. Example: cycle
        // number 3 makes the second line end with the reset character, then 3, then a closing
        // parenthesis.
        StringBuilder sb = new StringBuilder();
        sb.append(DebugUtils.bulletChar).append(" ")
                .append(ResStrings.getString(R.string.date_of_start))
                .append(": ").append(new org.joda.time.LocalDate(sw.getTheoreticalStart()));
        sb.append("\n");
        sb.append(DebugUtils.bulletChar).append(" ")
                .append(ResStrings.getString(R.string.next_due))
                .append(": ").append(new org.joda.time.LocalDate(sw.getDueTime()))
                .append(" (").append(DebugUtils.resetChar).append(sw.getCycleNumber()).append(")");

        detailText.setText(sb.toString());

    }


    /**
     * Despite its name, this looks up the row's child views rather than blanking them.
     */
    @Override
    public void clear() {
        detailText = (TextView) RowJustText.this.findViewById(R.id.string_2);
        titleText = (TextView) findViewById(R.id.string_auto_title_by_resid);
        icon = (SvgImageView) findViewById(R.id.svg_auto_icon_by_resid);
        bindViews(this);
    }
}
