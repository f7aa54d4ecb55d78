/*
 * Builds preset alert operations and looks up operations by id through a process-wide cache backed
 * by the session database. Lookups check the cache first and read the database only on a miss.
 * getOperation stores each hit and falls back to the default error operation when an id is absent.
 * fetchOperation and fetchCurrentOperation re-post themselves to the background or UI handler
 * until they run on the right thread kind, then deliver results through listener callbacks.
 * Default operation ids live in app preferences; setDefaultOperationId writes them and
 * getDefaultOperationId reads them.
 */
package com.melretia.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.widget.LinearLayout;

import com.evvivio.svg.SvgImageView;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.ResStrings;
import com.evvivio.util.UiHandler;
import com.melretia.DebugUtils;
import com.melretia.CdApplication;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.OperationPickListener;
import com.melretia.ui.OperationsPickListener;

import java.util.HashSet;

public class OperationsHelper {
    /**
     * This is the shared id-to-operation cache used by every lookup here. Entries come from
     * getOperation on a database hit and from cacheOperation, and none are removed in this class.
     */
    private static final LongSparseArray<AlertOperation> cache = new LongSparseArray<>();

    /**
     * The alert preset loops its ringtone, blocks, and requires wakeup. Its popup auto-press
     * fields are set with auto-press and snooze duration both 0.
     */
    public static AlertOperation createAlertOp() {
        PB.OperationPb.Builder pb = PB.OperationPb.newBuilder();
        pb.setRingtone("DFA");
        pb.setOpLabel(ResStrings.getString(R.string.alert_label));
        pb.setLoopRingtone(true);
        pb.setBlocking(true);
        pb.setAlertPopup(PB.AlertPopup.newBuilder()
                .setAutoPressTime(1800000L) // 30 minutes
                .setAutoPress(0)
                .setSnoozeDur(0));
        pb.setRequiresWakeup(true);
        pb.setEventVisuals(PB.EventVisuals.newBuilder()
                .setEventIcon(":op_alert"));
        return new AlertOperation(pb);
    }

    /**
     * The continue preset uses a non-looping, non-blocking ringtone and is forgotten after 1800000
     * ms (30 minutes). Its icon color is resolved from resources through the application context.
     */
    public static AlertOperation createContinueOp() {
        PB.OperationPb.Builder pb = PB.OperationPb.newBuilder();
        pb.setRingtone("DFN");
        pb.setOpLabel(ResStrings.getString(R.string.continue_up));
        pb.setLoopRingtone(false);
        pb.setBlocking(false);
        pb.setTimeToForget(1800000L);
        pb.setSessionAction("OP_CONT");
        pb.setEventVisuals(PB.EventVisuals.newBuilder()
                .setEventIcon(":op_warn")
                .setEventColor(ContextCompat.getColor(CdApplication.appContext, R.color.deep_red)));
        return new AlertOperation(pb);
    }

    /**
     * The error preset blocks and wakes the device. Its popup has past-due off and both the snooze
     * and repeat buttons disabled.
     */
    public static AlertOperation createErrorOp() {
        PB.OperationPb.Builder pb = PB.OperationPb.newBuilder();
        pb.setRingtone("DFA");
        pb.setOpLabel("Error");
        pb.setLoopRingtone(false);
        pb.setBlocking(true);
        pb.setAlertPopup(PB.AlertPopup.newBuilder()
                .setHasPastDue(false)
                .setButtonSnoozeDisabled(true)
                .setButtonRepeatDisabled(true));
        pb.setRequiresWakeup(true);
        pb.setEventVisuals(PB.EventVisuals.newBuilder().setEventIcon(":op_error"));
        return new AlertOperation(pb);
    }

    public static AlertOperation createEarlyWarningOp(boolean useTTS, int color) {
        PB.OperationPb.Builder pb = PB.OperationPb.newBuilder();
        pb.setOpLabel(ResStrings.getString(R.string.early_warnings));
        pb.setRequiresWakeup(true);

        final PB.EventVisuals.Builder eb = PB.EventVisuals.newBuilder();
        // -13 means no color, so passing it leaves the event color field unset rather than storing
        // -13.
        if (color != -13) eb.setEventColor(color);
        pb.setEventVisuals(eb);
        // TTS and ringtone are exclusive here: useTTS sets only the spoken text "%t", otherwise
        // only the ringtone is set.
        if (useTTS) pb.setTextToSay("%t");
        else pb.setRingtone("DFN");
        pb.setLoopRingtone(false);
        pb.setBlocking(false);
        pb.setTimeToForget(60000L);
        return new AlertOperation(pb);
    }

