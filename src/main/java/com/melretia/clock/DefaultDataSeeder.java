/*
 * Builds the sample interval session and alert operations that go into a new database, and reruns
 * that seeding on upgrades from schema versions 3 to 6. The static factories create event builders
 * and the default session. onCreate saves each operation before building an event from its id,
 * saves each event, and attaches it to the session's builder. It then writes the session twice:
 * first with one event, and then with three events and a changed category. Any other old version
 * is only logged and reported with a toast.
 */
package com.melretia.clock;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.model.AlertOperation;
import com.melretia.model.OperationsHelper;
import com.melretia.model.DbSchema;
import com.melretia.model.IntervalSession;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

/**
 * Populates tables with default, sample db contents.
 */
public class DefaultDataSeeder implements DbSchema {
    private static final String TAG = DefaultDataSeeder.class.getSimpleName();

    /**
     * Builds an event at anchor 9 with zero offset and goal type 0. Its operation id comes from
     * OperationsHelper, which is passed the def_continue_up preference key and 3.
     * createDefaultSession uses this as the session's end event.
     */
    public static PB.EventActionsPb.Builder createContinueEvent() {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(9)
                .setDeltaFromAnchor(0l)
                .setGoalType(0)
                .setOpId(OperationsHelper.getDefaultOperationId(AppPreferences.LongPref.def_continue_up, 3));
    }

    /**
     * The offset is the number of minutes, negated, in milliseconds from anchor 9, with goal type
     * 3. For example, 1 minute gives -60000 and 5 minutes give -300000. The int is negated first
     * and then multiplied by a long, so the product is computed in long.
     */
    public static PB.EventActionsPb.Builder createTimedEvent(long opId, int minutes) {
        return PB.EventActionsPb.newBuilder()
                .setAnchor(9)
                .setDeltaFromAnchor(-(minutes) * 60000L)
                .setGoalType(3)
                .setOpId(opId);
    }

    /**
     * Assembles a new interval session on each call: the icon, type "st_interval", the presenter
     * category, the digit pattern, the end event and six default button ids, all wrapped in an
     * IntervalSession. Nothing is saved here.
     */
    public static SessionModel createDefaultSession() {

        PB.SessionPb.Builder builder = PB.SessionPb.newBuilder();

        builder.setTsIcon(
                PB.TsIcon.newBuilder()
                        .setKey("presenter")
                        .setIconType(2)
                        .setData("m 38.840036,0 c 2.789791,0 5.051028,2.2612446 5.051028,5.0510413 l 0,19.8979317 c 0,2.789796 -2.261237,5.048169 -5.051028,5.048169 l -3.004878,0 0,-3.900602 c 0.16264,0.05714 0.339099,0.09158 0.523717,0.09158 0.864486,0 1.565392,-0.69805 1.565392,-1.562536 l 0,-10.185058 c 0,-0.86302 -0.700906,-1.565392 -1.565392,-1.565392 l -3.379756,0 -0.589535,0.786989 1.084621,6.141377 -1.470958,1.382239 -1.468086,-1.382239 1.084607,-6.141377 -0.589521,-0.786989 -3.376899,0 c -0.498179,0 -0.967535,0.239638 -1.262047,0.63818 l -2.810265,3.817611 -2.260806,-1.356479 c -0.741405,-0.448361 -1.702288,-0.209191 -2.149183,0.535145 -0.446895,0.741406 -0.206319,1.703695 0.538018,2.152056 l 3.482777,2.089094 c 0.690123,0.41466 1.587136,0.234144 2.063335,-0.414953 l 2.919016,-3.957833 0,13.622047 -23.1231518,0 C 2.2612448,30 0,27.73877 0,24.948974 L 0,5.0538994 C 0,2.2626375 2.2597797,0.0014662 5.0510412,9.0000011e-7 l 33.7889948,0 z m -6.833931,3.680246 c -1.969269,0 -3.565767,1.1908066 -3.565767,3.4370032 0,2.2461958 1.596498,4.6961618 3.565767,4.6961618 1.967802,0 3.562908,-2.449966 3.562908,-4.6961618 0,-2.2461966 -1.595106,-3.4370032 -3.562908,-3.4370032 z")
                        .setOverrideColor(-1038330)
        );

        // Both digit limits are 99 * 60000 = 5,940,000 ms, which is 99 minutes.
        builder.setSessionType("st_interval")
                .setCategory(ResStrings.getString(R.string.type_presenter))
                .setDigitPattern("m s")
                .setDigitsMsdEd(99 * 60000L)
                .setDigitsMsdAct(99 * 60000L);
        builder.setEndEvent(createContinueEvent());

        // ADD also default buttons
        builder.addButtonUids("StartCountdown");
        builder.addButtonUids("Zero");

        builder.addButtonUids("RestartActive");
        builder.addButtonUids("PauseCountdown");
        builder.addButtonUids("RepeatInterval");
        builder.addButtonUids("RollbackInactive");

        return new IntervalSession(0l, 1L, builder);
    }

