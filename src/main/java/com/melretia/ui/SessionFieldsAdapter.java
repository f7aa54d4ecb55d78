/*
 * Turns the editable fields of one SessionWrapper into rows of a settings ListView. setSession()
 * clones the session pb and maps each number from getEditablePrefs2() to a SessionPb field
 * descriptor. getItemViewType() turns each descriptor's Java type and field number into a view
 * type, and getView() picks the editor layout for that type. Editor rows are FieldEditListener
 * views that get the FragmentManager and the session pb on every bind. Other fields fall back to a
 * RowStub, and a fixed-height spacer ends the list. setSession() must run before any row is
 * requested.
 */
package com.melretia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.protobuf.Descriptors;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import java.util.ArrayList;
import java.util.List;

/*
 lists the editable fields of a session, one row per field, plus a trailing spacer
 */
public class SessionFieldsAdapter extends BaseAdapter {

    private static final String TAG = SessionFieldsAdapter.class.getSimpleName();

    /**
     * One descriptor per editable field, in the order setSession() builds them. Row positions
     * follow this list.
     */
    List<Descriptors.FieldDescriptor> fields = new ArrayList<>();

    /**
     * Stays null until setSession() runs. Until then getCount() reports no rows, so getView()
     * never runs against a missing session.
     */
    private SessionWrapper session;

    /**
     * Passed unchanged to every editor row in onFieldEdited().
     */
    private final android.support.v4.app.FragmentManager fragment;

    /**
     * Keeps only the FragmentManager; no rows exist until setSession() runs.
     */
    public SessionFieldsAdapter(android.support.v4.app.FragmentManager fragment) {

        super();

        this.fragment = fragment;
    }

    /*
        LIST INTERFACE
     */

    @Override
    public int getCount() {

        // plus one for the trailing spacer
        return session == null ? 0 : fields.size() + 1;
    }

    @Override
    public Object getItem( int position ) {
        // No row exposes an item object, and every row has id 0. Nothing here may rely on ids or
        // items.
        return null;
    }

    @Override
    public long getItemId( int position ) {
        return 0;
    }


    /**
     * Position i below fields.size() shows fields.get(i). With three fields, positions 0 to 2 are
     * editors and position 3 is the spacer.
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        View ret;

        // The spacer is tested before the switch because fields.get() at this position would go
        // out of range.
        if ( position == fields.size() ) {

            ret = createSpacer( convertView, parent.getContext() );

        } else {

            // Types 1, 2 and 5 share the string editor layout. Type 7 never reaches this switch,
            // and any other type gets a stub row.
            switch ( getItemViewType( position ) )  {
                // getView() calls getItemViewType() itself, so one mapping picks both the layout
                // and the recycling bucket. A convertView that reaches a case therefore came from
                // that case's own layout.
                case 1:
                case 2:
                case 5:
                    ret = inflateRow( R.layout.row_pb_editor_string, parent, fields.get( position ), session.getPbField( fields.get( position ), false ), convertView, parent.getContext() );
                    break;
                case 3:
                    ret = inflateRow( R.layout.row_pb_mid_events, parent, fields.get( position ), session.getPbField( fields.get( position ), false ), convertView, parent.getContext() );
                    break;
                case 4:
                    Object obj = session.getPbField( fields.get( position ), false );
                    // Type 4 rows expect the field value to be an EventActionsPb builder.
                    DebugUtils.assertWithMessage( obj instanceof PB.EventActionsPb.Builder, "not a builder: %s", obj );
                    ret = inflateRow( R.layout.row_pb_one_event, parent, fields.get( position ), obj, convertView, parent.getContext() );
                    break;
                case 6:
                    ret = inflateRow( R.layout.row_repetitions, parent, fields.get( position ), session.getPbField( fields.get( position ), false ), convertView, parent.getContext() );
                    break;
                default:
                    // Only type 0 reaches this default: unknown message numbers, and field kinds
                    // that are neither string nor message.
                    ret = inflateStub( fields.get( position ), parent, session.getPbField( fields.get( position ), true ), convertView, parent.getContext() );
                    break;
            }
        }

        return ret;
    }

    /**
     * Worked example: a MESSAGE field numbered 13 gives type 3 and the mid-events editor. A STRING
     * field numbered 15 gives type 5, which getView() draws with the same string editor as type 1
     * but recycles in its own bucket.
     */
    @Override
    public int getItemViewType( int position ) {

        int ret;

        // the position after the last field is the spacer
        if ( position == fields.size() ) {
            // The spacer needs a type of its own so ListView recycles it only into spacer
            // positions.
            ret = 7;
        } else {
            switch ( fieldType( position ) ) {
                case STRING:
                    // Only the f() value 15 gives a STRING field type 5. Every other string field
                    // gets type 1.
                    switch ( fields.get( position ).getNumber() ) {
                        case 15:
                            ret = 5;
                            break;
                        default:
                            ret = 1;
                            break;
                    }
                    break;
                // Message fields 10, 12, 13 and 14 have their own row types. Any other message
                // number falls to type 0 and gets a stub row.
                case MESSAGE:
                    switch ( fields.get( position ).getNumber() ) {
                        case 10:
                            ret = 6;
                            break;
                        case 12:
                            ret = 2;
                            break;
                        case 13:
                            ret = 3;
                            break;
                        case 14:
                            ret = 4;
                            break;
                        default:
                            ret = 0;
                            break;
                    }
                    break;
                default:
                    // Any other field kind is logged and shown as a stub row.
                    DebugUtils.logCrashFormat( "not string or message, but %s", fieldType( position ) );
                    ret = 0;
                    break;
            }
        }

        return ret;
    }