    public static AlertOperation createScreenOnOp() {
        PB.OperationPb.Builder pb = PB.OperationPb.newBuilder();
        pb.setOpLabel(ResStrings.getString(R.string.screen_on));
        pb.setBlocking(false);
        pb.setEventVisuals(PB.EventVisuals.newBuilder().setEventIcon(":op_turn_screen_on"));
        // A screen-lock value of -1 is stored for the screen-on preset.
        pb.setScreenLock(-1L);
        return new AlertOperation(pb);
    }


    /** @return the operation from cache, loading and caching it from the database when missing;
     *  for a non-existing operationId the default error operation is returned */
    @SuppressWarnings("unused")
    public static AlertOperation getOperation(long operationId) {
        DebugUtils.assertWithMessage(operationId > 0, "%s", operationId);
        // The thread check runs only when the id is not cached, which is exactly when a database
        // read follows.
        if (!isCached(operationId)) SessionUtil.checkThread(false);
        int pos = cache.indexOfKey(operationId);
        if (pos < 0) {
            // Only a database hit is cached. A miss caches nothing and goes to the fallback path
            // below.
            AlertOperation opw = SessionDatabase.getInstance().getOperation(operationId);
            // get default error-op (in case this operation doesn't exist)
            if (opw == null) {
                // The default error id is read from preferences, with 3 passed as the second
                // argument.
                final long def = getDefaultOperationId(AppPreferences.LongPref.def_error_op, 3);
                // When the missing id is the error default itself, the code throws, so the
                // recursion cannot loop. For example, with default 3, a missing id 9 recurses to
                // 3, and a missing 3 throws.
                if (operationId == def) throw new IllegalStateException("db missing op error");
                return getOperation(def);
            }
            cache.put(operationId, opw);
        }
        DebugUtils.assertWithMessage(cache.get(operationId).hasProto(), "%s", operationId);
        return cache.get(operationId);
    }


    public static long getDefaultOperationId(AppPreferences.LongPref key, int value) {
        return AppPreferences.getLong(key, value);
    }

    /** @return the cached operation, or null if it is not cached */
    public static AlertOperation getCachedOperation(long operationId) {
        DebugUtils.assertCondition(operationId != 0);
        DebugUtils.assertWithMessage(cache != null, "%s", operationId);
        return cache.get(operationId);
    }

    /** @return the proto for the operation */
    public static PB.OperationPb getOperationPb(long operationId) {
        // A cached operation is checked with hasProto before its proto is read.
        DebugUtils.assertWithMessage(operationId > 0, "%s", operationId);
        if (!isCached(operationId)) SessionUtil.checkThread(false);
        int pos = cache.indexOfKey(operationId);
        PB.OperationPb pb;
        if (pos < 0) {
            // Uncached ids are read from the database without being added to the cache. There is
            // no error-operation fallback here, unlike getOperation.
            pb = SessionDatabase.getInstance().getOperationPb(operationId);
        } else {
            AlertOperation op = cache.get(operationId);
            DebugUtils.assertWithMessage(op.hasProto(), "%s", operationId);
            // A cached proto may be a built message or a builder. A builder is built into a
            // message at the time of this call.
            pb = op.getProto() instanceof PB.OperationPb
                    ? (PB.OperationPb) op.getProto()
                    : ((PB.OperationPb.Builder) op.getProto()).build();
        }
        return pb;
    }


    /** Passes the operation to the callback. When the thread kind isn't 2 and the operation isn't cached,
     * the call is re-posted to the background handler; with postToMain on thread kind 2 it is re-posted
     * to the UI handler. With cachedOnly a builder copy is passed unless the operation is already a builder.
     * @param callback should be not-null */
    public static void fetchOperation(long operationId,
                                      final boolean cachedOnly, final OperationPickListener callback, final boolean postToMain) {
        // Id 0 is replaced with 3, the same value getOperation passes when reading the default
        // error id.
        if(operationId == 0) operationId = 3L;
        DebugUtils.assertWithMessage(operationId != 0, "%s", callback);
        int threadKind = SessionUtil.getThreadKind();
        // Off thread kind 2, an uncached id is re-posted to the background handler, and the
        // re-posted call runs this whole check again. A cached id skips the hop and proceeds on
        // the current thread.
        if (threadKind != 2 && !isCached(operationId)) {
            final long finalOperationId = operationId;
            BackgroundHandler.post(new Runnable() {
                @Override public void run() {
                    fetchOperation(finalOperationId, cachedOnly, callback, postToMain);
                }
            });
        } else {
            // This may return the default error operation instead of the requested one.
            AlertOperation op = getOperation(operationId);
            if (postToMain && threadKind == 2) {
                // The re-post uses the id of the operation actually returned, so a substituted
                // error operation keeps its id. getOperation has just cached it, so the re-run
                // finds it cached and skips the background hop.
                final long finalOperationId = op.getOperationId();
                UiHandler.post(new Runnable() {
                    @Override public void run() {
                        fetchOperation(finalOperationId, cachedOnly, callback, postToMain);
                    }
                });
            } else if (cachedOnly) {
                // With cachedOnly, a non-builder operation is wrapped in a new AlertOperation made
                // from copyBuilder(), so the callback does not receive the cached instance itself.
                if (op.isBuilder()) callback.onOperationPicked(op);
                else callback.onOperationPicked(new AlertOperation(op.copyBuilder()));
            } else {
                callback.onOperationPicked(op);
            }
        }
    }


