/*
 * A row view that shows only a title and an optional SVG icon for one field of an AlertOperation,
 * and binds no value. When not highlighted, it greys the icon and title and appends the disabled
 * string in parentheses. For field number 5 it installs a click listener that opens the ringtone
 * picker and hands the operation and field to CdActivity through static fields. refresh re-runs
 * the view lookup on the row itself.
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
import com.evvivio.common.CompatHelper;
import com.evvivio.svg.SvgImageView;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.ResStrings;
import com.melretia.CdActivity;
import com.melretia.DebugUtils;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class ElementRowOpElementEmpty extends LinearLayout implements ProtoFieldBinder {
    protected static final String TAG = ElementRowOpElementEmpty.class.getSimpleName();
    private ViewGroup parentView;
    private SvgImageView iconView;
    public TextView titleView;

    @Keep
    public ElementRowOpElementEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the title and icon under the given parent; bindField relies on both.
     */
    public void initViews(ViewGroup parentView) {
        this.parentView = parentView;
        titleView = parentView.findViewById(R.id.string_auto_title_by_resid);
        iconView = parentView.findViewById(R.id.svg_auto_icon_by_resid);

    }

    @Override
    public void bindField(SessionModel themeHolder, AlertOperation schema, Descriptors.FieldDescriptor fieldDescriptor, Object elementData, int rowIndex, boolean highlighted, boolean isOpOn) {
        // The row index is asserted non-zero but not stored; getRowInAdapter reports 0 whatever
        // was passed.
        DebugUtils.assertWithMessage(rowIndex != 0, "tmp");
        DebugUtils.assertWithMessage(titleView != null, "forgot to call initViewsFromChild() from CTOR");
        DebugUtils.assertCondition(themeHolder != null);
        /** top chunk of op prop title */
        final int fldNum = fieldDescriptor.getNumber();
        // -123 takes the label from elementData, which must then be a PB.AdHocOp. Other non-zero
        // values are string resources. 0 falls back to the field's name.
        final int titleRes = schema.fieldNumberToStringRes(fldNum);
        if (titleRes == -123) {
            DebugUtils.logCrashFormat("here?");
            titleView.setText(((PB.AdHocOp) elementData).getFieldLabel());
        } else if (titleRes != 0) {
            titleView.setText(ResStrings.getString(titleRes));
        } else {
            titleView.setText(fieldDescriptor.getName());
        }
        final String svgKey = schema.fieldNumberToSvgKey(fldNum);
        if (svgKey == null) {
            if (elementData instanceof PB.AdHocOp) {
                DebugUtils.logCrashFormat("todo: use svg from %s", elementData);
            }
            iconView.setVisibility(View.GONE);
        } else {
            final PB.ThemeDefOrBuilder themeBuilder = themeHolder.getThemeWrapper().getThemeDefOrBuilder();
            iconView.setVisibility(View.VISIBLE);
            iconView.setIconKey(svgKey, themeBuilder.getColorButtonAb());
            // The grey styling and the disabled suffix are applied only inside this branch, so a
            // row with no icon key keeps its default colours and plain title.
            if (highlighted) {
                iconView.setTransientColor(Color.WHITE);
            } else {
                iconView.setTransientColor(Color.DKGRAY);
                titleView.setTextColor(Color.DKGRAY);
                // The suffix is appended to the title set just above, so it appears once for each
                // bind.
                titleView.setText(titleView.getText() + " (" + ResStrings.getString(R.string.disabled) + ")");
            }
        }
        // The ringtone row opens the ringtone picker; CdActivity writes the pick into this operation.
        if (fldNum == 5) {
            // Copied to finals so the anonymous listener captures this bind's operation and field.
            final AlertOperation op = schema;
            final Descriptors.FieldDescriptor field = fieldDescriptor;
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CdActivity.pendingRingtone = op;
                    CdActivity.pendingRingtoneField = field;
                    // The operation is flagged with the field number before pickRingtone is given
                    // the activity and the current ringtone URI.
                    op.setStateFlag(field.getNumber());
                    AlarmSoundPlayer.pickRingtone(CompatHelper.getAppCompatActivity(getContext()), op.getRingtoneUri());
                }
            });
        }
    }

    @Override
    public void refresh() {
        // The row passes itself as the parent, so its title and icon must be descendants of this
        // view.
        initViews(this);
    }

    /**
     * Always 0, unlike the base class, because the index is not kept.
     */
    protected int getRowInAdapter() {
        return 0;
    }

}
