/*
 * Shows one event's operation icons and routes clicks on the row to dialogs that edit or choose
 * operations. bindField takes the event actions builder from the field value and draws icons for
 * its operation id. A click or long click is mapped through ActionMapper to an action code.
 * runAction then fetches the needed operations and shows the matching dialog with the session
 * model, descriptor and builder.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.melretia.DebugUtils;
import com.melretia.model.AlertOperation;
import com.melretia.model.OperationsHelper;
import com.melretia.model.PbFieldRow;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class RowPbOneEvent extends RowSessionPbBase implements OnClickListener, OnLongClickListener {
    protected static final String logTag = RowPbOneEvent.class.getSimpleName();
    /**
     * Set by bindField; runAction reads its operation id and passes this builder on to both
     * dialogs.
     */
    PB.EventActionsPb.Builder eventActions = null;

    public RowPbOneEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    LinearLayout opsPanel;

    @Override
    public void clear() {
        opsPanel = (LinearLayout) findViewById(R.id.ops_panel);
        // Going through the base's setOnLongClickListener also turns on the long-click marker
        // drawn by RowSessionPbBase.
        setOnClickListener(this);
        setOnLongClickListener(this);
        super.initViewsFromChild(this);
    }

    @Override
    protected void bindField(final FragmentManager fragmentManager, final FieldDescriptor fieldDescriptor, Object fieldValue, final PbFieldRow valueHolder) {
        // The field value must be an EventActionsPb.Builder; any other type throws
        // ClassCastException.
        this.eventActions = (PB.EventActionsPb.Builder) fieldValue;
        OperationsHelper.showOperationIcons(eventActions.getOpId(), opsPanel);
        DebugUtils.assertWithMessage(valueHolder == null, "todo: support %s", valueHolder);
    }

    @Override
    public void onClick(View v) {
        com.melretia.DebugUtils.logMessage("row clicked " + this);
        runAction(1);
    }

    private void runAction(int which) {
        // A click passes 1 and a long click passes 2. The mapper's result picks the action: 24
        // opens the event editor, 26 opens the operation chooser, and any other result only logs.
        int todo = ActionMapper.mapAction("es_row_pb_one_event", which);
        switch (todo) {
            case 24:
                // Fetches the event's own operation and opens EventEditorDialog once the listener
                // receives it.
                OperationsHelper.fetchOperation(eventActions.getOpId(), true, new OperationPickListener() {
                    @Override
                    public void onOperationPicked(AlertOperation operationWrapper) {
                        // The row's context must be an AppCompatActivity to reach its support
                        // fragment manager.
                        final FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                        EventEditorDialog ad = EventEditorDialog.newInstance(sessionModel, fieldDescriptor, eventActions, operationWrapper);
                        ad.show(fm, "ee");
                    }
                }, false);
                break;
            case 26:
                // Offers the operations the fetch returns in OperationChooserDialog.
                OperationsHelper.fetchCurrentOperation(new OperationsPickListener() {
                    @Override
                    public void onOperationsPicked(AlertOperation[] operationWrappers) {
                        final FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
                        OperationChooserDialog opsChooser = OperationChooserDialog.newInstance(sessionModel, fieldDescriptor, eventActions, operationWrappers);
                        opsChooser.show(fm, "oc");
                    }
                });
                break;
            default:
                DebugUtils.logCrashFormat("");
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        com.melretia.DebugUtils.logMessage("row long clicked " + this);
        runAction(2);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