    /**
     * Saves the event first and then appends the same builder to the session's builder as a mid
     * event. The session itself is not saved here, so the caller must save it afterwards for the
     * event to appear in the stored session.
     */
    private void addActionEvent(SQLiteDatabase db, SessionModel ses, AlertOperation op, int anch, long delta, int goalType) {
        PB.EventActionsPb.Builder b = PB.EventActionsPb.newBuilder()
                .setAnchor(anch)
                .setDeltaFromAnchor(delta)
                .setGoalType(goalType)
                .setOpId(op.getOperationId());

        SessionDatabase.getInstance().saveEventActions(db, b.build());
        ses.addMidEvent(ses.getBuilder(), b);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ContextCompat.getColor turns the color resource into an ARGB int using the application
        // context.
        AlertOperation op1 = OperationsHelper.createEarlyWarningOp(false, ContextCompat.getColor(CdApplication.appContext, R.color.yellow_end));
        SessionDatabase.getInstance().saveOperation(db, op1);

        // Built after saveOperation, so the event takes op1's id from the saved object; 1 minute
        // gives a -60000 ms offset.
        PB.EventActionsPb.Builder builder = DefaultDataSeeder.createTimedEvent(op1.getOperationId(), 1);
        SessionDatabase.getInstance().saveEventActions(db, builder.build());

        SessionModel sess1 = DefaultDataSeeder.createDefaultSession();
        sess1.addMidEvent(sess1.getBuilder(), builder);
        // This first save holds only the one-minute warning event.
        SessionDatabase.getInstance().saveSessionPb(db, sess1, 1L);

        AlertOperation op2 = OperationsHelper.createEarlyWarningOp(false, ContextCompat.getColor(CdApplication.appContext, R.color.blue_middle));
        SessionDatabase.getInstance().saveOperation(db, op2);

        // Unlike the timed event, these events use anchor 1: this one has a positive 60000 ms
        // offset and the next one has a 0 offset, both with goal type 3.
        addActionEvent(db, sess1, op2, 1, 60000L, 3);

        AlertOperation op3 = OperationsHelper.createEarlyWarningOp(false, ContextCompat.getColor(CdApplication.appContext, R.color.green_start));
        // The third warning has its ringtone cleared to null before it is saved.
        op3.setRingtone((String)null);

        SessionDatabase.getInstance().saveOperation(db, op3);

        addActionEvent(db, sess1, op3, 1, 0, 3);

        // The same session object, which now has three mid events, gets the debate category and is
        // saved again with 0L instead of 1L.
        sess1.getBuilder().setCategory(ResStrings.getString(R.string.type_debate));
        SessionDatabase.getInstance().saveSessionPb(db, sess1, 0L);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Versions 3 through 6 fall through to one branch that reseeds the defaults; no existing
        // rows are dropped here first.
        switch (oldVersion) {
            case 3:
            case 4:
            case 5:
            case 6:
                onCreate(db);
                break;

            // Any other old version only logs the transition and shows a toast, and the schema is
            // left as it is.
            default:
                DebugUtils.logCrashFormat("wtf? %s->%s", oldVersion, newVersion);
                SessionUtil.showToast(CdApplication.appContext, "Terrible DB error!\nplease clear app data and try again.");
                break;
        }
    }
}
