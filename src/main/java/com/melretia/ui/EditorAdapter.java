package com.melretia.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melretia.model.AlertOperation;
import com.melretia.model.SessionModel;
import com.melretia.presenter.R;

/**
 * Adapter for editor rendered in a RecyclerView
 */
public class EditorAdapter extends RecyclerView.Adapter<EditorAdapter.EditorRowHolder> {

    private static final String TAG = EditorAdapter.class.getSimpleName();

    /**
     * No method in this class changes mode, so every row is bound with -1.
     */
    private int mode = -1;
    private AlertOperation options = null;
    private SessionModel controller = null;


    @Override
    public EditorRowHolder onCreateViewHolder( ViewGroup parent, int viewType ) {

        return createRowHolder( parent, viewType );
    }

    @Override
    public void onBindViewHolder( EditorRowHolder holder, int position ) {
        bindHolder( holder, position );
    }

    public class EditorRowHolder extends RecyclerView.ViewHolder {

        public final ProtoFieldBinder row;

        public EditorRowHolder(ProtoFieldBinder row ) {
            super( (View) row );

            this.row = row;
        }
    }


    // get the type/row of the item so onCreateViewHolder() (where called from getViewType) can be switch()'ed
    @Override
    public int getItemViewType( int position ) {

        OperationEditorType.VALUES[ position ].getLayoutRes();

        // The unique index is the view type. createRowHolder() maps it back to a layout through
        // OperationEditorType.uniqueIds, so every index must be a key there.
        return OperationEditorType.VALUES[ position ].getUniqueIndex();
    }

    public EditorRowHolder createRowHolder( ViewGroup parent, int viewType ) {

        // find the layout that was shared when the view type was polled
        Integer layoutId = OperationEditorType.uniqueIds.get(viewType);

        // a non-blocking operation gets an empty placeholder instead of the modal editor
        if ( OperationEditorType.ALERT_VIEW_MODAL.getLayoutRes() == layoutId &&
                false == options.isBlocking() ) {
            layoutId = R.layout.row_opb_editor_empty;
        }

        ProtoFieldBinder row = inflateRow( layoutId, parent, parent.getContext() );

        return new EditorRowHolder( row );
    }

    public void bindHolder( EditorRowHolder holder, int position ) {


        OperationEditorType type = OperationEditorType.VALUES[position];

        boolean showView;

        // when the edit-field mode is chosen the modal/message-ness of the operation itself matter
        Integer layoutId = type.getLayoutRes();
        if ( OperationEditorType.ALERT_VIEW_MODAL.getLayoutRes() == layoutId ) {
            // The modal editor row is shown only for a blocking operation. All other rows always
            // show.
            showView = options.isBlocking();
        } else {
            showView = true;
        }

        bindRow( holder.row, type, showView );
    }

    @Override
    public long getItemId( int position ) {

        // Ids are field numbers, so they stay distinct only while the editor types use different
        // fields.
        return OperationEditorType.VALUES[position].getFieldNumber();
    }

    @Override
    public int getItemCount() {

        // There are no rows until setModelAndOptions() supplies options. After that there is one
        // row per OperationEditorType value, and the position indexes VALUES.
        return options == null ? 0 : OperationEditorType.VALUES.length;
    }



	/*
		LAYOUT INFLATION & DATA BINDING
	*/

    /** prepare an instance for rendering one the operation; call only from main thread */
    private ProtoFieldBinder inflateRow( Integer editorLayoutId, ViewGroup parent, Context context ) {

        ProtoFieldBinder root = (ProtoFieldBinder) ( (LayoutInflater) context.
                        getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                        .inflate( editorLayoutId, parent, false );
        // refresh() runs once per inflation. Binding happens later in bindRow().
        root.refresh();

        return root;
    }

	/*
		GENERATIVE VIEWS
	 */

    /**
        called from callback on main; creates views
    */
    private void bindRow( ProtoFieldBinder row, OperationEditorType type, boolean showView) {

        // The field value is read from options on every bind, so a rebind shows the current value.
        row.bindField( controller, options, type.getDescriptor(), options.getField(type.getDescriptor()), mode, showView, type.isModal());

    }

    public void setModelAndOptions(SessionModel controller, AlertOperation options) {

        this.controller = controller;
        this.options = options;

    }


}