    @Override
    public int getViewTypeCount() {
        // This count must stay greater than the highest type returned, 7.
        return 8; // view types 0 through 7
    }

    /**
     * Throws for the spacer position or beyond, so every caller tests for the spacer first.
     */
    private Descriptors.FieldDescriptor.JavaType fieldType( int position ) {

        return fields.get( position ).getJavaType();
    }

    /**
     * Only type-7 positions reach here. A non-null convertView is therefore an earlier spacer and
     * is returned as it is, keeping the height it was given.
     */
    private View createSpacer( View convertView, Context ctx ) {

        View ret;

        if ( convertView != null && convertView instanceof View ) {

            ret = convertView;

        } else {

            ret = new View( ctx );

            // The spacer height is 80 scaled by DebugUtils.scale. For example, a scale of 2.0
            // gives 160 px.
            int spacerHeightPx = (int) ( 80.0F * DebugUtils.scale );

            if ( ret.getLayoutParams() == null ) {
                // A new View has no layout params, so this branch sets the AbsListView params that
                // ListView children use.
                ret.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, spacerHeightPx ) );
            } else {
                ViewGroup.LayoutParams lp = ret.getLayoutParams();
                lp.height = spacerHeightPx;
                ret.setLayoutParams( (android.view.ViewGroup.LayoutParams) lp );
            }

        }


        return ret;
    }

    /*
        LAYOUT INFLATION & DATA BINDING
     */

    /**
     * prepare an instance for rendering one category of field category; call only from main thread
     * reuses the given view if there is one, otherwise inflates the layout
     */
    private View inflateRow( Integer editorLayoutId, ViewGroup parent, Descriptors.FieldDescriptor type, Object obj, View stub, Context context ) {

        // Every layout passed here must have a root view that implements FieldEditListener, or the
        // cast fails with a ClassCastException.
        FieldEditListener root;

        // A recycled view is rebound without clear(). Only a freshly inflated row is cleared.
        if ( stub != null ) {

            // if there is a stub, REUSE it
            root = (FieldEditListener) stub;


        } else {

            // these are of the same native class, but of different definitions; both implement the interface
            root = (FieldEditListener) ( (LayoutInflater)
                            context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                            .inflate( editorLayoutId, parent, false );

            root.clear();
        }

        if ( root == null ) {
            throw new NullPointerException();
        }

        // The same session pb is passed as both of the first two arguments, and no row item is
        // passed.
        root.onFieldEdited( fragment, session.getPb(), session.getPb(), null, type, obj);


        // The row is bound again on every call, fresh or recycled, so a recycled editor shows the
        // field at its new position.
        return (View) root;
    }

    private View inflateStub( Descriptors.FieldDescriptor fd, ViewGroup parent, Object obj, View stub, Context context ) {

        RowStub root;

        // A recycled view is reused only if it is already a RowStub. bindViews() runs once per
        // inflation.
        if ( stub == null || ! ( stub instanceof RowStub ) ) {
            root = (RowStub) ( (LayoutInflater)
                    context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                    .inflate( R.layout.row_stub, parent, false );

            root.bindViews();
        } else {
            root = (RowStub) stub;
        }

        // showField runs on every call, so a recycled stub shows the field of its new position.
        root.showField( fd, obj);

        return root;
    }


    /**
     * Takes a non-null session, which is dereferenced at once. Calling it again replaces the
     * session and rebuilds every row.
     */
    public void setSession(SessionWrapper session) {

        this.session = session;

        // The clone is made before any row is bound, because inflateRow() reads session.getPb().
        this.session.ensureCloneAsPb();

        int[] fd2 = session.getEditablePrefs2();
        // Cleared first so that a second call does not append to the previous session's fields.
        fields.clear();
        // Each number must name a SessionPb field: findFieldByNumber returns null for an unknown
        // number, and getItemViewType() calls getJavaType() on every entry. For example, numbers
        // {10, 15} give two descriptors, a getCount() of 3 and the spacer at position 2.
        for ( int i = 0; i < fd2.length; ++i ) {
            // One descriptor per entry of getEditablePrefs2(), in the same order.
            fields.add( PB.SessionPb.getDescriptor().findFieldByNumber( fd2[i] ) );
        }
        // The field list has been rebuilt, so the list must redraw all rows.
        notifyDataSetChanged();
    }

}
