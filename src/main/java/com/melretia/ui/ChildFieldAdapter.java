package com.melretia.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melretia.DebugUtils;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Editor for a SessionPb-derived model rendered in a RecyclerView
 */
public class ChildFieldAdapter extends RecyclerView.Adapter<ChildFieldAdapter.SessionRowHolder> {

    private static final String TAG = ChildFieldAdapter.class.getSimpleName();

    private final android.support.v4.app.FragmentManager fragment;

    /**
     * Keyed by view type; filled by getItemViewType() and read by createRowHolder() when
     * RecyclerView needs a new holder of that type.
     */
    HashMap<Integer, Integer> layoutIds = new HashMap<>(); // view type -> layout id

    public ChildFieldAdapter( android.support.v4.app.FragmentManager fragment ) {
        super();
        this.fragment = fragment;
        items = new ArrayList<PbFieldRow>();
    }


    /*
        RV getters/setters
     */

    List<PbFieldRow> items = null;

    /**
     * The list is kept as given, not copied. Later changes show only after the adapter is
     * notified.
     */
    public void setItems( ArrayList<PbFieldRow> items ) {

        this.items = items;
    }



	private SessionModel controller = null;
	private SessionWrapper session = null;

    public void setControllerAndSession(SessionModel controller, SessionWrapper session) {

        this.controller = controller;
        this.session = session;

    }

	private boolean editable = true;

    /**
     * Whether the rows may be edited; the details page shows them read-only.
     */
    public void setEditable(boolean editable) {

        this.editable = editable;
    }



	/*
        BINDING & INFLATING ROWS
	 */


    @Override
    public SessionRowHolder onCreateViewHolder( ViewGroup parent, int viewType ) {

        return createRowHolder( parent, viewType );
    }

    @Override
    public void onBindViewHolder( SessionRowHolder holder, int position ) {

        bindHolder( holder, position );
    }

    public class SessionRowHolder extends RecyclerView.ViewHolder {

        public final FieldEditListener row;

        public SessionRowHolder( FieldEditListener row ) {
            super( (View) row );

            this.row = row;
        }
    }


    public SessionRowHolder createRowHolder( ViewGroup parent, int viewType ) {

        // The view type is always a layout id, because getItemViewType() returns it and records it
        // here.
        Integer layoutId = layoutIds.get(viewType);

        FieldEditListener row = inflateRow( layoutId, parent, parent.getContext() );

        return new SessionRowHolder( row );
    }

    public void bindHolder( SessionRowHolder holder, int position ) {

        PbFieldRow item = items.get( position );

        bindRow( holder.row, item);
    }

    // the view type is the row's layout id; remember it so createRowHolder() can inflate it
    @Override
    public int getItemViewType( int position ) {

        Integer lid = items.get( position ).getLayoutId();

        // Integer.hashCode() is the int value itself, so the key equals the layout id.
        // RecyclerView asks for the type before creating a holder, so the entry exists by the time
        // createRowHolder() reads it.
        layoutIds.put(lid.hashCode(), lid);

        return lid;
    }

    @Override
    public long getItemId( int position ) {

        // Every row reports id 0, so stable ids must stay off for this adapter.
        DebugUtils.logCrashFormat( "AFAIK it's not supposed to get called if hasStableIds() is false " + hasStableIds() );

        return 0L;
    }

    @Override
    public int getItemCount() {

        return items.size();
    }



	/*
		LAYOUT INFLATION & DATA BINDING
	*/

    /** prepare an instance for rendering one the operation; call only from main thread */
    private FieldEditListener inflateRow( Integer editorLayoutId, ViewGroup parent, Context context ) {

        // these are of the same native class, but of different definitions; both implement the interface
        FieldEditListener root = (FieldEditListener) ( (LayoutInflater)
                context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                .inflate( editorLayoutId, parent, false );

        // Only a freshly inflated row is cleared. A recycled holder is passed to bindRow() as it
        // is.
        root.clear();

        return root;
    }

	/*
		GENERATIVE VIEWS
	 */

    /**
        called from callback on main; creates views
    */
    private void bindRow( FieldEditListener row, PbFieldRow item ) {

        // setControllerAndSession() must run before the first bind. A null session fails here.
        row.onFieldEdited( fragment, controller, controller, item, item.getFieldDescriptor(), session.getPbField( item.getFieldDescriptor(), true ));
        if (!editable) {
            disableClicks( (View) row );
        }
    }

    /** A read-only row takes no taps; its next bind sets its listeners again. */
    private static void disableClicks( View view ) {
        view.setOnClickListener( null );
        view.setClickable( false );
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                disableClicks( ((ViewGroup) view).getChildAt( i ) );
            }
        }
    }


}
