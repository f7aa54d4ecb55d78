/*
 * Base list row view that inflates a session layout into itself, binds one SessionInfo and shows
 * its label, icons and state. bind stores the item as the view's tag, resolves the session model
 * and, if needed, the session wrapper, then calls refresh. refresh rereads the model from the tag
 * and hands off to the subclass hooks refreshContent and computeDelay. The session wrapper may
 * arrive later from a background load, which rebinds the row; click handlers read the session and
 * model at the time of the click.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evvivio.svg.SvgImageView;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.presenter.R;

public abstract class SessionRowView extends ConstraintLayout implements Listable {

    private static final String tag = SessionRowView.class.getSimpleName();
    /**
     * Key captured from the item at bind time; toString prints it.
     */
    protected long pbKey = 0;
    /**
     * Parent key of the bound model, 0 when there is no model; getListablePbKey falls back to it.
     */
    protected long parentPbKey = 0;
    /**
     * Start time of the bound item, used as the session id; -1 until bind runs.
     */
    protected long sessionId = -1;
    SessionInfo item;
    /**
     * Session wrapper for sessionId; null until cached or loaded in the background.
     */
    SessionWrapper session = null;
    /**
     * Cached model for the tag; refresh clears it and getPbItem reloads it lazily.
     */
    SessionModel pbItem = null;
    protected View contentView;
    protected View colorView;
    protected SvgImageView iconView;
    protected TextView timeView;
    protected TextView cyclesView;
    protected TextView labelView;
    protected TextView stateView;
    protected TextView repeatView;
    protected SvgImageView historyIconView;
    protected TextView timeCommentView;


    public SessionRowView(Context context, int layoutId) {
        super(context);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children directly to this
        // ConstraintLayout.
        contentView = layoutInflater.inflate(layoutId, this);
        colorView = contentView.findViewById(R.id.session_color);
        iconView = (SvgImageView) contentView.findViewById(R.id.row_icon);
        timeView = (TextView) contentView.findViewById(R.id.tv9_session_time);
        cyclesView = (TextView) contentView.findViewById(R.id.tv_cycles_total);
        labelView = (TextView) contentView.findViewById(R.id.tv7_session_label);
        stateView = (TextView) contentView.findViewById(R.id.tv4_session_state_desc);
        repeatView = (TextView) contentView.findViewById(R.id.tv1_session_repeat);
        repeatView.setVisibility(View.VISIBLE);
        historyIconView = (SvgImageView) contentView.findViewById(R.id.svg_history_start);
        timeCommentView = (TextView) contentView.findViewById(R.id.tv3_session_time_comment);

        // findViewById returns null for an id the layout lacks, so these checks catch a layout
        // missing a required view.
        DebugUtils.assertCondition(contentView != null);
        DebugUtils.assertCondition(timeView != null);
        DebugUtils.assertCondition(cyclesView != null);
        DebugUtils.assertCondition(labelView != null);
        DebugUtils.assertCondition(stateView != null);
        DebugUtils.assertCondition(repeatView != null);
        DebugUtils.assertCondition(historyIconView != null);
    }

    /**
     * Loads the model from the tag once and keeps it until refresh clears it; while the lookup
     * gives null, each call tries again.
     */
    SessionModel getPbItem() {
        if (pbItem == null) {
            pbItem = SessionCache.getPbForSession((SessionInfo) getTag());
        }
        return pbItem;
    }

    @Override
    public final long getListableSid() {
        return -1;
    }

    @Override
    public final long getListablePbKey() {
        // The item's current key (a rename saves it under a new one); falls back to the parent key
        // when it has none; 0 means unset.
        return item.getPbKey() == 0 ? parentPbKey : item.getPbKey();
    }

    @Override
    public void refresh() {
        // Read again from the tag, so a renamed session shows its new label.
        pbItem = null;
        // With no model for the tag nothing is redrawn, leaving the previous texts in place.
        if (getPbItem() != null) {
            stateView.setVisibility(View.VISIBLE);

            refreshContent();
            updateLabel();
            getListableRowId();
        }
    }

    @Override
    public long getListableRowId() {
        // refresh calls this after the content and label are updated.
        return computeDelay();
    }

    abstract void refreshContent();
    abstract long computeDelay();

    /**
     * An empty label shows the edit-label placeholder in the dim color resource, any other label
     * in the bright one; nothing changes without a model.
     */
    protected final void updateLabel() {
        final SessionModel pb = getPbItem();
        if (pb != null) {
            final String label = pb.getLabel();
            if ("".equals(label)) {
                labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.ts_7fff));
                labelView.setText(R.string.edit_label);
            } else {
                labelView.setTextColor(ContextCompat.getColor(getContext(), R.color.ts_dfff));
                labelView.setText(label);
            }
        }
    }

    /**
     * The tag must be set before refresh, because getPbItem reads the model from it.
     */
    public void bind(final SessionInfo info) {
        item = info;
        setTag(info);
        contentView.setOnClickListener(clickListener);
        contentView.setOnLongClickListener(longClickListener);

        pbKey = info.getPbKey();
        sessionId = info.getStartTime();
        pbItem = SessionCache.getPbForSession(info);

        // Only a valid id that differs from the held session is reloaded; an uncached session is
        // null for the rest of bind, loads on a background thread and then binds the row again.
        if (sessionId > -1 && (session == null || session.getStartTime() != sessionId)) {
            if (SessionCache.isCached(sessionId)) {
                session = SessionCache.getSessionOrNull(sessionId);
            } else {
                session = null;
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        session = SessionCache.getOrCreateSession(sessionId);
                        // View.post runs the rebind on the UI thread; once the loaded session's
                        // start time matches sessionId, that bind skips the load.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                bind(item);
                            }
                        });
                    }
                });
            }
        }
        if (pbItem != null) {
            parentPbKey = pbItem.getParentPbKey();
            iconView.setTsIcon(pbItem.getSessionIcon());
            iconView.setTransientColor(SessionUtil.contrastingTextColor(info.getColor()));
            // With no session yet the start icon is chosen for state 0, and the rebind after the
            // load picks it again.
            historyIconView.setIconKey(pbItem.getDefaultStartIcon(session == null ? 0 : session.getState()), info.getTheme().getThemeDefOrBuilder().getColorButtonAb());
        } else {
            parentPbKey = 0;
        }

        labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the label sends a session message for this item instead of opening the
                // row menu.
                SessionUtil.sendSessionMessage(251, info, 0L);
            }
        });

        refresh();
    }

    @Override
    public String toString() {
        return tag + ": " + pbKey;
    }

    // Internals
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugUtils.logMessage("onClick(" + v.getTag() + ") row clicked");
            final SessionModel pb = getPbItem();
            if (pb != null) {
                // A short click opens the session menu with false as the last argument; the
                // long-click handler passes true.
                SessionUtil.showSessionMenu(v, session, pb, 991, false);
            }
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            DebugUtils.logMessage("onCLongClick(" + v.getTag() + ") row clicked");
            final SessionModel pb = getPbItem();
            if (pb != null) {
                SessionUtil.showSessionMenu(v, session, pb, 991, true);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };
}
