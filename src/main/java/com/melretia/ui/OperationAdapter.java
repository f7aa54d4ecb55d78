/*
 * Shows an array of operations as rows, each with a radio button, and writes the chosen operation
 * id into a shared event builder. setData must run before the list binds: it supplies the
 * operations, the model passed to each row and the builder, whose current op id seeds the
 * selection. Each bind checks the radio only if that row's id equals the selected id, then
 * attaches a listener. When the user checks a radio, the listener updates the selection, rebinds
 * every row so the others clear, stores the id in the builder and sends a session message.
 */
package com.melretia.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.google.protobuf.Descriptors;
import com.evvivio.util.SessionUtil;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

/**
 * Adapter for radio-selectable Operations rendered in a recycler view
 */
public class OperationAdapter extends RecyclerView.Adapter<OperationAdapter.OperationRowHolder> {

    private static final String TAG = OperationAdapter.class.getSimpleName();

    private Descriptors.FieldDescriptor fieldDescriptor;

    private PB.EventActionsPb.Builder eventBuilder;


    // check changes that happen while a row is being bound are ignored
    private Long selectedOpId = null;
    /**
     * Shared by the listeners of every row and true only during bindHolder, so checked-state
     * changes fired by setChecked inside a bind are not taken as user choices.
     */
    private boolean binding = false;

    private AlertOperation operations[] = null;
    private SessionModel controller = null;

    @Override
    public OperationRowHolder onCreateViewHolder( ViewGroup parent, int viewType ) {

        return createRowHolder( parent, viewType );
    }

    @Override
    public void onBindViewHolder( OperationRowHolder holder, int position ) {
        bindHolder( holder, position );
    }

    public class OperationRowHolder extends RecyclerView.ViewHolder {

        public final RowOneOperation row;
        private android.widget.RadioButton radio = null;

        public OperationRowHolder( RowOneOperation row ) {
            super( row );

            this.row = row;

            radio = (android.widget.RadioButton) row.findViewById( R.id.op_radio );
        }
    }

    @Override
    public int getItemViewType( int position ) {

        // vrt doesn't matter because we have only one type of thing
        return 0;
    }

    public OperationRowHolder createRowHolder( ViewGroup parent, int viewType ) {

        return new OperationRowHolder( new RowOneOperation( parent.getContext() ) );
    }

    public void bindHolder( OperationRowHolder holder, int position ) {

        binding = true; // MUST rebuild the tags & initial states before rendering or at least prevent on-check

        long opId = operations[position].getOperationId();

        // The selected id comes from the builder in setData or from the last tapped row; with ids
        // 5 and 9 and selection 9, only the second row binds checked.
        boolean selected = opId == selectedOpId;

        holder.row.bind( controller, operations[ position ] );

        // The tag carries this row's id to the listener, which reads it back on a check, so a
        // recycled radio reports the operation it now shows.
        holder.radio.setTag( opId );

        // set the state before the new listener is attached; a recycled row's old listener ignores it while binding
        holder.radio.setChecked( selected );

        holder.radio.setOnCheckedChangeListener( new android.widget.CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged( CompoundButton button, boolean isChecked ) {
                Log.i(TAG, "onCheckedChanged: " + isChecked + " " + button.getTag() + "         duringBind?" + binding);

                if ( ! binding ) {
                    selectedOpId = (Long) button.getTag();
                    // Rebinding every row clears the radio that was checked before: tapping 9
                    // after 5 rebinds row 5 with setChecked(false), and its listener ignores that
                    // because binding is then true.
                    notifyDataSetChanged();
                    eventBuilder.setOpId( selectedOpId );

                    SessionUtil.sendSessionMessageDelayed( 254, 0, 1, null, -3L, null, 0L, true );

                }
            }
        });

        binding = false;
    }

    @Override
    public long getItemId( int position ) {

        return operations[position].getOperationId();
    }

    @Override
    public int getItemCount() {

        return operations == null ? 0 : operations.length;
    }

    /**
     * The builder is kept and written on each user selection; the selection starts from its op id.
     */
    public void setData( SessionModel controller, AlertOperation[] operations, Descriptors.FieldDescriptor fieldDescriptor, PB.EventActionsPb.Builder theBuilder ) {

        this.fieldDescriptor = fieldDescriptor;
        this.eventBuilder = theBuilder;

        this.controller = controller;

        this.operations = operations;

        selectedOpId = theBuilder.getOpId();
    }

}
