/*
 * Row view for one alert operation: the constructor inflates its layout into the row and finds its
 * parts, then bind shows the operation's label and fills a panel with icons for the operation's
 * id.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivio.svg.SvgImageView;
import com.melretia.DebugUtils;
import com.melretia.model.EventActionsWrapper;
import com.melretia.model.AlertOperation;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionModel;
import com.melretia.presenter.R;

public class RowOneOperation extends LinearLayout {
    protected static final String tag = RowOneOperation.class.getSimpleName();
    private TextView descriptionText = null;
    private SessionModel session;
    private CheckBox midEventCheckbox;
    private SvgImageView typeIcon;
    private TextView timeLabel;
    private LinearLayout rootLayout;
    private LinearLayout opsPanel = null;
    private EventActionsWrapper machine;
    private AlertOperation operation;

    /**
     * Kept from code shrinking. inflate with attachToRoot true returns this view, so rootLayout is
     * the row itself and each lookup searches the freshly inflated children.
     */
    @Keep
    public RowOneOperation(Context context) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout) vi.inflate(R.layout.layout_row_one_operation, this, true);
        descriptionText = (TextView) rootLayout.findViewById(R.id.string_time_description);
        midEventCheckbox = (CheckBox) rootLayout.findViewById(R.id.mid_event_checkbox);
        typeIcon = (SvgImageView) rootLayout.findViewById(R.id.svg_time_type);
        timeLabel = (TextView) rootLayout.findViewById(R.id.string_time_description);
        opsPanel = (LinearLayout) rootLayout.findViewById(R.id.ops_panel);
    }

    @Override
    public String toString() {
        return tag + ":  => " + machine;
    }

    /**
     * Session and operation must be non-null, which is checked through DebugUtils asserts. The
     * session is stored, but the row shows only the operation label and the icons OperationsHelper
     * adds to opsPanel for the operation id.
     */
    public void bind(SessionModel session, AlertOperation op) {
        operation = op;
        DebugUtils.assertCondition(op != null);
        DebugUtils.assertCondition(session != null);
        DebugUtils.assertCondition(descriptionText != null);
        this.session = session;
        descriptionText.setText(operation.getOpLabel());

        OperationsHelper.showOperationIcons(op.getOperationId(), opsPanel);
    }

}
