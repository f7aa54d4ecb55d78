/*
 * Shows a non-cancelable dialog listing event actions for one session field. It takes its model,
 * field and items from static fields that newInstance fills before the fragment is shown.
 * onCreateView binds those values to a FieldListAdapter. onDetach posts clearState to
 * BackgroundHandler after 1000 ms and onAttach cancels it, while a title click clears at once.
 */
package com.melretia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.model.EventActionsWrapper;
import com.melretia.model.SessionModel;
import com.melretia.model.AlertOperation;
import com.melretia.presenter.R;

import java.util.List;

public class EventAdderFragment extends DialogFragment {

    // The data is kept statically so it survives re-attachment; it is cleared shortly
    // after detaching unless the fragment attaches again in the meantime.

    private final static String TAG = EventAdderFragment.class.getSimpleName();

    /**
     * Shared by every instance; newInstance writes all three and clearState resets them together.
     */
    private static List<EventActionsWrapper> items = null;
    private static FieldDescriptor field = null;
    private static SessionModel model = null;

    private final static Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            clearState();
        }
    };


    private static void clearState() {
        items = null;
        field = null;
        model = null;
    }

    /**
     * Writes the inputs into the statics, replacing earlier ones, and returns a fragment with no
     * arguments bundle.
     */
    public static EventAdderFragment newInstance(SessionModel m, List<EventActionsWrapper> list, FieldDescriptor fd, AlertOperation ao) {
        model = m;
        items = list;
        field = fd;
        EventAdderFragment fragment = new EventAdderFragment();
        return fragment;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Cancels a clear posted by an earlier onDetach, so the data survives a reattach within
        // the 1000 ms delay.
        BackgroundHandler.cancel(clearTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_adder, container, false);

        // Populate the event list and size the list view to its content.
        ListView listView = (ListView) view.findViewById(R.id.ev_list);
        FieldListAdapter adapter = new FieldListAdapter();
        listView.setAdapter(adapter);
        // The adapter gets its data before the list is measured, so the measured height reflects
        // the rows.
        adapter.setData(model, field, items);
        SessionUtil.measureListViewHeight(listView);

          view.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionUtil.sendSessionMessageDelayed(254, 0, 1, null, -3L, null, 0L, true);
                dismissAllowingStateLoss();
                // Clearing here, before the dismissal reaches onDetach, leaves model null there,
                // so no delayed clear is posted.
                clearState();
                SessionUtil.sendSessionMessage(255, null, 50L);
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
        if (model != null) {
            BackgroundHandler.postCheckedWithDelay(clearTask, 1000L, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.popup_frag);
        // Back presses and outside touches don't dismiss it, leaving the title click as this
        // code's way to close it.
        setCancelable(false);
        if (getArguments() != null) {
            // none yet
        }
    }
}