    /** @return the cached operation, or a new alert operation if it is not cached */
    @SuppressWarnings("unused")
    public static AlertOperation getOperationOrDefault(long operationId) {
        DebugUtils.assertCondition(operationId != 0);
        DebugUtils.assertWithMessage(cache != null, "%s", operationId);
        // The assertion expects the id to be cached. The branch below still handles a miss at run
        // time.
        DebugUtils.assertWithMessage(cache.get(operationId) != null, "%s", operationId);
        DebugUtils.assertWithMessage(cache.get(operationId) == null || cache.get(operationId).hasProto(), "%s", operationId);

        AlertOperation op;
        if (cache.get(operationId) == null) {
            Log.e("OperationsHelper", "error: operation not in cache: " + operationId);
            // On a miss, a fresh alert preset is returned. It is not cached and its id is not the
            // requested one.
            op = createAlertOp();
        } else {
            op = cache.get(operationId);
        }
        return op;
    }


    public static void fetchCurrentOperation(final OperationsPickListener picker) {
        // On thread kind 2 the full operation list is read from the database and passed to the
        // picker on that thread. Otherwise the call is re-posted to the background handler.
        if (SessionUtil.getThreadKind() == 2) {
            picker.onOperationsPicked(SessionDatabase.getInstance().getOperations());
        } else {
            BackgroundHandler.post(new Runnable() {
                @Override public void run() {
                    fetchCurrentOperation(picker);
                }
            });
        }
    }

    static boolean isCached(long operationId) {
        // indexOfKey returns a negative value for an absent key, so only present ids count as
        // cached.
        return cache.indexOfKey(operationId) >= 0;
    }

    public static void cacheOperation(AlertOperation op) {
        // Builders and id -1 are rejected by assertion before the put. A second put with the same
        // id replaces the earlier entry.
        DebugUtils.assertWithMessage(!op.isBuilder(), "builder should not be cached: %s", op);
        DebugUtils.assertWithMessage(op.getOperationId() != -1L, "invalid id: %s", op);
        cache.put(op.getOperationId(), op);
    }

    public static void setDefaultOperationId(AppPreferences.LongPref key, long value) {
        // getDefaultOperationId reads back the value written here.
        AppPreferences.getInstance().putLong(key, value);
    }

    public static void showOperationIcons(long operationId, final LinearLayout container) {
        // cachedOnly is false and postToMain is true, so on thread kind 2 the icons are built in a
        // UI-handler re-run.
        OperationsHelper.fetchOperation(operationId, false, new OperationPickListener() {
            @Override public void onOperationPicked(AlertOperation op) {
                // The set removes duplicate icon names. For example, screen-state bit 1 and the
                // icon ":op_turn_screen_on" yield that icon only once. HashSet iteration order is
                // unspecified, so icon order can vary.
                HashSet<String> icons = new HashSet<>();
                Context c = container.getContext();
                // Old views are cleared first so repeated calls do not stack icons.
                container.removeAllViews();
                if (op.isBlocking()) icons.add("block");
                if (op.shouldShowPopup(true)) icons.add("op_alert");
                if (op.hasRingtone()) icons.add("op_note");
                if (op.hasTextToSay()) icons.add("op_tts");
                if (op.getProto().hasEventVisuals()) {
                    PB.EventVisuals ev = op.getProto().getEventVisuals();
                    // Only bit 0 of the screen state is tested. A state of 3 adds the screen-on
                    // icon, while 2 does not.
                    if ((ev.getScreenState() & 1) == 1)
                        icons.add("op_turn_screen_on");
                    if (ev.hasEventColor())
                        container.addView(new SvgImageView(c, "op_color", ev.getEventColor(), 5.0F, false),
                                40, 40);
                    if (ev.hasEventIcon()) {
                        String eventIcon = ev.getEventIcon();
                        // Only names starting with ":" are shown, with the colon stripped, so
                        // ":op_alert" becomes "op_alert" and merges with the popup icon. Other
                        // names are logged and skipped.
                        if (!eventIcon.startsWith(":")) DebugUtils.logCrashFormat("todo: support icon: %s", eventIcon);
                        else icons.add(eventIcon.substring(1));
                    }
                }
                for (String svgName : icons) {
                    // Icons are drawn with color -1 at 40 by 40.
                    container.addView(new SvgImageView(c, svgName, -1, 5.0F, false),
                            40, 40);
                }
            }
        }, true);
    }
}
