/*
 * Wraps one event-actions protobuf, held either as an immutable message or as a builder, and
 * records an MD5 hex of its serialized bytes when it is constructed. Static factories give
 * builders preset with fixed anchor, delta and op id values. Loading goes through SessionDatabase,
 * either inline or on BackgroundHandler, and results are reported to an OpsLoadedListener.
 * Instances can test whether they are in a session's mid-event list, add themselves to it, or
 * remove themselves from it. After addToSession or getBuilder, the wrapper holds a builder, and
 * edits made through it change the underlying entry.
 */
package com.melretia.model;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.OpsLoadedListener;

import java.util.List;

public class EventActionsWrapper implements FieldNumberMapper {

    static final String TAG = EventActionsWrapper.class.getSimpleName();
    /**
     * Computed once in a constructor; later edits through getBuilder or addToSession do not change
     * it.
     */
    private String contentHash;
    /**
     * Starts as whatever was passed in; addToSession and getBuilder replace it with a builder.
     */
    private PB.EventActionsPbOrBuilder eventActions;
    private boolean isNew = true;
    PB.EventActionsPb.Builder pendingBuilder = null;

    public EventActionsWrapper(PB.EventActionsPbOrBuilder eventActions){
        this.eventActions = eventActions;
        if (eventActions instanceof PB.EventActionsPb.Builder) {
            // buildPartial serializes without checking that required fields are set, so a
            // half-filled builder still gets a hash.
            PB.EventActionsPb ea = ((PB.EventActionsPb.Builder)eventActions).buildPartial();
            contentHash = SessionUtil.md5Hex(ea.toByteArray());
        }
        else {
            contentHash = SessionUtil.md5Hex(((PB.EventActionsPb)eventActions).toByteArray());
        }
    }

    public EventActionsWrapper(PB.EventActionsPb eventActions, String contentHash) {
        this.eventActions = eventActions;
        // A debug check that the supplied hash matches one recomputed from the message bytes.
        DebugUtils.assertWithMessage(contentHash.equals(SessionUtil.md5Hex(eventActions.toByteArray())), "different");
        this.contentHash = contentHash;
    }

    /**
     * Anchor 9, delta 0 and goal type 0; the op id comes from OperationsHelper for the
     * def_alert_op preference, with 1 passed as its second argument.
     */
    public static PB.EventActionsPb.Builder newDefaultAlertBuilder() {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(9)
                .setDeltaFromAnchor(0)
                .setGoalType(0)
                .setOpId(OperationsHelper.getDefaultOperationId(AppPreferences.LongPref.def_alert_op, 1));
    }

    /**
     * The argument is written into deltaFromAnchor, while the anchor itself is fixed at 5.
     */
    static PB.EventActionsPb.Builder newDeltaBuilder(int anchor) {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(5)
                .setDeltaFromAnchor(anchor)
                .setOpId(2);
    }

    static PB.EventActionsPb.Builder newBaseBuilder() {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(9)
                .setOpId(2);
    }

    /**
     * Anchor 8 with a date-time anchor that sets only minute-of-hour to 0.
     */
    static PB.EventActionsPb.Builder newDateTimeAnchorBuilder() {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(8)
                .setDateTimeAnchor(PB.DateTimePartial.newBuilder().setMinuteOfHour(0))
                .setOpId(2);
    }

    static PB.EventActionsPb.Builder newStartBuilder() {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(1)
                .setOpId(2);
    }

    /**
     * Same pattern as newDefaultAlertBuilder, but with anchor 1 and the def_start_op preference,
     * with 4 passed.
     */
    static PB.EventActionsPb.Builder newDefaultStartBuilder() {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(1)
                .setDeltaFromAnchor(0)
                .setGoalType(0)
                .setOpId(OperationsHelper.getDefaultOperationId(AppPreferences.LongPref.def_start_op, 4));
    }

    /**
     * checkThread(false) runs before the database query; the query itself is done by
     * SessionDatabase.getEventActionsFor.
     */
    private static List<EventActionsWrapper> loadEvents(List<PB.EventActionsPb> events, SessionModel forSession, boolean doAllOrNone) {
        SessionUtil.checkThread(false);
        return SessionDatabase.getInstance().getEventActionsFor(events, forSession, doAllOrNone);
    }

