/*
 * Shows a non-cancelable list of operations for an event action, handing the static pending event,
 * operations, field and builder set by newInstance to an OperationAdapter. The only button here is
 * cancel, which clears the pending state and dismisses. Unlike the editor dialogs, clearPending
 * here also sends message 255, so both cancel and the delayed clear trigger it. A detach while an
 * event is still pending schedules that clear after 1000 ms, and the next onAttach cancels it.
 */
package com.melretia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.Descriptors;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class OperationChooserDialog extends DialogFragment {
    private static final String TAG = OperationChooserDialog.class.getSimpleName();
    private static AlertOperation[] pendingOperations = null;
    private static Descriptors.FieldDescriptor pendingField = null;
    private static SessionModel pendingEvent = null;
    private static PB.EventActionsPb.Builder pendingBuilder = null;


    private static final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPending();
        }
    };

    /**
     * Called from cancel and from clearRunnable; each call sends message 255 even if nothing was
     * pending.
     */
    private static void clearPending() {
        pendingOperations = null;
        pendingField = null;
        pendingEvent = null;
        pendingBuilder = null;

        SessionUtil.sendSessionMessage(255, null, 1000);
    }

    public static OperationChooserDialog newInstance(SessionModel event, Descriptors.FieldDescriptor field, PB.EventActionsPb.Builder builder, AlertOperation[] operations) {
        pendingEvent = event;
        pendingField = field;
        pendingBuilder = builder;
        pendingOperations = operations;
        return new OperationChooserDialog();
    }

    public OperationChooserDialog() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the pending data if the dialog is attached again within the delay.
        BackgroundHandler.cancel(clearRunnable);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_operation_chooser, container, false);
        final Context context = view.getContext();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.op_chooser);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // With no builder, for example after the delayed clear has run, the dialog closes itself
        // and returns the inflated layout without an adapter.
        if (pendingBuilder == null) {
            dismissAllowingStateLoss();
            return view;
        }
        final OperationAdapter adapter = new OperationAdapter();
        adapter.setData(pendingEvent, pendingOperations, pendingField, pendingBuilder);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPending();
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Checks pendingEvent rather than pendingBuilder, so nothing is scheduled once cancel has
        // cleared it.
        if (pendingEvent != null) {
            BackgroundHandler.postCheckedWithDelay(clearRunnable, 1000, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.popup_frag);
        // Back presses and outside taps do not close it, so cancel is the only way out offered
        // here.
        setCancelable(false);
        if (getArguments() != null) {

        }
    }

    /**
     * Rebinds every row so the list redraws from the adapter's current data.
     */
    public void refresh() {
        // Looks up op_chooser, the list in this layout; does nothing before the view exists.
        View view = getView();
        if (view == null) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.op_chooser);
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }
}
