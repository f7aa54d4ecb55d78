/*
 * Holds one timer session as a protobuf that is either an immutable SessionPb or an editable
 * SessionPb.Builder, plus the two keys that identify it, and serves as the shared base for the
 * subclasses that createPbWInstance_ picks by session type. Reads go straight to mSessionPbOrBld,
 * while the setters go through getBuilder. On first use, getBuilder keeps the message as mOrigPb,
 * turns it into a builder, moves the stored key into the parent key and marks the model dirty.
 * getPbBuilt later freezes the builder and zeroes both keys, while restorePb_ discards the edits
 * by putting mOrigPb and the stored key back. The theme is resolved lazily, loading on
 * BackgroundHandler when it is not yet available, and menu actions become UxCall messages for
 * UXReceiver.
 */
package com.melretia.model;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.protobuf.Descriptors;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.CdOpenFile;
import com.melretia.DebugUtils;
import com.melretia.RunnableTask;
import com.melretia.SessionCache;
import com.melretia.UXReceiver;
import com.melretia.Updatable;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.OperationPickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class SessionModel extends android.databinding.BaseObservable implements FieldNumberMapper {

    public static final int ERROR_EVENT = 3333333;
    public static final int SNOOZE_EVENT = 8888888;
    public static final int START_EVENT = 9911111;

    public static final int YES_OVERRIDDEN = 2;
    public static final int NO_OVERRIDDEN = -2;
    private static final String TAG = SessionModel.class.getSimpleName();
    private static PB.EventActionsPb sErrorEvent = null;
    private static final int NO = -1;
    private static final int YES = 1;

    /**
     * End-event operation held while the editor is open; saveOpOnEditorOk persists it only if it
     * is still a builder, then writes the saved id into the end event and drops it.
     */
    private AlertOperation cachedEndOp0 = null;
    /**
     * Set by getBuilder, setEndEventBlockness and replaceWithPb, and cleared only through
     * setDirty(false); building or restoring the pb leaves it as it is.
     */
    private boolean mDirtyFlag = false;
    /**
     * Snapshot of the session as it was before editing; restorePb_ swaps it back in, and
     * getBuilder and getPbBuilt refresh it.
     */
    private PB.SessionPb mOrigPb = null;
    /**
     * Holds the stored key while the session is being edited, because getBuilder moves mPbKey
     * here; at most one of the two keys is expected to be non-zero.
     */
    private long mParentPbKey = 0;
    /**
     * Non-zero only while the model holds an immutable SessionPb; the builder state is asserted to
     * have 0 here.
     */
    private long mPbKey = 0;
    /**
     * Either a SessionPb or a SessionPb.Builder; isEditable and several casts below tell the two
     * apart with instanceof.
     */
    private PB.SessionPbOrBuilder mSessionPbOrBld = null;
    /**
     * Stays null until a theme is resolved; loadThemeWithOverrides fills it only while it is null,
     * so a later call never replaces an existing wrapper.
     */
    private ThemeWrapper mThemeWrapper = null;

    /**
     * A builder input is a new, unsaved session and must come with key 0, while an immutable input
     * must carry a stored key and no parent key. Theme loading starts here and may finish later on
     * the background thread.
     */
    protected SessionModel(long pbkey, long ppkey, PB.SessionPbOrBuilder _Spob) {
        DebugUtils.assertWithMessage(_Spob != null, "WTF?");
        mSessionPbOrBld = _Spob;
        if (mSessionPbOrBld instanceof PB.SessionPb.Builder) {
            // Building right away gives restorePb_ a snapshot to fall back to, even if the builder
            // is edited before any getBuilder call.
            mOrigPb = ((PB.SessionPb.Builder) mSessionPbOrBld).build();
            DebugUtils.assertWithMessage(pbkey == 0, "pbkey=%s", pbkey);
        } else {
            DebugUtils.assertWithMessage(pbkey != 0, "pbkey=%s", pbkey);
            DebugUtils.assertWithMessage(ppkey == 0, "pbkey=%s", pbkey);
        }

        mPbKey = pbkey;
        mParentPbKey = ppkey;

        loadThemeWithOverrides(mSessionPbOrBld);
    }

    /**
     * Chooses the subclass from the session type string and returns null only when the pb itself
     * is null, after logging. For example, "st_yearly" yields a YearlySessionPb, while an
     * unmatched type is logged and still gets an IntervalSession.
     */
    public static SessionModel createPbWInstance_(final long pbk, final long ppk, PB.SessionPbOrBuilder pbOrBld) {
        SessionModel ret = null;
        DebugUtils.assertWithMessage(pbOrBld != null, "%s,%s", ppk, pbk);
        if (pbOrBld == null) {
            DebugUtils.logCrashFormat("null sessionPb (%s,%s)", pbk, ppk);
        } else {
            String sessionType = pbOrBld.getSessionType();
            switch (sessionType) {
                case "st_stopwatch":
                    ret = new StopwatchSession(pbk, ppk, pbOrBld);
                    break;
                case "st_interval":
                    ret = new IntervalSession(pbk, ppk, pbOrBld);
                    break;
                case "st_yearly":
                    ret = new YearlySessionPb(pbk, ppk, pbOrBld);
                    break;
                case "st_from_time":
                    ret = new FromTimeSession(pbk, ppk, pbOrBld);
                    break;
                case "st_to_time":
                    ret = new DateTimeSession(pbk, ppk, pbOrBld);
                    break;
            }

            // Any type that no case matched ends up here and is logged before the fallback below
            // replaces the null.
            if (ret == null) {
                DebugUtils.logCrashFormat("null ret. todo - support type %s", pbOrBld.getSessionType());
            }

            if (ret == null) {
                // fallback (would get interval)
                ret = new IntervalSession(pbk, ppk, pbOrBld);
            }
        }
        return ret;
    }

    /**
     * Base end-alert builder from EventActionsWrapper with its anchor delta set to -10000.
     */
    public static PB.EventActionsPb.Builder getDefaultEndAlert_DBG() {
        return EventActionsWrapper.newBaseBuilder()
                .setDeltaFromAnchor(-10000L);
    }

    /**
     * The theme is resolved from the pb passed in, not from the current mSessionPbOrBld. The
     * background retry therefore still applies the overrides of the pb captured at call time, even
     * if replaceWithPb ran in between.
     */
    private void loadThemeWithOverrides(final PB.SessionPbOrBuilder sessionProtos) {
        if (mThemeWrapper == null) {
            // The theme is the one loadThemeIfNotLoaded loads: the session's own, else the default.
            final String themeId = sessionProtos.hasThemeAlt() ? sessionProtos.getThemeAlt() : AppPreferences.getInstance().getDefaultTheme();
            // A missing theme is loaded off the calling thread, and this method calls itself again
            // once it exists; if getOrLoadTheme returns null, no retry happens and the wrapper
            // stays null.
            if (!ThemeLoader.hasTheme(themeId)) {
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ThemeLoader.getOrLoadTheme(themeId) != null) {
                            loadThemeWithOverrides(sessionProtos);
                        }
                    }
                });
                return;
            }
            ThemeWrapper theme = ThemeLoader.getTheme(themeId);
            // With overrides the base theme is wrapped in a new ThemeWrapper; without them the
            // loaded wrapper itself is shared.
            if (sessionProtos.hasThemeOverrides()) {
                mThemeWrapper = new ThemeWrapper(theme, sessionProtos.getThemeOverrides());
            } else {
                mThemeWrapper = theme;
            }
        }
    }

    @Override
    public int fieldNumberToStringRes(int i) {
        switch (i) {
            case 15:
                return R.string.theme_name;
            case 12:
                return R.string.start_event;
            case 13:
                return R.string.mid_event_long;
            case 14:
                return R.string.end_event;
            case 16:
                return R.string.theme_tweaks;
            case 10:
                return R.string.repeat;
            case 18:
                return R.string.label;
            case 20:
                return R.string.category;
            case 3:
                return R.string.shared_key;
            case 1:
                return R.string.session_editor;
            case 22:
                return R.string.icon;

            default:
                return 0;
        }
    }

    @Override
    public String fieldNumberToSvgKey(int i) {
        String n = null;
        switch (i) {
            case 12:
                n = "ev_start";
                break;
            case 13:
                n = "ev_mid";
                break;
            case 14:
                n = "ev_end";
                break;
            case 15:
                n = "theme";
                break;
            case 18:
                n = "label";
                break;
            case 20:
            case 3:
            case 1:
            case 22:
            case 10:
                break;
            default:
                DebugUtils.logCrashFormat("%s", i);
                break;
        }
        return n;
    }

    /**
     * With a pb it prints the subclass type; without one, only the stored key is shown.
     */
    public void appendDebug(StringBuilder s) {
        if (mSessionPbOrBld != null) {
            s.append(" TYPE=").append(getSessionType());
            return;
        }
        s.append(" unloaded pb=").append(mPbKey);
    }

    /**
     * A wrapper can exist and still report itself not loaded, so both checks are needed.
     */
    public boolean isThemeLoaded() {
        if (mThemeWrapper == null || !mThemeWrapper.isLoaded()) {
            return false;
        }
        return true;
    }

    /**
     * When getThreadKind reports 2, the theme is loaded inline and the callback runs before
     * returning. On any other thread the work is posted to BackgroundHandler, and the callback
     * then runs on that handler, not on the caller's thread.
     */
    public void loadThemeIfNotLoaded(final Updatable callback) {
        if (!isThemeLoaded()) {
            if (SessionUtil.getThreadKind() == 2) {
                ThemeLoader.getOrLoadTheme(getThemeAltOrDefault());
                // loadThemeWithOverrides changes nothing when a wrapper already exists, so this
                // step only fills a wrapper that is still null.
                loadThemeWithOverrides(getPbOrBuilder());
                if (callback != null) {
                    callback.update();
                    return;
                }
                return;
            }
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThemeLoader.getOrLoadTheme(getThemeAltOrDefault());
                    loadThemeWithOverrides(getPbOrBuilder());
                    if (callback != null) {
                        callback.update();
                    }
                }
            });
            return;
        }
        // Already loaded: the call below is a no-op for a non-null wrapper, and the callback runs
        // synchronously.
        loadThemeWithOverrides(getPbOrBuilder());
        if (callback != null) {
            callback.update();
        }
    }

    public PB.EventActionsPb getEndEventPb() {
        // In builder state the end event comes back as a nested builder, which is built into a
        // snapshot so the caller gets a message either way.
        PB.EventActionsPbOrBuilder endEvent = mSessionPbOrBld.getEndEventOrBuilder();
        if (endEvent instanceof PB.EventActionsPb.Builder) return ((PB.EventActionsPb.Builder) endEvent).build();
        return (PB.EventActionsPb) endEvent;
    }

    public PB.EventActionsPb.Builder getEndEventBuilder() {
        // In builder state the live nested builder is returned, so edits land in the session.
        // Otherwise a detached copy is made, and changes to it count only once passed to
        // setEndEvent.
        PB.EventActionsPbOrBuilder endEvent = mSessionPbOrBld.getEndEventOrBuilder();
        if (endEvent instanceof PB.EventActionsPb.Builder) return (PB.EventActionsPb.Builder) endEvent;
        return PB.EventActionsPb.newBuilder((PB.EventActionsPb) endEvent);
    }

    public void setEndEvent(PB.EventActionsPb ev) {
        // Switches the model to builder state, moving its key and marking it dirty.
        getBuilder().setEndEvent(ev);
    }

    /**
     * Without an end event the operation comes from the default id that OperationsHelper gives for
     * the def_error_op preference.
     */
    public AlertOperation getEndOperationBlocking_a() {
        return mSessionPbOrBld.hasEndEvent() ?
                OperationsHelper.getOperation(mSessionPbOrBld.getEndEvent().getOpId()) :
                OperationsHelper.getOperation(OperationsHelper.getDefaultOperationId(AppPreferences.LongPref.def_error_op, 3));
    }

    public AlertOperation getEndOperation_UI() {
        return OperationsHelper.getOperationOrDefault(getEndEventOpIdWFallback());
    }

    /**
     * Without an end event this logs and picks op id 1 when the repetition type is "tap", and 2
     * for any other type.
     */
    public long getEndEventOpIdWFallback() {
        if (mSessionPbOrBld.hasEndEvent()) {
            return mSessionPbOrBld.getEndEvent().getOpId();
        }

        DebugUtils.logCrashFormat("5.when? %s", mSessionPbOrBld);
        return "tap".equals(getRepetition().getRepetitionType()) ? 1L : 2L;
    }

    public PB.TsIcon getSessionIcon() {
        // Null when no pb is present; otherwise the protobuf getter's icon value, set or not.
        return mSessionPbOrBld == null ? null : mSessionPbOrBld.getTsIcon();
    }

    public long getPbKey() {
        return mPbKey;
    }

    public String getLabel() {
        // Empty string when there is no pb or no label, so callers never get null.
        if (mSessionPbOrBld != null && mSessionPbOrBld.hasSessionLabel()) {
            return mSessionPbOrBld.getSessionLabel();
        }
        return "";
    }

    /**
     * The comparison ignores case, so renaming "Run" to "run" is dropped and the builder is never
     * touched. Null with no label present also returns early. An empty string always reaches
     * clearSessionLabel, even when no label was set, and that still switches to builder state and
     * marks the model dirty.
     */
    public void setLabel(String label) {
        if ((label != null && mSessionPbOrBld.hasSessionLabel() && label.equalsIgnoreCase(mSessionPbOrBld.getSessionLabel())) ||
                (label == null && !mSessionPbOrBld.hasSessionLabel())) {
            return;
        }
        if (label == null || "".equals(label)) {
            getBuilder().clearSessionLabel();
        } else {
            getBuilder().setSessionLabel(label);
        }
    }

    public long getLastAlertOperationId() {
        PB.EventActionsPb ev = mSessionPbOrBld.getEndEvent();
        DebugUtils.assertCondition(ev != null);
        // The value -22 is returned only if the getter yields null.
        return ev != null ? ev.getOpId() : -22L;
    }

    public int getMidEventCount() {
        return mSessionPbOrBld.getMidEventCount();
    }

    public List<PB.EventActionsPb> getMidEventList() {
        return mSessionPbOrBld.getMidEventList();
    }

    public PB.SessionRepetition.Builder getRepetitionBuilder() {
        // In builder state the nested builder edits the session in place; otherwise the copy must
        // be handed back through setRepetition to take effect.
        return isEditable() ? ((PB.SessionPb.Builder) mSessionPbOrBld).getRepetitionBuilder() :
                PB.SessionRepetition.newBuilder(getRepetition());
    }

    public PB.SessionRepetition getRepetition() {
        return mSessionPbOrBld.getRepetition();
    }

    public void setRepetition(PB.SessionRepetition.Builder srb) {
        // Clearing an absent repetition returns without calling getBuilder, so the model is not
        // switched to builder state or marked dirty for nothing.
        if (srb == null) {
            if (mSessionPbOrBld.hasRepetition()) {
                getBuilder().clearRepetition();
                return;
            }
            return;
        }
        getBuilder().setRepetition(srb);
    }

    public PB.EventActionsPb getStartEvent() {
        return mSessionPbOrBld.getStartEvent();
    }

    public PB.TimeDefOrBuilder getSessionTimeDef() {
        return mSessionPbOrBld.getSessionTimeDef();
    }

    /**
     * Precondition: the time definition must carry either a TimeToDef or a DurationByFields.
     */
    public void setSessionTimeDef(PB.TimeDef.Builder _sessionTimeDef) {
        DebugUtils.assertCondition(_sessionTimeDef != null);
        DebugUtils.assertWithMessage(_sessionTimeDef.hasTimeToDef() || _sessionTimeDef.hasDurationByFields(), "%s", _sessionTimeDef);
        getBuilder().setSessionTimeDef(_sessionTimeDef);
    }

    public boolean hasEndEvent() {
        return mSessionPbOrBld.hasEndEvent();
    }

    public boolean hasLabel() {
        return mSessionPbOrBld.hasSessionLabel();
    }

    public boolean hasRepetition() {
        return mSessionPbOrBld.hasRepetition();
    }

    public boolean hasStartEvent() {
        return mSessionPbOrBld.hasStartEvent();
    }

    public boolean hasSessionTimeDef() {
        return mSessionPbOrBld.hasSessionTimeDef();
    }

    /**
     * With no pb loaded, this logs and reports the end event as sticky. Otherwise stickiness of 2
     * or more on the end operation counts as sticky, and op id 1 is used if the end event is null.
     */
    public boolean isEndEventSticky() {
        if (mSessionPbOrBld == null) {
            // HACK support existing calls while sessionPb not ready yet... in which case
            // return "important" - todo - see if can be better if so required.
            Log.e(TAG, "HACK - FIXME - always returning 'important' when sessionPbOrBld is not ready");
            DebugUtils.logCrashFormat("relevant?");
            return true;
        }

        PB.EventActionsPb ev = mSessionPbOrBld.getEndEvent();
        DebugUtils.assertCondition(ev != null);
        return OperationsHelper.getOperation(ev == null ? 1L : ev.getOpId()).getStickiness() >= 2;
    }

    public boolean isDirty() {
        return mDirtyFlag;
    }

    public void setDirty(boolean dirty) {
        mDirtyFlag = dirty;
    }

    /**
     * Works on the builder passed in, not on this model's own builder, so the dirty flag and keys
     * stay as they are. It asserts, by text form, that the new mid event is not already in the
     * list.
     */
    public void addMidEvent(PB.SessionPb.Builder _spb, PB.EventActionsPb.Builder mid) {
        for (PB.EventActionsPb ea : _spb.getMidEventList()) {
            DebugUtils.assertWithMessage(!ea.toString().equals(mid.toString()),
                    "%s is the same as %s", mid, ea);
        }

        _spb.addMidEvent(mid);
    }

    public void clearMidEvents() {
        getBuilder().clearMidEvent();
    }

    public void clearSessionTimeDef() {
        getBuilder().clearSessionTimeDef();
    }

    /**
     * The repetition type changes at once ("tap" when blocking, "b2b" otherwise), but the
     * operation is updated later in the listener. That is why the op id is read first, before any
     * change.
     */
    public void setEndEventBlockness(final boolean blocking) {
        mDirtyFlag = true;
        final long opId = getEndEventOpIdWFallback();
        getBuilder().getRepetitionBuilder().setRepetitionType(blocking ? "tap" : "b2b");
        OperationsHelper.fetchOperation(opId, true, new OperationPickListener() {
            @Override
            public void onOperationPicked(AlertOperation op) {
                // The picked operation is saved, and the id returned by saveOperation, which may
                // differ from opId, is written into the end event.
                op.setBlocking(blocking);
                final long newOpId = AlertOperation.saveOperation(op);
                getBuilder().getEndEventBuilder().setOpId(newOpId);
                String st = ResStrings.getString(R.string.changed_repetition_type_to) + " ";
                // Reads the repetition type at callback time, which the synchronous step above has
                // already set; "b2b" reads as automatic, and "tap" or anything else as manual.
                switch (getPbOrBuilder().getRepetition().getRepetitionType()) {
                    case "b2b":
                        st += ResStrings.getString(R.string.automatic);
                        break;
                    case "tap":
                    default:
                        st += ResStrings.getString(R.string.manual);
                        break;
                }

                SessionUtil.getInstance().showMessage(null, st, 1);
            }

        }, false);

    }

    /**
     * The first call turns an immutable pb into a builder, keeping the message as mOrigPb and
     * moving a stored key into the parent key. For example, key 42 with parent 0 becomes key 0
     * with parent 42, so relatesTo and getBestPbKey still find the session. Every call, repeated
     * ones included, marks the model dirty.
     */
    public PB.SessionPb.Builder getBuilder() {
        if (!(mSessionPbOrBld instanceof PB.SessionPb.Builder)) {
            mOrigPb = (PB.SessionPb) mSessionPbOrBld;
            mSessionPbOrBld = mOrigPb.toBuilder();
            if (mPbKey != 0) {
                // A stored key and a parent key are not expected together; if both are set, the
                // old parent key is overwritten.
                DebugUtils.assertWithMessage(mParentPbKey == 0, "what to do in this case? %s", mParentPbKey);
                mParentPbKey = mPbKey;
                mPbKey = 0;
            }
        }
        mDirtyFlag = true;
        DebugUtils.assertWithMessage(mPbKey == 0, "%s", toShortString());
        DebugUtils.assertWithMessage(mOrigPb != null, "%s", toShortString());
        return (PB.SessionPb.Builder) mSessionPbOrBld;
    }

    public PB.SessionPbOrBuilder getPbOrBuilder() {
        return mSessionPbOrBld;
    }

    /**
     * Freezes an edited session. It first clears SessionCache's editing session if that session
     * equals this one, and equals compares keys, so the check must come before the keys are
     * zeroed. The built message becomes both the current pb and mOrigPb, and both keys become 0.
     */
    public PB.SessionPb getPbBuilt() {
        if (mSessionPbOrBld instanceof PB.SessionPb.Builder) {
            if (this.equals(SessionCache.getEditingSession())) {
                SessionCache.setEditingSession((SessionModel) null);
            }

            mSessionPbOrBld = ((PB.SessionPb.Builder) mSessionPbOrBld).build();
            mPbKey = mParentPbKey = 0;
            mOrigPb = (PB.SessionPb) mSessionPbOrBld;
        }

        if (mSessionPbOrBld instanceof PB.SessionPb) {
        }

        return (PB.SessionPb) mSessionPbOrBld;
    }

    /**
     * A builder is cloned as an independent builder, and a message is copied through a new
     * builder; edits to the result never reach this model.
     */
    public PB.SessionPbOrBuilder getCloneAsPb() {
        if (mSessionPbOrBld instanceof PB.SessionPb.Builder) {
            DebugUtils.assertWithMessage(mOrigPb != null, "%s", this);
            return ((PB.SessionPb.Builder) mSessionPbOrBld).clone();
        }

        return PB.SessionPb.newBuilder((PB.SessionPb) mSessionPbOrBld).build();
    }

    public long getParentPbKey() {
        return mParentPbKey;
    }

    /**
     * Asserts the parent key differs from the stored key, so the two never name the same record.
     */
    public void setParentPbKey(long ppbk) {
        DebugUtils.assertWithMessage(mPbKey != ppbk, "almost set %s --> %s", ppbk, this);
        mParentPbKey = ppbk;
    }

    /**
     * Sets both keys without touching the pb, mOrigPb or the dirty flag. At least one key must be
     * positive, key 0 is allowed only in builder state, and a parent key may be set only when the
     * key is 0.
     */
    public void setPbKey_NoSideEffects(long pbk, long ppk) {
        DebugUtils.assertWithMessage(pbk > 0 || ppk > 0, "%s, %s ... %s", pbk, ppk, this);
        if (pbk == 0) {
            DebugUtils.assertWithMessage(isEditable(), "key 0 should be only for editable state. %s", this);
        }
        mPbKey = pbk;
        mParentPbKey = ppk;
        DebugUtils.assertWithMessage(mParentPbKey == 0 || pbk == 0, "what to do? %s", this);
    }

    /**
     * Returns "-" with no pb and an explicit category when set. Otherwise a label is derived from
     * the type: "st_interval" and unmatched types give type_interval, "st_to_time" gives
     * type_date_time after a log, and "st_from_time" or "st_yearly" log and leave the resource at
     * 0, which the assert below flags.
     */
    public String getCategory() {
        String ret;
        if (mSessionPbOrBld == null) {
            ret = "-";
        } else {
            if (mSessionPbOrBld.hasCategory()) {
                ret = mSessionPbOrBld.getCategory();
            } else {
                int r;
                switch (mSessionPbOrBld.getSessionType()) {
                    case "st_interval":
                        r = R.string.type_interval;
                        break;

                    case "st_to_time":
                        DebugUtils.logCrashFormat("todo");
                        r = R.string.type_date_time;
                        break;

                    case "st_from_time":
                    case "st_yearly":
                        DebugUtils.logCrashFormat("todo");
                        r = 0;
                        break;

                    default:
                        r = R.string.type_interval;
                        break;
                }

                DebugUtils.assertCondition(r != 0);
                ret = ResStrings.getString(r);
            }
        }

        return ret;
    }


    /**
     * Writes only when the value really changes. A case-only change is ignored, null clears an
     * existing category, and null with no category does nothing. Unlike setLabel, an empty string
     * is stored as a category rather than clearing it.
     */
    public void setCategory(String cat) {
        if ((cat == null || !mSessionPbOrBld.hasCategory() || !cat.equalsIgnoreCase(mSessionPbOrBld.getCategory()))
                && (cat != null || mSessionPbOrBld.hasCategory())) {

            if (cat == null) {
                getBuilder().clearCategory();
            } else {
                getBuilder().setCategory(cat);
            }
        }
    }

    public boolean hasCategory() {
        return mSessionPbOrBld.hasCategory();
    }

    public boolean isSnoozable() {
        // An unset snoozable flag counts as snoozable.
        return mSessionPbOrBld.hasIsSnoozable() ? mSessionPbOrBld.getIsSnoozable() : true;
    }

    public boolean hasPb() {
        return mSessionPbOrBld != null;
    }

    /**
     * Returns 1 when the action applies and -1 when it does not. With checkValidityOnly, the
     * action is only checked. With executeAction, it is also run. Export is handled here, with or
     * without a wrapper.
     */
    final public int onMenuActionClickedRoot(final Context ctx, final MenuItem item,
                                             final SessionWrapper sw, SessionModel fallbackSessionModel, final int clickent,
                                             final long clickTs, boolean checkValidityOnly, boolean executeAction) {
        int ret;
        // Export needs only fallbackSessionModel, so it is answered here with or without a
        // wrapper, and it always counts as applicable.
        if (sw == null || item.getItemId() == R.id.menu_sop_export) {
            // export needs only the model, so it is handled here with or without a session wrapper
            if (item.getItemId() == R.id.menu_sop_export) {
                if (executeAction) {
                    CdOpenFile.exportSession(ctx, fallbackSessionModel, clickent);
                }
                return 1;
            }
        } else if (executeAction) {
            // The click time is stored on the wrapper only when the action is actually run, not
            // during a validity check.
            sw.setClickTs(clickTs);
        }

        // Without a wrapper only export applies, and it is answered above.
        if (sw == null) {
            return -1;
        }
        // The CodeChecks result on the wrapper state is computed once here and passed down, so
        // each case below can refuse or throw in that state.
        final boolean crashAfterSwitch = CodeChecks.isSpecialTwoToFourAlt(sw.getState());
        ret = onMenuActionClicked(ctx, item, sw, fallbackSessionModel, clickent,
                clickTs, checkValidityOnly, executeAction, crashAfterSwitch);

        return ret;
    }

    /**
     * @return 1 if the action is supported for the given session wrapper, -1 otherwise
     */
    protected int onMenuActionClicked(final Context ctx, final MenuItem item,
                                      final SessionWrapper sw, SessionModel fallbackSessionModel,
                                      final int clickent, final long clickTs,
                                      boolean checkValidityOnly, boolean executeAction,
                                      final boolean crashAfterSwitch) {

        // Each case reports applicability with 1 or -1 and, when executeAction is set, sends the
        // matching UxCall or session message. Cases ending in break reach the shared tail below,
        // which logs and returns -1.
        switch (item.getItemId()) {
            case R.id.menu_sop_stop:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        throw new IllegalArgumentException("null sw");
                    }
                    return -1;
                }

                // When executing, the stop call is sent before activity is checked, so the return
                // value describes only whether the wrapper is active.
                if (executeAction) {
                    final PBL.UxCall uxcall = PBL.UxCall.newBuilder().
                            setUserAction(9).
                            setSessionId(sw.getStartTime()).
                            setTimestamp(clickTs).
                            build();

                    UXReceiver.sendUxCall(ctx, uxcall);
                }
                return sw.isActive() ? 1 : -1;
            case R.id.menu_sop_snooze:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        throw new IllegalArgumentException("null sw");
                    }
                    return -1;
                }

                if (executeAction) {
                    PBL.UxCall.Builder builder = PBL.UxCall.newBuilder().
                            setUserAction(4).
                            setSessionId(sw.getStartTime()).
                            setOperationId(sw.getEndEventOpId()).
                            setEventType(1);
                    builder.setTimestamp(clickTs);
                    // Snooze end is the click time plus the snooze duration, and the start offset
                    // is measured from the wrapper's actual start. For example, a click at
                    // 1,000,000 with a duration of 300,000 and an actual start of 400,000 gives
                    // tsEnding 1,300,000 and swStartAt 900,000.
                    long swActual = sw.getStartTime2();
                    long swTheoth = sw.getTheoreticalStart();
                    long tsEnding = clickTs + sw.getSnoozeDuration();
                    long swStartAt = tsEnding - swActual;
                    long swCycleNumber = sw.getCycleNumber();
                    DebugUtils.assertWithMessage(sw.getCycleNumber() > 0, "%s", sw.getCycleNumber());
                    PBL.SessionCapsule.Builder bld = PBL.SessionCapsule.newBuilder();
                    // tsEnding is passed for both of the last two time slots of the capsule.
                    SessionWrapper.fillCapsuleTimes(bld, clickTs, swTheoth, swActual, swStartAt, tsEnding, tsEnding, swCycleNumber);
                    builder.setSessionCapsule(bld);
                    UXReceiver.sendUxCall(ctx, builder.build());
                }
                // Snooze applies only when CodeChecks.isSpecialSet accepts the wrapper state.
                return CodeChecks.isSpecialSet(sw.getState()) ? 1 : -1;

            case R.id.menu_sop_dismiss:
                // TODO: test and neutralize non active sessions
                if (crashAfterSwitch || sw == null) {
                    if (executeAction) {
                        throw new IllegalArgumentException("null sw");
                    } else {
                        return -1;
                    }
                }

                if (executeAction) {
                    final PBL.UxCall call = PBL.UxCall.newBuilder()
                            .setUserAction(1).
                                    setSessionId(sw.getStartTime()).
                                    setTimestamp(clickTs)
                            .setEventType(1)
                            .build();
                    UXReceiver.sendUxCall(ctx, call);
                }
                // return 1 only for "equivalents of 'X' snooze / dismiss"
                return CodeChecks.isSpecialSet(sw.getState()) ? 1 : -1;

            case R.id.menu_sop_delete:
                // An active wrapper blocks deletion before any flag is looked at.
                if (sw.isActive()) {
                    return -1;
                }

                if (!checkValidityOnly && !executeAction) {
                    return -1;
                }

                if (executeAction) {
                    // The delete call is keyed by fallbackSessionModel's pb key and not by the
                    // wrapper. Session message 263 is sent before the UxCall, and control then
                    // falls through to the final -1 even after executing.
                    PBL.UxCall.Builder b1 = PBL.UxCall.newBuilder()
                            .setUserAction(21);
                    b1.setPbKey(fallbackSessionModel.getPbKey());
                    b1.setTimestamp(0);// not relevant

                    SessionUtil.sendSessionMessage(263, fallbackSessionModel, 0L);

                    UXReceiver.sendUxCall(ctx, b1.build());
                } else if (checkValidityOnly) {
                    // Deletion is refused when any active session in SessionCache has the same pb
                    // key as this model. The model's own key is 0 while it is being edited.
                    final android.support.v4.util.LongSparseArray<SessionWrapper> sws = SessionCache.getActiveSessions();
                    for (int i = 0; i < sws.size(); i++) {
                        if (sws.valueAt(i).getPbKey() == getPbKey()) {
                            return -1; // cannot delete since relates to active session
                        }
                    }

                    // otherwise - can delete
                    return 1;
                }
                return -1;


            case R.id.menu_sop_activate:
                // handled in subclass
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("must be implemented by child!");
                    }
                    return -1;
                }
                return -1;

            // For this and the other cases that end in break, a run that is not blocked logs here
            // and again in the shared tail before returning -1.
            case R.id.menu_sop_start_another:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("done in child");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("impl in child");
                    }
                }

                break;

            case R.id.menu_sop_fullscreen:
                // Fullscreen is offered whenever the state check passes, and executing sends user
                // action 16 with the wrapper's pb key and start time.
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("how?");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        final PBL.UxCall.Builder b1 = PBL.UxCall.newBuilder();
                        b1.setUserAction(16);
                        b1.setPbKey(sw.getPbKey());
                        b1.setSessionId(sw.getStartTime());
                        b1.setTimestamp(clickTs);
                        b1.setEventType(1);
                        UXReceiver.sendUxCall(ctx, b1.build());
                    }
                }
                return 1;

            case R.id.menu_sop_count_down_to:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                }
                break;

            case R.id.menu_sop_countup_since:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                }
                break;

            case R.id.menu_sop_show_alert:
                if (crashAfterSwitch || sw == null) {
                    return -1;
                } else {
                    // Executing shows the alert and returns 1 whatever the state; only the
                    // check-only path below looks at the state.
                    if (executeAction) {
                        BackgroundHandler.showAlert(sw);
                        return 1;
                    }
                }
                // A validity check returns 1 for a special state, or for a state from 40 to 47
                // whose expiration has passed; for example, state 45 with an earlier expiration
                // gives 1, while state 48 gives -1 unless it is special.
                return CodeChecks.isSpecialSet(sw.getState()) ? 1
                        : sw.getState() >= 40 && sw.getState() <= 47 && sw.getExpiration() < System.currentTimeMillis() ? 1
                        : -1;

            case R.id.menu_sop_share_plan:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                }

                break;

            case R.id.menu_sop_share_live_session:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("todo");
                    }
                }
                break;

            case R.id.menu_sop_edit_session_plan:
                if (crashAfterSwitch) {
                    if (executeAction) {
                        DebugUtils.logCrashFormat("not relevant");
                    }
                    return -1;
                } else {
                    if (executeAction) {
                        // Editing is handed to SessionUtil with the click source, and the item
                        // counts as applicable whenever the state check passes.
                        SessionUtil.sendSessionAction(sw, clickent);
                    }
                }
                return 1;

            default:
                // todo
                if (executeAction) {
                    DebugUtils.logCrashFormat("todo: %s", item);
                }
                return -1;
        }

        // Reached only by the cases that end in break, so executing one of them always logs here.
        if (executeAction) {
            DebugUtils.logCrashFormat("todo: %s", item);
        }

        return -1;
    }


    /**
     * There are three paths. A wrapper already set runs the task synchronously and calls
     * notifyChange for data binding. A registered theme is assigned and runs the task
     * synchronously, without notifyChange. Otherwise the theme is loaded on BackgroundHandler, and
     * the task is posted to UiHandler. The last two paths store the plain theme, without the
     * session's overrides.
     */
    public void getThemeAsync(final RunnableTask task) {
        SessionUtil.checkThread(true);
        if (mThemeWrapper != null) {
            task.run();
            notifyChange();
            return;
        }

        if (ThemeLoader.isRegistered(getThemeAltOrDefault())) {
            mThemeWrapper = ThemeLoader.getTheme(getThemeAltOrDefault());
            task.run();
            return;
        }

        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mThemeWrapper = ThemeLoader.getOrLoadTheme(getThemeAltOrDefault());
                UiHandler.post(task);
            }
        });
    }

    public boolean isEditable() {
        return mSessionPbOrBld instanceof PB.SessionPb.Builder;
    }

    /**
     * Swaps in a new pb without changing keys or mOrigPb, so restorePb_ still reverts to the older
     * snapshot. Because the theme is reloaded only when the wrapper is null, an existing theme is
     * kept.
     */
    public void replaceWithPb(PB.SessionPbOrBuilder spob) {
        mSessionPbOrBld = spob;
        mDirtyFlag = true;
        loadThemeWithOverrides(mSessionPbOrBld);
    }

    public void setSessionType(String r) {
        getBuilder().setSessionType(r);
    }

    public String getThemeAltOrDefault() {
        return mSessionPbOrBld.hasThemeAlt() ? mSessionPbOrBld.getThemeAlt() : AppPreferences.getInstance().getDefaultTheme();
    }

    /**
     * True when the TimeToDef has either a partial start date-time or an RRule; both checks need
     * hasTimeToDef first.
     */
    public boolean hasDateTimePartialStartOrICal() {
        PB.TimeDefOrBuilder td = getSessionTimeDef();
        if (td == null) {
            return false;
        }
        return td.hasTimeToDef() && td.getTimeToDef().hasDateTimePartialOfStart() || td.hasTimeToDef() && td.getTimeToDef().hasRRule();
    }

    public int getSessionTimeDefCount() {
        // At most one time definition exists, so this is 0 or 1.
        return mSessionPbOrBld.hasSessionTimeDef() ? 1 : 0;
    }

    /**
     * Finds the value by the field's containing message type. SessionPb fields are read directly,
     * set or not, while nested messages are read only when both the message and the field are
     * present. Because end and start events share EventActionsPb, the end event wins when both set
     * a field, and the start event is read only when the end event lacks it. Params fields and
     * anything unmatched give null.
     */
    public Object getFieldValueFromPbTree(Descriptors.FieldDescriptor fd) {
        Object ret = null;
        if (fd != null) {
            if (fd.getContainingType().equals(PB.SessionPb.getDescriptor())) {
                ret = mSessionPbOrBld.getField(fd);
            } else if (mSessionPbOrBld.hasSessionTimeDef() && fd.getContainingType().equals(PB.TimeDef.getDescriptor()) && mSessionPbOrBld.getSessionTimeDef().hasField(fd)) {
                ret = mSessionPbOrBld.getSessionTimeDef().getField(fd);
            } else if (mSessionPbOrBld.hasSessionTimeDef() && mSessionPbOrBld.getSessionTimeDef().hasTimeToDef() && fd.getContainingType().equals(PB.TimeToDef.getDescriptor()) && mSessionPbOrBld.getSessionTimeDef().getTimeToDef().hasField(fd)) {
                ret = mSessionPbOrBld.getSessionTimeDef().getTimeToDef().getField(fd);
            } else if (mSessionPbOrBld.hasRepetition() && fd.getContainingType().equals(PB.SessionRepetition.getDescriptor()) && mSessionPbOrBld.getRepetition().hasField(fd)) {
                ret = mSessionPbOrBld.getRepetition().getField(fd);
            } else if (mSessionPbOrBld.hasEndEvent() && fd.getContainingType().equals(PB.EventActionsPb.getDescriptor()) && mSessionPbOrBld.getEndEvent().hasField(fd)) {
                ret = mSessionPbOrBld.getEndEvent().getField(fd);
            } else if (mSessionPbOrBld.hasStartEvent() && fd.getContainingType().equals(PB.EventActionsPb.getDescriptor()) && mSessionPbOrBld.getStartEvent().hasField(fd)) {
                ret = mSessionPbOrBld.getStartEvent().getField(fd);
            } else if (mSessionPbOrBld.hasThemeOverrides() && fd.getContainingType().equals(PB.ThemeDef.getDescriptor()) && mSessionPbOrBld.getThemeOverrides().hasField(fd)) {
                ret = mSessionPbOrBld.getThemeOverrides().getField(fd);
            } else if (mSessionPbOrBld.getParamsCount() > 0) {
            }
        }
        return ret;
    }

    public Object getFieldValueFromSessionPb(Descriptors.FieldDescriptor f) {
        Object o;
        // In builder state message fields come back as live builders, so whatever the caller edits
        // is written into the session.
        if (f.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE && (mSessionPbOrBld instanceof PB.SessionPb.Builder)) {
            if (f.isRepeated()) {
                // Repeated message fields are matched by number: 24 and 13 give builder lists and
                // 29 gives the button uid list; any other number throws.
                switch (f.getNumber()) {
                    case 24:
                        o = ((PB.SessionPb.Builder) mSessionPbOrBld).getParamsBuilderList();
                        break;
                    case 13:
                        o = ((PB.SessionPb.Builder) mSessionPbOrBld).getMidEventBuilderList();
                        break;
                    case 29:
                        o = mSessionPbOrBld.getButtonUidsList();
                        break;

                    default:
                        throw new IllegalArgumentException("missing case for repeated field: " + f.getName());
                }
            } else {
                o = ((PB.SessionPb.Builder) mSessionPbOrBld).getFieldBuilder(f);

            }
        } else {
            o = mSessionPbOrBld.getField(f);
        }
        return o;
    }

    // Sets the field on the session pb or on its nested time definition builders.
    public void setField(Descriptors.FieldDescriptor fd, Object val) {
        try {
            if (PB.SessionPb.getDescriptor().findFieldByName(fd.getName()) != null) {
                getBuilder().setField(fd, val);
            } else if (PB.TimeDef.getDescriptor().findFieldByName(fd.getName()) != null) {
                PB.TimeDef.Builder tBld = getOrCreateSessionTimeDefBuilder();
                tBld.setField(fd, val);
            } else if (PB.DurationByFields.getDescriptor().findFieldByName(fd.getName()) != null) {
                PB.TimeDef.Builder tdBld = getOrCreateSessionTimeDefBuilder();
                PB.DurationByFields.Builder tBld = tdBld.getDurationByFieldsBuilder();
                if (tBld == null) {
                    tBld = PB.DurationByFields.newBuilder();
                    tdBld.setDurationByFields(tBld);
                }
                tBld.setField(fd, val);
            } else if (PB.TimeToDef.getDescriptor().findFieldByName(fd.getName()) != null) {
                PB.TimeDef.Builder tdBld = getOrCreateSessionTimeDefBuilder();
                PB.TimeToDef.Builder tBld = tdBld.getTimeToDefBuilder();
                if (tBld == null) {
                    tBld = PB.TimeToDef.newBuilder();
                    tdBld.setTimeToDef(tBld);
                }
                tBld.setField(fd, val);
            } else {
                // An unmatched name is only logged, and nothing is set.
                DebugUtils.logCrashFormat("unknown field: %s  .. (value=%s)", fd, val);
            }
        } catch (Exception e) {
            // Failures are logged with the field's full name and value, then rethrown to the
            // caller.
            DebugUtils.logCrashFormat("cannot set field %s with value: \"%s\"", fd.getFullName(), val);
            throw e;
        }
    }

    public long getTotalRepetitionCount() {
        // Without a repetition the session counts as a single cycle.
        if (hasRepetition()) {
            return (long) getRepetition().getTotalCycles();
        }
        return 1L;
    }

    public String getRruleOrNull() {
        String ret = null;
        // Null when there is no time definition or no TimeToDef.
        if (mSessionPbOrBld.hasSessionTimeDef()) {
            PB.TimeDef td = mSessionPbOrBld.getSessionTimeDef();
            if (td.hasTimeToDef()) {
                ret = td.getTimeToDef().getRRule();
            }
        }
        return ret;
    }

    // note: only equality of the same instance or same pbkeys.
    @Override
    public boolean equals(Object obj) {
        boolean ret = true;
        if (this != obj) {
            if (!(obj instanceof SessionModel)) {
                ret = false;
            }

            if (ret) {
                SessionModel s = (SessionModel) obj;
                if (s.mPbKey != mPbKey || s.mParentPbKey != mParentPbKey) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    @Override
    public String toString() {
        // The builder and message states are shown with different markers, and the dirty flag
        // picks the trailing marker.
        String s1 = mSessionPbOrBld instanceof PB.SessionPb.Builder ? "Spb.B[⚒] ⚷" : "Spb[⌂] ⚷";
        return s1 + mPbKey + "/⚷ₚ" + mParentPbKey + " #" + hashCode() +
                " PB#" + (mSessionPbOrBld != null ? mSessionPbOrBld.hashCode() : "null") +
                " " + getCategory() + " “" + getLabel() + "” " + getSessionType() +
                (mDirtyFlag ? " (⛃*) " : " (⛀) ") + mSessionPbOrBld.getSessionTimeDef() + " ; " + mSessionPbOrBld.getEndEvent();
    }

    /**
     * Same fields as toString, but without the time definition and end event; getBuilder uses it
     * in its assertions.
     */
    public String toShortString() {
        return (mSessionPbOrBld instanceof PB.SessionPb.Builder ? "Spb.B[" + '⚒' + "] ⚷" : "Spb[" + '⌂' + "] ⚷") +
                mPbKey + "/" + "⚷ₚ" + mParentPbKey + " #" + hashCode() +
                " PB#" + (mSessionPbOrBld != null ? mSessionPbOrBld.hashCode() : "null") + " " +
                getCategory() + " " + '“' + getLabel() + '”' + " " +
                getSessionType() + (mDirtyFlag ? " (⛃*) ..." : " (⛀) ...");
    }

    public boolean hasRrule() {
        return mSessionPbOrBld.hasSessionTimeDef() && mSessionPbOrBld.getSessionTimeDef().hasTimeToDef() && mSessionPbOrBld.getSessionTimeDef().getTimeToDef().hasRRule();
    }

    public List<String> getButtonUids() {
        List<String> session = mSessionPbOrBld.getButtonUidsList();
        // Asserts that at least one button uid is present, and returns the list either way.
        DebugUtils.assertWithMessage(session != null && !session.isEmpty(), "%s", this);
        return session;
    }

    public String getDigitsPattern() {
        // Without a stored pattern, "d h:m s" is used.
        return mSessionPbOrBld.hasDigitPattern() ? mSessionPbOrBld.getDigitPattern() : "d h:m s";
    }

    public abstract long getSchedRepeatDuration(SessionWrapper sessionWrapper);

    public abstract int getActiveStateByRepeatType();

    public abstract long getTotalInterval();

    public abstract String getSessionType();

    /**
     * Falls back to 86400000 when the session does not set its own value.
     */
    public final long getDigitMsdAct() {
        // TODO: FIXME - handle hasDigitsMsdAct here and in editable prefs editor
        return mSessionPbOrBld.hasDigitsMsdAct() ?
                mSessionPbOrBld.getDigitsMsdAct() : 86400000L;
    }

    /**
     * Falls back to 86399998 when the session does not set its own value.
     */
    public long getDigitMsdEd() {
        // TODO: FIXME - handle MSD ED here and in editable prefs editor
        return mSessionPbOrBld.hasDigitsMsdEd() ?
                mSessionPbOrBld.getDigitsMsdEd() : 86399998L;
    }

    /**
     * Gated by any of three conditions: forcedForStopwatch, repeat enabled on the operation, or a
     * "tap" repetition. Inside the gate, an RRule with COUNT= answers true only for COUNT=1, and
     * an RRule with UNTIL= gives false. Any other case falls back to whether the repetition is
     * "tap", so a forced stopwatch without one returns false.
     */
    public boolean hasReplayButton(AlertOperation ew, boolean forcedForStopwatch) {
        boolean ret = false;

        if (forcedForStopwatch || ew.isButtonRepeatEnabled() ||
                hasRepetition() && "tap".equals(getRepetition().getRepetitionType())

        ) {
            if (hasRrule()) {
                String r = getRruleOrNull();
                if (r.contains("COUNT=")) {
                    // For example, "FREQ=DAILY;COUNT=1" ends with "COUNT=1" and "COUNT=1;BYDAY=MO"
                    // contains "COUNT=1;", so both give true, while "COUNT=10" matches neither
                    // check and gives false.
                    if (r.contains("COUNT=1;")) {
                        return true; // 1 button is usually one shots so are one shots terminating at start time (missed start...)
                    } else if (r.endsWith("COUNT=1")) {
                        return true;
                    }
                    return false;
                } else if (r.contains("UNTIL=")) {
                    return false;
                }
            }
            ret = hasRepetition() && "tap".equals(getRepetition().getRepetitionType());
        }

        return ret;
    }

    public PB.SessionRepetition getRepetitionOrNull() {
        return hasRepetition() ? getRepetition() : null;
    }

    /**
     * The current repetition is read before anything changes. A value of 1 or below, other than 0,
     * clears the repetition, while 0 or 2 and up writes the cycle total. For example, reps 1
     * clears the repetition, and reps 0 stores totalCycles 0.
     */
    public void setRepetitionValue(int reps) {
        PB.SessionRepetition.Builder current = hasRepetition() ?
                getRepetitionBuilder() : null;

        if (reps <= 1 && reps != 0) {
            setRepetition(null);
        } else {
            // When no repetition exists, the subclass's default repetition supplies the other
            // fields.
            PB.SessionRepetition.Builder srb = current == null ? getDefaultRepetition() : current;
            srb.setTotalCycles(reps);
            setRepetition(srb);
        }

        // mPbKey is read after setRepetition, which may already have moved the key to the parent,
        // so this message can carry 0.
        SessionUtil.sendSessionMessage(247, mPbKey, 500L);

        SessionUtil.sendSessionMessage(261, null, 505L);
    }

    public abstract PB.SessionRepetition.Builder getDefaultRepetition();

    public abstract String getDefaultStartIcon(int i);

    public abstract int getButtonModeForRepetition(long repetition);

    public abstract int[] getEditablePrefs(boolean editing);

    public abstract void appendRepetitionString(StringBuilder str, SessionWrapper sessionWrapper, boolean showCycles);

    public abstract String getSessionTimeDescription(SessionWrapper sessionWrapper);

    public abstract String getDefinedTimeMessage(SessionWrapper sessionWrapper);

    public abstract void doDrawEventsWidget(Canvas canvas, View view);

    public abstract void updateSessionVarsOnRepeat(SessionWrapper sessionWrapper, long timestamp);

    public abstract void doUpdateVariablesOnDismissOrSnooze(SessionWrapper sessionWrapper, long timestamp, int userAction);

    public abstract PBL.SessionCapsule generateResumeCapsule(SessionWrapper sessionWrapper, long timestamp);

    public void saveOpOnEditorOk() {
        // Only an operation that is still a builder is saved; otherwise the cache is left in
        // place.
        if (cachedEndOp0 != null && cachedEndOp0.isBuilder()) {
            final long opId = AlertOperation.saveOperation(cachedEndOp0);
            getBuilder().getEndEventBuilder().setOpId(opId);
            cachedEndOp0 = null;
        }
    }

    public void setCacheEndEvent(AlertOperation newBld) {
        cachedEndOp0 = newBld;
    }

    public boolean hasCachedOp() {
        return cachedEndOp0 != null;
    }

    public AlertOperation getCachedOp() {
        return cachedEndOp0;
    }

    public void clearEndOpCache() {
        cachedEndOp0 = null;
    }

    public boolean hasSessionIcon() {
        return getPbOrBuilder().hasTsIcon();
    }

    public int getSessionColor() {
        // Goes through getThemeWrapper, so an unloaded theme yields the placeholder wrapper's
        // color.
        return getThemeWrapper().getColorSession();
    }

    public abstract int getFragmentTypeForSession(SessionWrapper sessionWrapper);

    /**
     * When no theme is loaded, this logs and installs a placeholder wrapper. Because
     * loadThemeWithOverrides only fills a null wrapper, the placeholder then stays until something
     * else sets the field.
     */
    public ThemeWrapper getThemeWrapper() {
        if (mThemeWrapper != null) {
            return mThemeWrapper;
        }

        DebugUtils.logCrashFormat("not loaded? may need to load first. %s", this);
        return mThemeWrapper = new ThemeWrapper(ThemeWrapper.LOCATION.unknown);
    }

    public abstract int getListItemType();

    public abstract SessionModel onActivate_SetLeftoversToCachedTimeDef(SessionWrapper sessionWrapper, long timestampActivateAssumption);

    public abstract PBL.UxCall onActivate_GenerateUxCall(SessionWrapper sessionWrapper, long timestampActivateAssumption);

    public abstract void calcSetVarsForActivation_OnStartSet(PBL.SessionCapsule.Builder cap, long timestampActivateRequested);

    public abstract void calcSetSwVarsForActivation_FromUX(SessionWrapper sessionWrapper, PBL.UxCall uxCall);

    public ArrayList<PbFieldRow> getFlexiFields(SessionWrapper sessionWrapper) {
        // The base class offers no flexible fields.
        return null;
    }

    /**
     * Each call goes through getBuilder, so even a read through this method switches to builder
     * state and marks the model dirty.
     */
    public PB.TimeDef.Builder getOrCreateSessionTimeDefBuilder() {
        PB.TimeDef.Builder tBld = getBuilder().getSessionTimeDefBuilder();
        if (tBld == null) {
            tBld = PB.TimeDef.newBuilder();
            getBuilder().setSessionTimeDef(tBld);
        }
        return tBld;
    }

    public void cacheUserSelectedTimeDef(PB.TimeDef.Builder _timeDef) {
        // Asserts, by comparing text forms, that the new time definition differs from the stored
        // one, while the session is still immutable and before getBuilder switches it.
        if (!isEditable()) {
            // add - good sanity validity test to see user has chosen something
            PB.TimeDefOrBuilder oldTd = getPbOrBuilder().getSessionTimeDefOrBuilder();
            DebugUtils.assertWithMessage(!oldTd.toString().equals(_timeDef.toString()), "same (%s)", oldTd);
        }
        getBuilder().setSessionTimeDef(_timeDef);
    }

    /**
     * Does nothing when there is no builder or no snapshot, asserting a stored key in that case.
     * Otherwise a key that getBuilder moved to the parent is moved back; for example, key 0 with
     * parent 42 becomes key 42 with parent 0. The builder is then replaced by mOrigPb, discarding
     * all edits, while the dirty flag is left unchanged.
     */
    public void restorePb_() {
        if (!(mSessionPbOrBld instanceof PB.SessionPb.Builder) || mOrigPb == null) {
            DebugUtils.assertWithMessage(!isEditable(), "%s", toShortString());
            DebugUtils.assertWithMessage(mPbKey != 0, "%s", this);
            return;
        }

        if (mPbKey == 0 && mParentPbKey != 0) {
            // Because mPbKey is 0 here, this call also resets the parent key to 0.
            setPbKey_NoSideEffects(mParentPbKey, mPbKey);
        } else {
            DebugUtils.assertNotNull(mOrigPb);
        }

        mSessionPbOrBld = mOrigPb;
    }

    public void setOrigPb(PB.SessionPb _orig) {
        mOrigPb = _orig;
    }

    public boolean relatesTo(long data) {
        // Matching either key lets callers find the session both before and after getBuilder moves
        // the stored key to the parent.
        return data == mPbKey || data == mParentPbKey;
    }

    public PB.SessionPb getOrigPbOrBuilt() {
        // Without a snapshot it falls back to getPbBuilt, which in builder state also zeroes both
        // keys.
        return mOrigPb != null ? mOrigPb : getPbBuilt();
    }

    /**
     * Returns the stored key, or the parent key while editing; for example, key 0 with parent 42
     * gives 42, and key 0 with parent 0 gives 0.
     */
    public long getBestPbKey() {
        if (mPbKey != 0) {
            DebugUtils.assertWithMessage(mSessionPbOrBld instanceof PB.SessionPb, "non 0 mPbKey while in builder state %s", toString());
            return mPbKey;
        } else {
            return mParentPbKey;
        }
    }

}