    /**
     * When getThreadKind returns 2, the load and the callback run on the calling thread before
     * this returns; for any other kind, both run inside the Runnable posted to BackgroundHandler.
     */
    public static void loadEventsAsync(final List<PB.EventActionsPb> events, final OpsLoadedListener opsLoadedListener, final SessionModel forSession, final boolean doAllOrNone) {
        switch (SessionUtil.getThreadKind()) {
            case 2:
                opsLoadedListener.onOpsLoaded(loadEvents(events, forSession, doAllOrNone));
                break;
            default:
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        opsLoadedListener.onOpsLoaded(loadEvents(events, forSession, doAllOrNone));
                    }
                });
        }
    }

    @Override
    public String toString() {
        // addToSession compares this string with each existing mid event's toString.
        return "Ev#" + getContentHash();
    }

    String getContentHash() {
        return contentHash;
    }

    @Override
    public int fieldNumberToStringRes(int fieldNumber) {
        int p = 0;
        switch (fieldNumber) {
            case 10:
                p = R.string.ev_is_goal_field;
                break;
            case 3:
                p = R.string.ev_delta_from_anchor_field;
                break;
            case 7:
                p = R.string.ev_is_flex_field;
                break;
            case 2:
                p = R.string.ev_anchor_field;
                break;
            case 8:
                p = R.string.ev_date_time_partial_field;
                break;
            case 5:
                p = R.string.ev_op_id_field;
                break;
            default:
                DebugUtils.logCrashFormat("%s", fieldNumber);
        }
        return p;
    }

    @Override
    public String fieldNumberToSvgKey(int fieldNumber) {
        String p = null;
        switch(fieldNumber) {
            case 5:
            case 2:
            case 3:
            case 7:
            case 10:
                p = "op_problem";
                break;
            case 8:
                p = "ev_mid_time";
                break;
            default:
                DebugUtils.logCrashFormat("missing %d", fieldNumber);
        }
        return p;
    }

    public int getAnchor() {
        return eventActions.getAnchor();
    }

    public PB.DateTimePartial getDateTimeAnchor() {
        return eventActions.getDateTimeAnchor();
    }

    public long getDeltaFromAnchor() {
        return eventActions.getDeltaFromAnchor();
    }

    /**
     * Matches by equals against each mid event: builders are compared when the session is a
     * builder, and built messages otherwise.
     */
    public boolean isInSession(PB.SessionPbOrBuilder sb) {
        if (sb instanceof PB.SessionPb.Builder) {
            for (PB.EventActionsPb.Builder pb : ((PB.SessionPb.Builder)sb).getMidEventBuilderList()) {
                if (pb.equals(eventActions)) return true;
            }
        } else {
            for (PB.EventActionsPb pb : sb.getMidEventList()) {
                if (pb.equals(eventActions)) return true;
            }
        }
        return false;
    }

    /**
     * Debug-asserts that no existing mid event prints the same as this wrapper, appends a new
     * mid-event builder, and copies this content into it.
     */
    public void addToSession(PB.SessionPb.Builder sb) {
        if (sb instanceof PB.SessionPb.Builder) {
            for (PB.EventActionsPb.Builder pb : sb.getMidEventBuilderList()) {
                DebugUtils.assertWithMessage(!pb.toString().equals(this.toString()), "%s is the same as %s", this, pb);
            }
        }
        else {
            for (PB.EventActionsPb pb : sb.getMidEventList()) {
                DebugUtils.assertWithMessage(!pb.toString().equals(this.toString()), "%s is the same as %s", this, pb);

            }
        }
        //TODO: hmm, will this need some cross-checking?
        PB.EventActionsPb.Builder pb = sb.addMidEventBuilder();
        if (eventActions instanceof PB.EventActionsPb) {
            pb.mergeFrom((PB.EventActionsPb)eventActions);
        } else {
            pb.mergeFrom(((PB.EventActionsPb.Builder)eventActions).build());
        }
        // From here on, the wrapper points at the builder inside the session, so getBuilder edits
        // change that session entry directly.
        eventActions = pb;
    }

    /**
     * Removes only the first mid event equal to eventActions, then stops, so the loop never reads
     * past a shifted index.
     */
    public void removeFromSession(PB.SessionPb.Builder sb) {
        for (int i = 0, len = sb.getMidEventCount(); i < len; i++) {
            PB.EventActionsPb.Builder omid = sb.getMidEventBuilder(i);
            if (omid.equals(eventActions)) {
                sb.removeMidEvent(i);
                break;
            }
        }
    }

    public long getOpId() {
        return eventActions.getOpId();
    }

    /**
     * On the first call, converts a held message into a builder and keeps it, so later getters see
     * any edits; the hash keeps its constructor value.
     */
    public PB.EventActionsPb.Builder getBuilder() {
        if (eventActions instanceof PB.EventActionsPb) {
            eventActions = PB.EventActionsPb.newBuilder((PB.EventActionsPb)eventActions);
        }
        return ((PB.EventActionsPb.Builder)eventActions);
    }
}
