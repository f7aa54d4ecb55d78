/*
 * A RecyclerView adapter over one static SessionList of alerting sessions, shared by every adapter
 * instance and by the static helpers. addAlert admits a session only if it is not already listed,
 * its state is outside the top range and it has actionables. It then pins the first list entry,
 * unpins the others and broadcasts alert message 7. Each row is a SessionRowLayout bound to the
 * session's first actionable, that actionable's alert popup and the CdAlert given to the
 * constructor. Row ids come from hashAt with stable ids enabled, and updateAlert removes sessions.
 */
package com.melretia.ui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evvivio.util.SessionUtil;
import com.melretia.CdAlert;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionEvent;
import com.melretia.SessionList;
import com.melretia.model.AppDefaults;
import com.melretia.model.CodeChecks;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;

import java.util.ArrayList;

public class AdapterAlertsSw extends RecyclerView.Adapter<AdapterAlertsSw.AlertViewHolder> {
    public static final String TAG = AdapterAlertsSw.class.getSimpleName();
    /**
     * Static, so the alert list outlives any single adapter and is shared by all of them.
     */
    private static final SessionList alerts = new SessionList();
    private CdAlert alert;

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AdapterAlertsSw(CdAlert alert) {
        this.alert = alert;
        // Stable ids let RecyclerView keep rows matched to sessions when entries are removed or
        // pinning changes; getItemId supplies the ids.
        setHasStableIds(true);
    }

    public static void addAlert(SessionWrapper session) {
        // A session that is already listed leaves everything unchanged and sends no message.
        if (!alerts.contains(session)) {
            if (!CodeChecks.isTopRange(session.getState()) && session.getActionables().size() > 0) {
                DebugUtils.assertWithMessage(!CodeChecks.isTopRange(session.getState()), "almost added a stopped session to alert: %s", new Object[]{session});
                alerts.add(session);
            }
            // size is read after the possible add, so it counts the new session. Example: two
            // listed plus one admitted gives 3, so index 0 is pinned and indices 1 and 2 are
            // unpinned.
            int size = alerts.size();
            if (size > 1) {
                // Compares the first entry under the default sort order with the second entry and
                // asserts that they differ, to catch duplicates.
                SessionWrapper sessionWrapper = alerts.getFirst(AppDefaults.defaultSortOrder());
                SessionWrapper secondSession = alerts.getSecondSession();
                DebugUtils.assertWithMessage(!sessionWrapper.equals(secondSession), "Duplicate %s == %s", new Object[]{sessionWrapper, secondSession});
            }

            // For states 31 and 41, a session for the timer id is looked up or created in
            // SessionCache. This also runs when the session was rejected by the add conditions
            // above.
            if (session.getState() == 31 || session.getState() == 41) {
                DebugUtils.assertWithMessage(session.getTimerId() != -1, "%s", new Object[]{session});
                SessionCache.getOrCreateSession(session.getTimerId());
            }
            // The list is still empty when the first session offered fails the add conditions,
            // so there is nothing to pin then.
            if (size > 0) {
                alerts.get(0).setPinned(true);
            }
            // Starts at 1, so only index 0 keeps the pinned flag set above.
            for (int i = 1; i < size; i++) {
                alerts.get(i).setPinned(false);
            }

            // Sent whenever the session was not already present, even if the add conditions
            // rejected it.
            SessionUtil.sendAlertMessage(7, 0, null, null, System.currentTimeMillis());

        }
    }

    public static int getAlertCount() {
        return alerts == null ? 0 : alerts.size();
    }

    public static SessionList getAlertList() {
        DebugUtils.assertWithMessage(alerts != null, "alerts were not queried before", new Object[0]);
        // Returns the live shared list; getSessions goes through copy() instead.
        return alerts;
    }

    public static ArrayList<SessionWrapper> getSessions() {
        return alerts.copy();
    }

    public static SessionWrapper getSession(SessionList.SortOrder sortOrder) {
        DebugUtils.assertWithMessage(alerts != null, "", new Object[0]);
        // A null first session is logged and asserted against, but the value from getFirst is
        // still returned to the caller.
        SessionWrapper firstSession = alerts.getFirst(sortOrder);
        if (firstSession == null) {
            DebugUtils.logCrashFormat("null first.. #" + alerts.hashCode(), new Object[0]);
        }
        DebugUtils.assertWithMessage(alerts != null && firstSession != null && firstSession.getActionables().size() > 0, "missing actionables.. %s", new Object[]{alerts.getFirst(sortOrder)});
        return alerts.getFirst(sortOrder);
    }

    public static boolean hasAlerts() {
        return alerts.size() > 0;
    }

    public AlertViewHolder createHolder(ViewGroup group, int itemViewType) {

        SessionRowLayout sessionView = new SessionRowLayout(group);
        AlertViewHolder holder = new AlertViewHolder(sessionView);
        return holder;
    }

    public void bindHolder(AlertViewHolder holder, int alertPosition) {
        // The position indexes the shared list directly. The first actionable is cast to
        // SessionEvent, and its operation's AlertPopup is passed to the row.
        SessionWrapper session = alerts.get(alertPosition);
        final SessionRowLayout schedItem = holder.getItemView();
        SessionEvent delay = (SessionEvent) session.getActionables().get(0);
        PB.AlertPopup alertPopup = delay.getOperation().getAlertPopup();
        schedItem.onAlert(alert, session, delay, alertPopup);
        // Only the row at position 0 is bound as the leading item.
        schedItem.bindSchedItem(session, delay, alertPosition == 0);
        // Clears the selected and pressed state that a recycled row view may carry over from its
        // previous binding.
        schedItem.setSelected(false);
        schedItem.setPressed(false);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the list's hashAt for this position, matching the stable ids enabled
        // in the constructor.
        return alerts.hashAt(position);
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    public void updateAlert(SessionWrapper session, boolean notify) {

        // Removes the session from the shared list. With notify true it sends the same alert
        // message 7 that addAlert sends.
        alerts.remove(session);
        if (notify) {
            SessionUtil.sendAlertMessage(7, 0, null, null, System.currentTimeMillis());
        }

    }

    /**
     * Keeps a typed reference to the row, so bindHolder can use it without a cast.
     */
    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        private SessionRowLayout view;

        public AlertViewHolder(SessionRowLayout v) {
            super(v);
            view = v;
        }

        public SessionRowLayout getItemView() {
            return view;
        }

    }

}
