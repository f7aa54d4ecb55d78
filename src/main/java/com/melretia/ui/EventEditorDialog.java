/*
 * Shows an editable list of an operation's options and saves the operation together with its event
 * actions. newInstance passes its inputs through static fields rather than arguments, so only one
 * edit can be pending and a second call replaces the first. OK runs on BackgroundHandler: it saves
 * the operation, copies the resulting id into the builder, saves the built actions, dismisses,
 * clears the pending state, sends message 255 and notifies the listener. Cancel clears at once; a
 * detach with a builder still pending schedules a clear after 1000 ms, which the next onAttach
 * cancels.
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
import com.evvivio.util.UiHandler;
import com.melretia.DebugUtils;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class EventEditorDialog extends DialogFragment {
    private static final String TAG = EventEditorDialog.class.getSimpleName();
    private static Descriptors.FieldDescriptor pendingField = null;
    private static AlertOperation pendingOperation = null;
    private static SessionModel pendingEvent = null;
    private static PB.EventActionsPb.Builder pendingBuilder = null;
    /**
     * One shared instance, so onAttach can cancel exactly the task that onDetach scheduled.
     */
    private static final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPending();
        }
    };
    private EditResultListener listener = null;

    private static void clearPending() {
        pendingEvent = null;
        pendingOperation = null;
        pendingField = null;
        pendingBuilder = null;
    }

    /**
     * Any argument may be null; the OK task then returns early when the operation or builder is
     * missing.
     */
    public static EventEditorDialog newInstance(SessionModel event, Descriptors.FieldDescriptor field, PB.EventActionsPb.Builder builder, AlertOperation operationWrapper) {
        pendingEvent = event;
        pendingField = field;
        pendingBuilder = builder;
        pendingOperation = operationWrapper;
        return new EventEditorDialog();
    }

    public EventEditorDialog() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the pending state when the dialog is attached again before the delayed clear runs.
        BackgroundHandler.cancel(clearRunnable);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_event_editor, container, false);
        final Context context = view.getContext();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.op_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        final EditorAdapter adapter = new EditorAdapter();
        adapter.setModelAndOptions(pendingEvent, pendingOperation);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPending();
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.edit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The task runs later, so cancel or the delayed clear may already have
                        // emptied the pending fields.
                        if (pendingOperation == null || pendingBuilder == null) {
                            return;
                        }
                        // Must come first: saving assigns the operation id that is copied into the
                        // builder below.
                        SessionDatabase.getInstance().saveOperation(null, pendingOperation);
                        DebugUtils.assertWithMessage(pendingOperation.getOperationId() > 0, "%s", pendingOperation);
                        DebugUtils.assertWithMessage(pendingBuilder instanceof PB.EventActionsPb.Builder, "%s", pendingBuilder);
                        pendingBuilder.setOpId(pendingOperation.getOperationId());
                        // buildPartial builds the message without checking that required fields
                        // are set.
                        SessionDatabase.getInstance().saveEventActions(null, pendingBuilder.buildPartial());
                        dismissAllowingStateLoss();
                        clearPending();
                        SessionUtil.sendSessionMessage(255, null, 50);
                        // The listener is read on the background thread and called through
                        // UiHandler.
                        if (listener != null) {
                            UiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResult(0);

                                }
                            });
                        }
                    }
                });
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
        // Only an edit that was neither confirmed nor cancelled still has a builder, so only then
        // is a clear scheduled.
        if (pendingBuilder != null) {
            BackgroundHandler.postCheckedWithDelay(clearRunnable, 1000, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.popup_frag);
    }


    /**
     * Rebinds every row of op_list; call only while the view exists, because getView is used here
     * unchecked.
     */
    public void refresh() {
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.op_list);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    public void setListener(final EditResultListener listener) {
        this.listener = listener;
    }
}
