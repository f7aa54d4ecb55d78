/*
 * Provides the base list row that shows one session and implements Listable. The constructor
 * inflates the given layout into the row and looks up the views shared by its subclasses. bind
 * stores the SessionInfo, tags the view, attaches the row and label click handlers and calls
 * refresh. refresh runs the subclass's updateState, sets the label, paints the color gradient and
 * calls computeRefreshDelay. Session data is looked up in SessionCache by the item's start time,
 * and getListableRowId returns the refresh delay. bind must run before refresh, getListableSid,
 * getListablePbKey or toString, since each of them reads listable.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvivio.util.SessionUtil;
import com.melretia.SessionCache;
import com.melretia.DebugUtils;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

/**
 * List row that shows one session.
 */
public abstract class SessionRow extends LinearLayout implements Listable {
    protected static final String logTag = SessionRow.class.getSimpleName();
    protected TextView labelText;
    protected TextView timeText;
    protected TextView fromTimeText;
    protected TextView stateText;
    protected TextView repeatText;
    protected TextView pastDueText;
    protected ProgressBar progressBar;
    /**
     * Set by bind and null before it.
     */
    protected SessionInfo listable;
    protected View root;
    protected View colorView;
    protected TextView cycleNoText;
    protected TextView cyclesTotalText;
    protected View cyclesDivider;
    /**
     * Uses listable itself when it is a SessionWrapper, otherwise looks the session up in the
     * cache. It then takes the model from getPbForSession and opens the session menu with 991 and
     * false. A null listable or session is logged and nothing opens.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugUtils.logMessage("onClick(" + v.getTag() + ") row clicked");
            final SessionWrapper sw;
            final SessionModel pbW;
            if (listable == null) {
                DebugUtils.logCrashFormat("null listable");
            } else {
                if (listable instanceof SessionWrapper) {
                    sw = (SessionWrapper) listable;
                } else {
                    sw = SessionCache.getSessionOrNull(listable.getStartTime());
                }
                if (sw == null) {
                    DebugUtils.logCrashFormat("null session. %s", listable);
                    return;
                }
                pbW = SessionCache.getPbForSession((SessionInfo) sw);
                // A zero pb key is only logged, and the menu still opens.
                if (listable.getPbKey() == 0) {
                    DebugUtils.logCrashFormat("sw=[%s],\npbW=[%s]", listable, pbW);
                }
                DebugUtils.assertWithMessage(pbW.equals(sw.getPb()), "which is correct?\n %s ===OR===\n %s", pbW, sw.getPb());
                SessionUtil.showSessionMenu(v, sw, pbW, 991, false);
            }
        }
    };
    private TextView pausedText = null;


    public SessionRow(Context context, final int layout) {
        super(context);
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Inflating with this as the parent attaches the layout's views to the row, and the call
        // then returns the row itself.
        root = layoutinflater.inflate(layout, this);
        timeText = (TextView) root.findViewById(R.id.tv9_session_time);
        pastDueText = (TextView) root.findViewById(R.id.past_due);
        fromTimeText = (TextView) root.findViewById(R.id.tv9_session_time_from);
        colorView = root.findViewById(R.id.session_color);
        colorView.setVisibility(View.VISIBLE);
        cycleNoText = (TextView) root.findViewById(R.id.cycle_no);
        cyclesDivider = root.findViewById(R.id.cycles_divider);
        cyclesTotalText = (TextView) root.findViewById(R.id.tv_cycles_total);
        labelText = (TextView) root.findViewById(R.id.tv7_session_label);
        stateText = (TextView) root.findViewById(R.id.tv4_session_state_desc);
        repeatText = (TextView) root.findViewById(R.id.tv1_session_repeat);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_horizontal);

        // These assertions confirm the layout supplied the views that subclasses use without null
        // checks.
        DebugUtils.assertCondition(root != null);
        DebugUtils.assertCondition(timeText != null);
        DebugUtils.assertCondition(pastDueText != null);
        DebugUtils.assertCondition(fromTimeText != null);
        DebugUtils.assertCondition(colorView != null);
        DebugUtils.assertCondition(cycleNoText != null);
        DebugUtils.assertCondition(cyclesDivider != null);
        DebugUtils.assertCondition(cyclesTotalText != null);
        DebugUtils.assertCondition(labelText != null);
        DebugUtils.assertCondition(stateText != null);
        DebugUtils.assertCondition(repeatText != null);
    }


    @Override
    public long getListableSid() {
        return listable.getStartTime();
    }


    @Override
    public long getListablePbKey() {
        // A zero pb key falls back to the parent pb key of the cached session's model; with no
        // cached session, the zero key is returned.
        if (this.listable.getPbKey() == 0) {
            SessionWrapper sw = SessionCache.getSessionOrNull(listable.getStartTime());
            if (sw!=null) {
                return sw.getPb().getParentPbKey();
            }
        }
        return listable.getPbKey();
    }


    @Override
    public void refresh() {
        // stateText is made visible first so that each subclass's updateState decides whether to
        // hide it. The delay returned at the end is discarded here.
        stateText.setVisibility(VISIBLE);
        updateState();
        updateLabel();
        SessionUtil.setGradientBackground(colorView , listable.getColor());
        computeRefreshDelay();
    }

    @Override
    public long getListableRowId() {
        return computeRefreshDelay();
    }


    /**
     * Tags the row, attaches the row click handler and stores the info, in that order. The label
     * click sends message 251 with the info and 0L. refresh already calls computeRefreshDelay, and
     * it is called once more afterwards.
     */
    public void bind(final SessionInfo info) {
        setTag(info);
        root.setOnClickListener(rowClickListener);
        // listable must be assigned before refresh, because every update reads its start time.
        listable = info;
        labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionUtil.sendSessionMessage(251, info, 0L);
            }
        });
        refresh();
        computeRefreshDelay();
    }


    protected void updateLabel() {
        String value;

        // The label comes from the cached session, otherwise from the model returned by
        // getPbForSession, otherwise it is empty and a crash log is written.
        SessionWrapper sw = (SessionCache.getSessionOrNull(listable.getStartTime()));
        if (sw == null) {
            final SessionModel pbW = SessionCache.getPbForSession(listable);
            if (pbW == null) {
                value = "";
                DebugUtils.logCrashFormat("null data. %s", listable);
            } else {
                value = pbW.getLabel();
            }
        } else {
            value = sw.getLabel();

        }

        // An empty label shows the edit_label placeholder in the ts_7fff color; any other label
        // uses ts_dfff.
        if ("".equals(value)) {
            this.labelText.setTextColor(ContextCompat.getColor(getContext(), R.color.ts_7fff));
            this.labelText.setText(R.string.edit_label);
        } else {
            this.labelText.setTextColor(ContextCompat.getColor(getContext(), R.color.ts_dfff));
            this.labelText.setText(value);
        }
    }


    @Override
    public String toString() {
        // Shows the start time and pb key; like the other readers of listable, it needs a prior
        // bind.
        return logTag + ": ∮"+ listable.getStartTime() +" ⚷"+ listable.getPbKey();
    }


    /**
     * Update listable timer according to particular state, and returns the delay before next draw.
     */
    abstract long computeRefreshDelay();


    /**
     * Subclasses set the visibility and content of the row's views from the current session;
     * refresh calls it before updateLabel.
     */
    abstract void updateState();
}
