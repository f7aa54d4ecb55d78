/*
 * Hosts one page at a time in the root placeholder, switching among a session list, a timer wheel,
 * a date-time editor, a session editor, a session settings page and the app settings page.
 * Messages posted through SessionUtil reach a static MessageHandler that holds the activity
 * weakly. The handler works out which session a message concerns, runs any activity-level action,
 * and then forwards the message to the page on screen while the activity is active. Lifecycle
 * callbacks keep static state in step: the screen and focus flags in DebugUtils, the destroyed
 * flag and a session saved across recreation. onCreate rebuilds a page from saved state or from
 * the launch intent. onNewIntent turns Android set-alarm intents into date-time sessions on a
 * background thread.
 */
package com.melretia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.AlarmClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.Toast;

import com.google.protobuf.Descriptors;
import com.evvivio.common.CompatHelper;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.evvivio.util.WakeLocks;
import com.melretia.appwidget.TSBgService;
import com.melretia.model.AnalyticsLogger;
import com.melretia.model.AppDefaults;
import com.melretia.model.DateTimeSession;
import com.melretia.model.EventNames;
import com.melretia.model.MockSession;
import com.melretia.model.AlertOperation;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionPbBase_DateTime;
import com.melretia.model.SessionPrefsFragment;
import com.melretia.model.SessionWrapper;
import com.melretia.model.StopwatchSession2;
import com.melretia.model.ThemeLoader;
import com.melretia.model.TimedSession;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.pref.CdPreferenceFrag;
import com.melretia.presenter.R;
import com.melretia.ui.Digit;
import com.melretia.ui.PickerSource;
import com.melretia.ui.RootFrame;

import java.lang.ref.WeakReference;

/**
 * This is the main activity of MelreTia.
 * It encapsulates all the fragment.
 */
public class CdActivity extends AppCompatActivity {
    /**
     * Tag for the key, intent and sound-status log lines written by this class.
     */
    private static final String logTag = CdActivity.class.getSimpleName();

    /**
     * Set to false at the start of onCreate and to true at the end of onDestroy. Being static, it
     * reflects whichever instance was last created or destroyed.
     */
    public static boolean isDestroyed = false;


    /**
     * Target of a ringtone picker result with request code 12321. onActivityResult writes the
     * picked value into this field of pendingRingtone, then clears both.
     */
    public static Descriptors.FieldDescriptor pendingRingtoneField = null;
    public static AlertOperation pendingRingtone = null;


    static {
        // Runs once when the class loads, so vector drawables from resources are enabled before
        // any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Assigned in onCreate right after setContentView. showFragment, refreshTask and many message
     * cases use it, so it must be set before restoreFragment runs.
     */
    RootFrame rootFrame;
    /**
     * Page to return to when back is pressed on the app settings page. showFragment sets it when
     * called with back true and clears it otherwise; onBackPressed clears it after each press.
     */
    PageHost backFragment = null;
    /**
     * Flipped by each Enter key release in onKeyUp.
     */
    boolean toggleFlag = false;
    boolean restoreFlag = false;
    /**
     * Last page shown through showFragment, or found in the placeholder by getNavFragment or
     * getCurrentFragment. onResumeFragments refreshes it when it is not a SessionPage.
     */
    private PageHost currentFragment = null;
    /**
     * Cached session page from the placeholder. getNavFragment reloads it whenever it is null or
     * no longer visible.
     */
    private SessionPage navFragment = null;


    /**
     * Cached editor page. getEditorFragment fills it from the fragment manager by class-name tag,
     * or with a new instance, so repeated calls return one object.
     */
    private SessionFragment editorFragment = null;

    /**
     * Created once per activity by registerMessageHandler and pointed at the current instance on
     * each later registration.
     */
    private CdActivity.MessageHandler messageHandler = null;


    /**
     * Cached session settings page, filled by getDetailFragment or by restoreFragment when that
     * page class is rebuilt.
     */
    private SessionPrefsFragment detailFragment = null;
    /**
     * Cached list page, filled by getHomeFragment or by restoreFragment.
     */
    private SessionListFragment homeFragment = null;
    /**
     * Cached date-time editor page, filled by getSessionEditorFragment or by restoreFragment.
     */
    private DateTimeEditFragment sessionEditorFragment = null;
    /**
     * True from onResumeFragments until onPause. While false, MessageHandler forwards no message
     * to pages except type 253.
     */
    private boolean active = false;


    /**
     * Cached wheel page, filled by getStopwatchFragment or by restoreFragment.
     */
    private SessionWheelFragment stopwatchFragment = null;


    // session kept across the activity being destroyed and recreated

    private static SessionWrapper savedSession = null;


    /**
     * Posted to the background handler by message 271 when it has no value. It reads the session
     * count off the UI thread and posts the result back to the UI thread.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The database is queried here, on the background thread, and only the resulting
            // number crosses to the UI thread.
            final int count = SessionDatabase.getInstance().getSessionCount();

            UiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Views are touched only inside this UI-thread post; the count is captured as
                    // a final local for it.
                    rootFrame.setChildId(count);
                }
            });
        }
    };
    /**
     * Posted one second after onStop and cancelled in onStart, so coming back within that second
     * sends nothing. When it runs, it sends message 245 with "user_exit", which makes the handler
     * finish the activity without clearing the session cache.
     */
    private static Runnable userExitTask = new Runnable() {
        @Override
        public void run() {
            // The exit message is sent only when SessionUtil's zero value is non-zero; with 0 the
            // task does nothing.
            if (SessionUtil.getInstance().getZeroValue() != 0) {
                SessionUtil.sendSessionMessage(245, "user_exit", 0);
            }
        }
    };


    /**
     * Handles message 272 for a known session. arg1 picks a direct action: 4 shows the session, 9
     * runs a wheel sub-command, 10 shows stopwatch sessions. Anything that does not return there
     * falls to the generic part, where arg2 991 shows the list. Otherwise an inactive session is
     * copied and shown or the list is opened, and an active one is shown. Example: arg1 0, arg2 0
     * and an active session leads to showSession(sw).
     */
    public static void dispatchMessage(Message m, CdActivity activity, SessionWrapper sw) {
        int messageType = m.what;
        int clickArg = m.arg1;
        int clickArg2 = m.arg2;
        Object obj = m.obj;

        // The handler calls this only when sw is non-null, and every branch below reads from sw.
        DebugUtils.assertWithMessage(sw != null, "must pass a sw here", new Object[0]);
        if (sw.isActive()) {
            DebugUtils.assertWithMessage(sw.getStartTime() != -1, "%s", new Object[]{sw});
        }
        // The main button count is refreshed for every dispatched message, before any branch can
        // return.
        activity.rootFrame.updateMainButtonCount();

        switch (clickArg) {

            case 4:
                activity.showSession(sw);
                return;
            case 9:
                SessionWheelFragment wheel = activity.getStopwatchFragment();
                // Wheel sub-commands come as decimal text under "s0". "23" sends message 19 with
                // 100, and "29" repeats the session from the long under "ts". Other values and a
                // missing key do nothing here.
                String s0 = m.getData().getString("s0");
                if (s0 != null) {
                    if (s0.equals(Integer.toString(23))) {
                        SessionUtil.sendSessionMessage(19, null, 100);
                    } else if (s0.equals(Integer.toString(29))) {
                        final long lastTick = m.getData().getLong("ts");

                        // A "29" command must carry a positive "ts"; a missing long reads as 0.
                        DebugUtils.assertWithMessage(lastTick > 0, "missing long arg %s", new Object[]{m});
                        wheel.repeatSession(lastTick);
                    }
                }

                // Generic handling continues only when the wheel is visible and its session id
                // equals this session's start time. Otherwise the sub-command was the whole job.
                if (!wheel.isVisible() || sw.getStartTime() != wheel.getSessionId()) {
                    return;
                }
                break;
            case 10:
                // Only stopwatch sessions are shown straight away for arg1 10. Other types go on
                // to the generic handling.
                if ("st_stopwatch".equals(sw.getSessionType())) {
                    activity.showSession(sw);
                    return;
                }
                break;
            default:
                break;
        }

        // arg2 991 sends the user to the list whatever the session state; the > 0 test adds
        // nothing beyond the equality.
        if (clickArg2 > 0 && clickArg2 == 991) {
            activity.showHome();
        } else if (sw.isInactive()) {
            // An inactive session with start time -1, or in state 16, causes no page change at
            // all.
            if (sw.getStartTime() != -1 && sw.getState() != 16) {
                // With a positive pb key, the click time from "ts" is stored on the original and a
                // copy is shown, so the cached inactive session object is not the one put on
                // screen.
                if (sw.getPbKey() > 0) {
                    final long clickTs = m.getData().getLong("ts");
                    DebugUtils.assertWithMessage(clickTs > 0, "missing long arg %s", new Object[]{m});
                    sw.setClickTs(clickTs);
                    activity.showSession(sw.spawnCopy());
                } else {
                    activity.showHome();
                }
            }
        } else {
            // Active sessions are shown as they are.
            activity.showSession(sw);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle arg0) {
        // Only the default restore runs; pages are rebuilt in restoreFragment from onCreate.
        super.onRestoreInstanceState(arg0);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Key-down events are logged and left to the default handling. The custom actions happen on
     * key-up.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(logTag, "UX onKeyDown: " + keyCode + " " + event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Menu opens settings, Home finishes the activity, and Enter flips toggleFlag; these three
     * report the key as handled. Every other key goes to the superclass, whose answer is returned.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        Log.i(logTag, "UX onKeyUp: " + keyCode + " " + event);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettings();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            toggleFlag = !toggleFlag;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Left empty, so user interaction triggers nothing here.
     */
    @Override public void onUserInteraction() {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown; the menu key opens the settings page
        // from onKeyUp instead.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Order matters here. The destroyed flag is reset first. rootFrame is found before
     * restoreFragment, which can call showFragment and showSession that use it. The launch intent
     * is handled last, once a page is chosen.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        isDestroyed = false;
        super.onCreate(savedInstanceState);

        // Display size is updated before the root layout is inflated.
        CompatHelper.updateDisplaySize();
        SessionUtil.finishIfUnavailable(this);

        setContentView(R.layout.root);
        // The layout root must be a RootFrame for this cast to succeed.
        rootFrame = (RootFrame) findViewById(R.id.root);

        // restoreFragment also registers the message handler, so messages posted while the first
        // page loads reach this activity.
        restoreFragment(savedInstanceState);

        Intent intent = getIntent();
        // The intent is handled only on a fresh start. On recreation the same launch intent is
        // still attached, and handling it again would, for example, build a second alarm session.
        if (intent != null && savedInstanceState == null) {
            onNewIntent(intent);
        }
    }


    @Override protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Clears the focus flag and cancels a pending user-exit task. A screen-state message is sent
     * only when the cached screen state differs from the current one.
     */
    @Override protected void onStart() {
        super.onStart();
        DebugUtils.hasFocus = false;
        BackgroundHandler.cancel(userExitTask);

        boolean screenOn = CompatHelper.isScreenOn(this);

        // DebugUtils.screenOn caches the last known screen state; a message is sent only when it
        // changes.
        if (!DebugUtils.screenOn) {
            // if both are false we don't need to do anything
            if (!screenOn) {
                // Cached and actual state both say off, so neither the cache nor any message needs
                // to change. The "activity_stopped" key below is skipped in this case.
                return;
            }
            DebugUtils.screenOn = true;
            CrashlyticsWrapper.setBoolean("screen_on", true);
            // The thread check runs only on the off-to-on change.
            SessionUtil.checkThread(true);

            DebugUtils.assertWithMessage(DebugUtils.screenOn, "just making sure I didn't remove " +
                    "the 'if' above", new Object[0]);
            // The runnable reads DebugUtils.screenOn when it runs, not when it is posted, so it
            // reports the state at that moment: 259 when on, 258 when off.
            UiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int eventCode = DebugUtils.screenOn ? 259 : 258;
                    SessionUtil.sendSessionMessage(eventCode, null, 0);
                }
            });
        } else if (!screenOn) {
            // On-to-off change. The cache is updated before the message is posted, so the runnable
            // normally sends 258.
            DebugUtils.screenOn = screenOn;
            CrashlyticsWrapper.setBoolean("screen_on", false);

            DebugUtils.assertWithMessage(DebugUtils.screenOn == false, "just making sure I didn't " +
                    "remove the 'if' above", new Object[0]);
            UiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final int eventCode = DebugUtils.screenOn ? 259 : 258;
                    SessionUtil.sendSessionMessage(eventCode, null, 0);
                }
            });
        }

        // Reached on every path except the early return above, marking the activity as started for
        // crash reports.
        CrashlyticsWrapper.setBoolean("activity_stopped", false);
    }


    @Override
    protected void onStop() {
        // Sets the focus flag to true and marks the activity stopped for crash reports. The exit
        // task waits 1000 ms, so a quick onStart can still cancel it.
        super.onStop();
        DebugUtils.hasFocus = true;
        CrashlyticsWrapper.setBoolean("activity_stopped", true);
        BackgroundHandler.postCheckedWithDelay(userExitTask, 1000, true);
    }

    @Override protected void onDestroy() {
        // The handler is unregistered first so no further messages reach this instance. Wake locks
        // and digit resources held for the screen are then released.
        super.onDestroy();
        SessionUtil.unregisterSessionHandler(messageHandler);
        WakeLocks.releaseAll();
        Digit.recycleAll();
        isDestroyed = true;
    }


    /**
     * Saves which page class is in the placeholder under "frag". Session objects cannot go into
     * the bundle, so the session of a wheel, date-time editor or session settings page is kept in
     * the static savedSession, and restoreFragment consumes it. The wheel and date-time editor
     * also store "sid". Any other page stores under "sfrag" whether it is the list.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final Fragment resumed = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        if (resumed != null) {
            if (resumed instanceof SessionWheelFragment) {
                outState.putLong("sid", ((SessionWheelFragment) resumed).getSessionId());
                savedSession = ((SessionWheelFragment) resumed).getSession();
            } else if (resumed instanceof DateTimeEditFragment) {
                final long sid = ((DateTimeEditFragment) resumed).getSession().getStartTime();
                // The date-time editor is expected to hold an unstarted session, whose start time
                // is -1.
                DebugUtils.assertWithMessage(sid == -1l, "is it ever not -1? %d", new Object[]{sid});
                outState.putLong("sid", sid);
                savedSession = ((DateTimeEditFragment) resumed).getSession();
            } else if (resumed instanceof SessionPrefsFragment) {
                savedSession = ((SessionPrefsFragment) resumed).getSession();
            } else {
                outState.putBoolean("sfrag", resumed instanceof SessionListFragment);
            }
            outState.putString("frag", resumed.getClass().getName());
        }
    }

    /**
     * Chooses the first page: the saved "frag" class, else the list for a set-alarm intent, else
     * the default name from AppDefaults. A page the fragment manager already restored under that
     * tag is reused and given savedSession. A wheel page is rebuilt from a session. Any other
     * class is created by reflection and shown.
     */
    private void restoreFragment(Bundle savedInstanceState) {

        // Registration comes before any page is shown, so messages sent while the page loads are
        // not lost.
        registerMessageHandler();
        final Intent incomingIntent = getIntent();

        String fname = null;
        if (savedInstanceState != null) {
            fname = savedInstanceState.getString("frag");
        }

        // With no saved state, a set-alarm intent opens the list (onCreate hands the intent to
        // onNewIntent, which builds the alarm in the background); otherwise the default page is
        // opened.
        if (fname == null) {
            if (AlarmClock.ACTION_SET_ALARM.equals(incomingIntent.getAction())) {
                fname = SessionListFragment.class.getName();
            } else {
                fname = AppDefaults.mainActivityName;
            }
        }

        // Pages are added with their class name as tag, so a page restored by the system is found
        // here.
        Fragment resumed = getSupportFragmentManager().findFragmentByTag(fname);
        try {
            if (resumed == null) {
                // A date-time editor is not rebuilt; the call only logs, and the placeholder stays
                // empty.
                if (DateTimeEditFragment.class.getName().equals(fname)) {

                    DebugUtils.logCrashFormat("when?", new Object[0]);

                } else if (SessionWheelFragment.class.getName().equals(fname)) {

                    // A session saved before recreation wins and is consumed once.
                    if (savedSession != null) {
                        showSession(savedSession);
                        savedSession = null;
                    } else {
                        // With no saved session, the next due session from now is used. Failing
                        // that, the session at DebugUtils.lastTick is used, with its interval as
                        // offset. Failing that, the model stored under key 1. Example: nothing due
                        // and lastTick -3 gives the key-1 model with offset 0.
                        long now = System.currentTimeMillis();
                        long offset = 0;
                        final SessionWrapper next = SessionCache.findNextDueSession(now);

                        final SessionModel modelCopy;
                        if (next != null) {
                            modelCopy = next.getPb();
                            DebugUtils.assertWithMessage(next.getPb() != null, "%s", new Object[]{next});
                        } else {
                            SessionWrapper last = null;
                            // -3 marks that no last tick is recorded, so the cache is not queried.
                            if (DebugUtils.lastTick != -3L) {
                                last = SessionCache.getSessionOrNull(DebugUtils.lastTick);
                            }
                            if (last != null) {
                                modelCopy = last.getPb();
                                offset = last.getInterval();
                            } else {
                                modelCopy = SessionCache.getPbSessionForKey(1);
                            }
                        }
                        final long offsetCopy = offset;


                        // The page is built only after the model's theme is loaded. A due session
                        // is used as is; otherwise a wrapper is made by type: "st_stopwatch" makes
                        // a StopwatchSession2, "st_from_time" a TimedSession, and any other type a
                        // plain SessionWrapper.
                        modelCopy.loadThemeIfNotLoaded(new Updatable() {
                            @Override
                            public void update() {
                                SessionWrapper result = next;
                                if (result == null) {
                                    if (modelCopy.getSessionType().equals("st_stopwatch")) {
                                        result = new StopwatchSession2(modelCopy);
                                    } else if (modelCopy.getSessionType().equals("st_from_time")) {
                                        result = new TimedSession(modelCopy);
                                    } else {
                                        result = new SessionWrapper(modelCopy);
                                    }
                                }
                                // An offset of 0 leaves the new wrapper's interval as constructed.
                                if (offsetCopy != 0) {
                                    result.setInterval(offsetCopy);
                                }

                                final SessionWrapper resultCopy = result;
                                // Showing is delayed 50 ms through the UI handler. onPause clears
                                // that handler, so a pause within that time drops the page change.
                                UiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSession(resultCopy);
                                    }
                                }, 50);
                            }
                        });
                    }

                } else {


                    // The saved name must name a class with an accessible no-argument constructor
                    // that implements PageHost. The three reflection exceptions below are only
                    // printed, and the placeholder then stays empty.
                    PageHost newInstance = (PageHost) Class.forName(fname).newInstance();
                    // The new instance is stored in its cache field, so the getters later return
                    // this page instead of creating a second one.
                    if (newInstance instanceof SessionListFragment) {
                        homeFragment = (SessionListFragment) newInstance;
                    } else if (newInstance instanceof SessionWheelFragment) {
                        stopwatchFragment = (SessionWheelFragment) newInstance;
                    } else if (newInstance instanceof SessionPrefsFragment) {
                        detailFragment = (SessionPrefsFragment) newInstance;
                    } else if (newInstance instanceof DateTimeEditFragment) {
                        sessionEditorFragment = (DateTimeEditFragment) newInstance;
                    }
                    // back is false, so backFragment is cleared; savedSession is consumed after
                    // being handed over.
                    showFragment(newInstance, savedSession, false);
                    savedSession = null;
                }
            } else {
                SessionPage sf;
                // Only session pages take the saved session; other restored pages keep their own
                // state.
                if (resumed instanceof SessionPage) {
                    sf = (SessionPage) resumed;
                } else {
                    sf = null;
                }
                if (sf != null && savedSession != null) {
                    sf.setSession(savedSession);
                }
                // Recorded so onResumeFragments can refresh it if it is not a session page.
                currentFragment = (PageHost) resumed;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The window background is removed, leaving the root layout to paint the whole screen.
        getWindow().setBackgroundDrawable(null);

        // The volume keys adjust the alarm stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

    /**
     * Runs off the UI thread. Builds a date-time session from an Android set-alarm intent; an
     * intent without extras names no time, so nothing is built and the alarm list stays shown.
     */
    private void createSessionFromAlarm(Intent incomingIntent) {
        // Called on the background thread from onNewIntent. Missing int extras read as 0, so an
        // intent with no hour or minute gives 00:00.
        final Bundle bundle = incomingIntent.getExtras();
        if (bundle == null) {
            return;
        }
        final java.util.ArrayList<Integer> daysOfTheWeek = bundle.getIntegerArrayList(AlarmClock.EXTRA_DAYS);
        final int hour = bundle.getInt(AlarmClock.EXTRA_HOUR);
        final int minutes = bundle.getInt(AlarmClock.EXTRA_MINUTES);
        final int length = bundle.getInt(AlarmClock.EXTRA_LENGTH);
        final String message = bundle.getString(AlarmClock.EXTRA_MESSAGE);
        final String ringtone = bundle.getString(AlarmClock.EXTRA_RINGTONE);
        final boolean vibrate = bundle.getBoolean(AlarmClock.EXTRA_VIBRATE);
        final boolean skipUi = bundle.getBoolean(AlarmClock.EXTRA_SKIP_UI);
        // Starts from a new empty date-time session model built with argument 0.
        final SessionModel session = DateTimeSession.createNew(0);
        // A ringtone extra creates and saves an alert operation. Its id becomes the session's end
        // event. vibrate true sets vibration index 1, otherwise -1. Without a ringtone, no alert
        // operation is attached.
        if (ringtone != null) {
            AlertOperation op = OperationsHelper.createAlertOp();
            op.setRingtone(ringtone);
            op.setVibrationIndex(vibrate ? 1 : -1);

            final long opid = AlertOperation.saveOperation(op);
            PB.EventActionsPb.Builder events = session.getEndEventBuilder();
            events.setOpId(opid);
            session.setEndEvent(events.build());
        }
        PB.TimeDef.Builder pb = PB.TimeDef.newBuilder();


        // With days given, each alarm day is mapped to a weekday value for the recurrence rule;
        // without days, the one-off rule is stored with the same hour and minute.
        if (daysOfTheWeek != null && daysOfTheWeek.size() > 0) {
            // Days in the intent produce a weekly recurrence rule listing those days, plus the
            // hour and minute when they are non-zero.
            com.codetroopers.betterpickers.recurrencepicker.EventRecurrence rpg = new com.codetroopers
                    .betterpickers.recurrencepicker.EventRecurrence();
            rpg.freq = com.codetroopers.betterpickers.recurrencepicker.EventRecurrence.WEEKLY;

            final int[] wdays2 = new int[daysOfTheWeek.size()];
            for (int i = 0; i < wdays2.length; i++) {
                int androidAlarmDayOfWeek = daysOfTheWeek.get(i);
                // EXTRA_DAYS holds java.util.Calendar day numbers, which start at 1, so the value
                // minus one indexes Weekday.values(); for example 2 picks index 1, and that
                // weekday's javaDayNum is kept.
                int java7DayOfWeek = com.google.ical.values.Weekday.values()[androidAlarmDayOfWeek - 1].javaDayNum;
                wdays2[i] = java7DayOfWeek;
            }
            // A minute of 0 or an hour of 0 is left out of the rule. The start time below still
            // carries both values.
            if (minutes > 0) {
                rpg.byminute = new int[] {minutes};
                rpg.byminuteCount = 1;
            }

            if (hour > 0) {
                rpg.byhour = new int[] {hour};
                rpg.byhourCount = 1;
            }
            // Each Calendar day number is turned into the recurrence class's own day code.
            // bydayNum stays all zero and bydayCount matches the number of days.
            rpg.byday = new int[wdays2.length]; rpg.bydayNum = new int[wdays2.length]; rpg.bydayCount = wdays2.length;
            for (int i = 0; i < wdays2.length; i++) rpg.byday[i] = com.codetroopers.betterpickers.recurrencepicker.EventRecurrence.calendarDay2Day(wdays2[i]);
            PB.TimeToDef.Builder mt2 = PB.TimeToDef.newBuilder();
            PB.DateTimePartial.Builder tttpb = PB.DateTimePartial
                    .newBuilder();
            tttpb.setMinuteOfHour(minutes);
            tttpb.setHourOfDay(hour);
            mt2.setDateTimePartialOfStart(tttpb);
            // The rule is stored as the text produced by the recurrence object.
            mt2.setRRule(rpg.toString());
            pb.setTimeToDef(mt2);
        } else {
            PB.TimeToDef.Builder mt2 = PB.TimeToDef.newBuilder();
            PB.DateTimePartial.Builder tttpb = PB.DateTimePartial
                    .newBuilder();
            tttpb.setMinuteOfHour(minutes);
            tttpb.setHourOfDay(hour);
            mt2.setDateTimePartialOfStart(tttpb);
            // Without days, the same hour and minute are stored with the one-shot rule constant.
            mt2.setRRule(SessionPbBase_DateTime.RRULE_ONE_SHOT);
            pb.setTimeToDef(mt2);
        }
        // An alarm starts at the next time it names, not at a time already past today.
        pb.getTimeToDefBuilder().setAdvanceStart(true);
        // The time definition is attached after setAdvanceStart, so the flag is part of what is
        // saved.
        session.setSessionTimeDef(pb);
        // The alarm message, when given, becomes the session label; otherwise the model keeps its
        // default label.
        if (message != null) {
            session.setLabel(message);
        }

        // Once the theme is loaded, the session is activated by building a UxCall with user action
        // 7, a capsule and the built model, and sending it to UXReceiver. No page change happens
        // here; the list stays shown.
        session.loadThemeIfNotLoaded(new Updatable() {
            @Override
            public void update() {
                SessionWrapper sw = new SessionWrapper(session);
                final PBL.UxCall.Builder uxCall = PBL.UxCall.newBuilder();
                uxCall.setUserAction(7);
                uxCall.setParentSessionId(sw.getTimerId());
                sw.setExpiration(33000000000000L);
                sw.setCycleNumber(1);
                final long now = System.currentTimeMillis();
                // Start time, creation time and the call timestamp all share one "now", which is
                // what the check below compares.
                sw.setStartTime(now);
                sw.setCreationTs(now);
                final PBL.SessionCapsule.Builder capsule = PBL.SessionCapsule.newBuilder();
                // The capsule is filled from the wrapper first; the activation step then sets its
                // variables for the same time.
                sw.saveCapsule(capsule);
                session.calcSetVarsForActivation_OnStartSet(capsule, now);
                uxCall.setSessionCapsule(capsule);
                uxCall.setTimestamp(now);
                uxCall.setSessionPb(session.getPbBuilt());

                UXReceiver.sendUxCall(getBaseContext(), uxCall.build());

                DebugUtils.assertWithMessage(uxCall.getSessionCapsule().getStartTime() == uxCall
                                .getTimestamp(), "supposed to be the same. " +
                                "which one is the " +
                                "start time? %d != %d",
                        new Object[]{uxCall.getSessionCapsule().getStartTime(), uxCall.getTimestamp()});
            }
        });
    }

    /**
     * Opens the help screen as a separate activity, cleared if the task is reset, and logs a
     * "help" analytics event.
     */
    protected void showHelp() {

        final Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
        helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(helpIntent);
        AnalyticsLogger.logGenericEvent(null, "help", null, 0);
    }


    /**
     * Lookup order shared by the page getters below: the cached field, then the fragment manager
     * by class-name tag, then a new instance. The result is stored back, so later calls return the
     * same page.
     */
    private DateTimeEditFragment getSessionEditorFragment()
    {
        final DateTimeEditFragment result;
        if (sessionEditorFragment != null) {
            result = sessionEditorFragment;
        }
        else
        {
            Fragment existing;
            if ((existing = getSupportFragmentManager().findFragmentByTag(DateTimeEditFragment.class.getName())) != null) {
                sessionEditorFragment = (DateTimeEditFragment) existing;
                result = (DateTimeEditFragment) existing;
            } else {
                sessionEditorFragment = new DateTimeEditFragment();
                result = sessionEditorFragment;
            }
        }

        return result;
    }

    /**
     * Same lookup order as getSessionEditorFragment, for the editor page used by fragment type
     * 994.
     */
    private SessionFragment getEditorFragment()
    {
        SessionFragment result;
        if (editorFragment != null) {
            result = editorFragment;
        }
        else {
            Fragment existing;
            if ((existing = getSupportFragmentManager().findFragmentByTag(SessionFragment.class.getName())) != null) {
                result = (SessionFragment) existing;
                editorFragment = result;
            } else {
                result = new SessionFragment();
                editorFragment = result;
            }
        }

        return result;
    }


    /**
     * Public form of the same lookup for the session settings page. It is used by message 243 and
     * by createFragmentFor for type 995 and unknown types.
     */
    public SessionPage getDetailFragment()
    {
        Fragment existing;
        if (detailFragment == null) {
            if ((existing = getSupportFragmentManager().findFragmentByTag(SessionPrefsFragment.class.getName())) != null) {
                detailFragment = (SessionPrefsFragment) existing;
            } else {
                detailFragment = new SessionPrefsFragment();
            }
        }
        return detailFragment;
    }


    /**
     * Same lookup for the wheel page. dispatchMessage, showSession and message 274 rely on it
     * never returning null.
     */
    private SessionWheelFragment getStopwatchFragment()
    {
        SessionWheelFragment result;
        if (stopwatchFragment != null) {
            result = stopwatchFragment;
        }
        else {
            Fragment existing;
            if ((existing = getSupportFragmentManager().findFragmentByTag(SessionWheelFragment.class.getName())) != null) {
                result = (SessionWheelFragment) existing;
                stopwatchFragment = result;
            } else {
                result = new SessionWheelFragment();
                stopwatchFragment = result;
            }
        }

        return result;
    }

    /**
     * Same lookup for the list page that showHome puts in the placeholder.
     */
    private SessionListFragment getHomeFragment()
    {
        final SessionListFragment result;
        if (homeFragment != null) {
            result = homeFragment;
        }
        else {
            final Fragment existing;
            if ((existing = getSupportFragmentManager().findFragmentByTag(SessionListFragment.class.getName())) != null) {
                result = (SessionListFragment) existing;
                homeFragment = result;
            } else {
                result = new SessionListFragment();
                homeFragment = result;
            }
        }

        return result;
    }


    /**
     * The settings page is shown with back true, so the page it covers is kept in backFragment for
     * onBackPressed.
     */
    private void showSettings()
    {
        final CdPreferenceFrag prefs = CdPreferenceFrag.newInstance((String) null);
        showFragment(prefs, null, true);
    }


    /**
     * Opens the system screen for this package's overlay permission only when it is missing. The
     * result comes back to onActivityResult with request code 45454.
     */
    public void requestOverlayPermission() {

        if (!CompatHelper.canDrawOverlays(this)) {

            Intent myIntent = new Intent(android.provider.Settings
                    .ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" +
                    getPackageName()));
            startActivityForResult(myIntent, 45454);
        }
    }


    /**
     * The overlay request needs no further work. For other requests, three separate checks apply:
     * request 0 forwards to a settings page on screen, result code 645130 quits, and an OK result
     * for request 12321 stores the picked ringtone.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 45454) {
            if (CompatHelper.canDrawOverlays(this)) {
                // nothing more to do once the overlay permission is there
            }
        } else {
            // The theme list is started by the activity (request 0), so its "theme" result is
            // handed to the settings page that reads it.
            if (requestCode == 0) {
                // Only a CdPreferenceFrag currently in the placeholder receives the result; any
                // other page ignores it.
                final android.support.v4.app.Fragment page = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
                if (page instanceof CdPreferenceFrag) {
                    page.onActivityResult(requestCode, resultCode, data);
                }
            }
            // This result code closes the activity with a toast, whatever the request was.
            if (resultCode == 645130) {
                Toast.makeText(this, R.string.quitting, Toast.LENGTH_LONG).show();
                finish();
            }
            // Needs both pending fields set; pendingRingtoneField alone is not enough to consume
            // the result.
            if (resultCode == Activity.RESULT_OK && requestCode == 12321 && pendingRingtoneField != null) {
                if (pendingRingtone != null) {
                    Parcelable rt = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null picked URI means silence was chosen. The field is cleared, the
                    // duration set to 0 and the label set to the silent text.
                    if (rt != null) {
                        pendingRingtone.setField(pendingRingtoneField, rt.toString());
                        // The ringtone duration is measured only on API level 10 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            AlarmSoundPlayer.calcRingtoneDuration2(rt.toString(), pendingRingtone);
                        }
                    } else {
                        pendingRingtone.clearField(pendingRingtoneField);
                        pendingRingtone.setRingtoneDuration(0);
                        pendingRingtone.setRingtoneLabel(ResStrings.getString(R.string.silent_mode));
                    }

                    // The operation's state flag, expected to be non-zero, is sent with message
                    // 254 so listeners pick up the change. Both pending fields are then cleared,
                    // so a later result cannot write into this operation.
                    int stateFlag = pendingRingtone.getStateFlag();
                    DebugUtils.assertWithMessage(stateFlag != 0, "%s", new Object[]{stateFlag});
                    SessionUtil.sendSessionMessageDelayed(254, stateFlag, 1,
                            null, -3, null, 0, true);
                    pendingRingtoneField = null;
                    pendingRingtone = null;
                }
            }
        }
    }

    /**
     * The list page finishes the activity. App settings return to the session page they covered. A
     * session settings page routes by session state and type. An empty placeholder falls back to
     * the default back handling, and any other page goes to the list.
     */
    @Override public void onBackPressed() {
        final PageHost currentContentFragment = (PageHost) getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        if (currentContentFragment == null) {
            super.onBackPressed();
        } else if (currentContentFragment instanceof SessionListFragment) {

            finish();

        } else if ((currentContentFragment instanceof CdPreferenceFrag) && (backFragment != null) && (backFragment instanceof SessionPage)) {
            final SessionWrapper sw = ((SessionPage) backFragment).getSession();

            showFragment(backFragment, sw, false);
        } else if (currentContentFragment instanceof SessionPrefsFragment) {
            SessionWrapper session = ((SessionPage) currentContentFragment).getSession();
            // An unstarted "st_yearly" session only logs and the screen stays. An unstarted
            // to-time or from-time session returns to the date-time editor. A session with a
            // registered alternate theme returns to the wheel. Anything else goes to the list.
            if (session.getStartTime() == -1 && session.getSessionType().equals("st_yearly")) {
                DebugUtils.logCrashFormat("todo", new Object[0]);
            } else if (session.getStartTime() == -1 && (session.getSessionType().equals("st_to_time") || session.getSessionType().equals("st_from_time"))) {
                showFragment(getSessionEditorFragment(), session, false);
            } else if (ThemeLoader.isRegistered(session.getThemeAlt())) {
                showFragment(getStopwatchFragment(), session, false);
            } else {
                showHome();
            }
        } else {
            showHome();
        }
        // Cleared after every press, so a stale return target is never reused.
        backFragment = null;
    }

    @Override protected void onPause() {
        // The screen receiver is unregistered and every pending UI post is removed, including
        // delayed refreshes and delayed showSession calls. Pages then stop receiving most messages
        // because active becomes false.
        RootFrame.unregisterScreenReceiver(getBaseContext());
        UiHandler.removeAll();
        super.onPause();
        active = false;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Alarm creation reads the database and builds models, so it runs on the background
        // handler rather than here.
        if (AlarmClock.ACTION_SET_ALARM.equals(intent.getAction())) {
            final Intent incomingIntent = intent;
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    createSessionFromAlarm(incomingIntent);
                }
            });
        }
        // Rollback extras are only logged; no session is rolled back.
        if (intent.hasExtra("rollback")) {
            String rollbackSession = intent.getStringExtra("rollback");
            Log.e(logTag, "BIG TODO: rewrite rollback to use history Session");
            if ( rollbackSession != null && !"".equals(rollbackSession)) {
                DebugUtils.logCrashFormat("disabled, move to Ux", new Object[0]);
            }
        }
        // The "uxc" bytes are passed on unchanged in a broadcast with action "com.melretia.UX".
        if (intent.hasExtra("uxc")) {
            Intent uxIntent = new Intent("com.melretia.UX");
            uxIntent.putExtra("uxc", intent.getByteArrayExtra("uxc"));
            sendBroadcast(uxIntent);
        }
    }

    @Override protected void onResumeFragments() {
        // active is set before super so pages resumed in super already see the activity as active.
        // The screen cache is refreshed, the handler registered again and the screen receiver
        // re-registered, undoing onPause.
        DebugUtils.hasFocus = false;
        active = true;
        super.onResumeFragments();
        DebugUtils.screenOn = CompatHelper.isScreenOn(getApplicationContext());
        registerMessageHandler();
        rootFrame.registerScreenReceiver(getBaseContext());
        // Session pages refresh themselves through showFragment and messages; other pages are
        // refreshed here on each resume.
        if ((currentFragment != null) && !(currentFragment instanceof SessionPage)) {
            currentFragment.refreshPage();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123: {
                // The success snackbar needs exactly one result and it granted; an empty result
                // array, such as from a cancelled request, shows the failure text.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(getRootFrame(), R.string.permision_available_save_pb,
                            Snackbar.LENGTH_LONG
                    ).show();
                } else {
                    Snackbar.make(getRootFrame(), R.string.permissions_not_granted,
                            Snackbar.LENGTH_LONG
                    ).show();

                }
            }
        }
        // Other request codes reach only the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    /**
     * Called from restoreFragment and onResumeFragments. The same handler object is reused and
     * pointed at this instance, then registered with SessionUtil each time.
     */
    private void registerMessageHandler() {

        if (messageHandler == null) {
            messageHandler = new MessageHandler(this);
        } else {
            messageHandler.setActivity(this);
        }
        SessionUtil.registerSessionHandler(messageHandler);

    }

    /**
     * Leaving either settings page slides it down over the list; any other page has the list slide
     * in from the right. Pending transactions are run at once, so refreshPage acts on an attached
     * list page.
     */
    private void showHome() {
        final PageHost currentContentFragment = (PageHost) getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if ((currentContentFragment != null) && ((currentContentFragment instanceof CdPreferenceFrag) || (currentContentFragment instanceof SessionPrefsFragment))) {
            transaction.setCustomAnimations(R.anim.stay, R.anim.slide_out_down);
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right_500, R.anim.stay);
        }
        transaction.replace(R.id.root_fragment_placeholder, getHomeFragment(), SessionListFragment.class.getName());
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        getHomeFragment().refreshPage();
    }

    /**
     * Gives a session page its session, records the return target when back is true, and replaces
     * the placeholder only when the page id changes. It then refreshes the page, at once for an
     * active session or after 100 ms otherwise. Example: showing the wheel over the list with an
     * active session replaces the page, slides the list out left, rebuilds the root buttons and
     * refreshes.
     */
    private void showFragment(PageHost fragment, SessionWrapper session, boolean back) {

        // A session passed in must have a non-zero pb key, or a model whose parent pb key is
        // non-zero.
        DebugUtils.assertWithMessage(session == null || session.getPbKey() != 0 || session.getPb().getParentPbKey() != 0, "%s, %s",
                new Object[]{session == null ? "null" : session.getPbKey(), session == null ? "null" : session.getPb()});

        final SessionPage sf;
        if (fragment instanceof SessionPage) {
            sf = (SessionPage) fragment;
        } else {
            sf = null;
        }
        final PageHost oldFragment = (PageHost) getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        // back false also clears any earlier return target.
        if (back) {
            backFragment = oldFragment;
        } else {
            backFragment = null;
        }
        // The session is set before the transaction, so the page holds it when its views are
        // created.
        if (sf != null && session != null) {
            sf.setSession(session);
        }

        DebugUtils.assertCondition(rootFrame != null);
        // With the same page id the fragment stays in place, and only its session and refresh
        // change.
        if (oldFragment == null || fragment.getPageId() != oldFragment.getPageId()) {
            final android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Settings pages slide up when opening and slide down when leaving; leaving the list
            // slides it out to the left.
            if ((fragment instanceof CdPreferenceFrag) || (fragment instanceof SessionPrefsFragment)) {
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.stay);
            } else if ((oldFragment instanceof CdPreferenceFrag) || (oldFragment instanceof SessionPrefsFragment)) {
                transaction.setCustomAnimations(R.anim.stay, R.anim.slide_out_down);
            } else if (oldFragment instanceof SessionListFragment) {
                transaction.setCustomAnimations(R.anim.stay, R.anim.slide_out_left_500);
            } else {
                transaction.setTransition(8194);
            }

            // The class name is the tag, which is what the page getters and restoreFragment search
            // for.
            transaction.replace(R.id.root_fragment_placeholder, fragment.getFragment(), fragment.getClass().getName());
            // State loss is allowed so page changes still go through after onSaveInstanceState,
            // and pending transactions are executed so the checks below see the new page.
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            DebugUtils.assertCondition(getSupportFragmentManager().findFragmentByTag(fragment.getClass().getName()) != null);
            DebugUtils.assertCondition(getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder) != null);
        }

        if (sf != null && session != null) {

            // An active session rebuilds the root buttons and refreshes at once. An inactive one
            // refreshes after 100 ms, a post that onPause can drop.
            if (sf.isSessionActive()) {
                rootFrame.rebuildButtons();
                sf.refreshPage();
            } else {
                final SessionPage sfCopy = sf;
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sfCopy.refreshPage();
                    }
                }, 100);
            }
        }

        // Recorded even when no transaction ran, so currentFragment names the page that was asked
        // for.
        this.currentFragment = fragment;
    }

    /**
     * This method will display a timer page (stopwatch/meter/session) from a given sessionWrapper, opening the editor if necessary.
     */
    void showSession(SessionWrapper sessionWrapper) {
        // A null session falls back to the latest active session from the cache, or to the list
        // when there is none. A session in state 31 always leads to the list.
        if (sessionWrapper == null) {
            DebugUtils.logCrashFormat("just checking when..", new Object[0]);
            sessionWrapper = SessionCache.latestActiveSession();
            if (sessionWrapper == null) {
                showHome();
                return;
            }
        }
        if (sessionWrapper.getState() == 31) {
            showHome();
            return;
        }
        // Fragment type picks the page: 992 the wheel, 993 the date-time editor, 994 the editor.
        // Types 991 and 995, and any other value, only log and leave the screen unchanged.
        fragmentloop:
        switch (sessionWrapper.getFragmentType()) {
            case 992:
                SessionWheelFragment stopwatch = getStopwatchFragment();
                // When the visible wheel already shows a session with the same start time, it is
                // only refreshed, so the return target and the transaction are left alone.
                if (stopwatch.hasSession()) {
                    SessionWrapper currentSession = stopwatch.getSession();
                    if (stopwatch.isVisible() && sessionWrapper.getStartTime() == currentSession.getStartTime()) {
                        stopwatch.refreshPage();
                        break fragmentloop;
                    }
                }
                showFragment(stopwatch, sessionWrapper, true);
                break fragmentloop;
            case 993:
                showFragment(getSessionEditorFragment(), sessionWrapper, true);
                break fragmentloop;
            case 994:
                showFragment(getEditorFragment(), sessionWrapper, true);
                break fragmentloop;
            case 991:
                DebugUtils.logCrashFormat("?", new Object[0]);
                break fragmentloop;
            case 995:
                DebugUtils.logCrashFormat("?", new Object[0]);
                break fragmentloop;
            default:
                DebugUtils.logCrashFormat("no flex editor", new Object[0]);
                break fragmentloop;

        }
    }

    /**
     * Maps fragment type to a page without showing it. 992 to 994 match showSession; 995 and any
     * other type give the session settings page.
     */
    private SessionPage createFragmentFor(SessionWrapper sessionWrapper) {
        DebugUtils.assertWithMessage(sessionWrapper.getFragmentType() != 991,
                "ever happens? %s  %s", new Object[]{sessionWrapper, sessionWrapper.getFragmentType()});
        SessionPage result = null;
        fragmentloop:
        switch (sessionWrapper.getFragmentType()) {
            case 992:
                result = getStopwatchFragment();
                break fragmentloop;
            case 993:
                result = getSessionEditorFragment();
                break fragmentloop;
            case 994:
                result = getEditorFragment();
                break fragmentloop;
            case 995:
                result = getDetailFragment();
                break fragmentloop;
            default:
                DebugUtils.logCrashFormat("no flex editor", new Object[0]);
                result = getDetailFragment();
        }
        return result;
    }


    /**
     * Returns null while the list page is current or the placeholder is empty. It re-reads the
     * placeholder only when the cached session page is missing or hidden, and then also updates
     * currentFragment. A visible non-session page gives null.
     */
    private SessionPage getNavFragment() {
        if (!(currentFragment instanceof SessionListFragment)) {
            if (navFragment == null || !navFragment.isVisible()) {
                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
                if (fragment == null) {
                    return null;
                }
                if (fragment instanceof SessionPage) {
                    navFragment = (SessionPage) fragment;
                } else {
                    navFragment = null;
                }
                currentFragment = (PageHost) fragment;
            }
            return navFragment;
        }
        return null;
    }

    /**
     * Uses currentFragment while it is visible; otherwise it reloads both currentFragment and
     * navFragment from the placeholder, which can yield null.
     */
    private PageHost getCurrentFragment() {
        if ((currentFragment != null) && currentFragment.isVisible()) {
            PageHost result = currentFragment;
            if (result != null) {
                return result;
            }
        }
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        if (fragment instanceof SessionPage) {
            navFragment = (SessionPage) fragment;
        } else {
            navFragment = null;
        }
        currentFragment = (PageHost) fragment;
        return currentFragment;
    }

    public RootFrame getRootFrame() {
        return rootFrame;
    }

    /**
     * Null unless a session page other than the list is on screen.
     */
    private SessionWrapper getCurrentSession() {
        final SessionPage sf = getNavFragment();
        if (sf != null) {
            return sf.getSession();
        }
        return null;
    }


    /**
     * Handles the messages sent to the activity and forwards them to the shown page.
     */
    public static class MessageHandler extends Handler {
        /**
         * A weak reference, so a handler still registered with SessionUtil does not keep a
         * destroyed activity alive. setActivity swaps in a new reference on recreation.
         */
        WeakReference<CdActivity> activityRef = null;

        MessageHandler(CdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        public void setActivity(CdActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Works in three steps. The first switch picks the session the message concerns: from obj
         * for some types, none for 268, else the shown page's session. The second switch runs
         * activity actions and may return early. The last step forwards the message to the page.
         * onDestroy unregisters the handler, so the activity reference is expected to be alive
         * here.
         */
        @Override public void handleMessage(Message m) {
            int messageType = m.what;
            int clickArg = m.arg1;
            Object obj = m.obj;
            DebugUtils.assertWithMessage(this.activityRef != null && activityRef.get() != null, "%s", new Object[]{this.activityRef});
            final CdActivity activity = this.activityRef.get();

            // The last handled message name is recorded for crash reports before any branch can
            // fail.
            CrashlyticsWrapper.setString("last_message", EventNames.eventName(messageType));
            SessionWrapper sw;
            switch (messageType) {

                case 22:
                    sw = (SessionWrapper) obj;
                    // A mock session in message 22 ends handling before any action or forwarding.
                    if (sw instanceof MockSession) {
                        DebugUtils.logCrashFormat("if happens, I think workaround is good.", new Object[0]);
                        return;
                    }
                    break;
                case 253:
                    sw = (SessionWrapper) obj;
                    break;
                // obj "true" keeps the screen on; any other text ends with the flag cleared. Wake
                // lock 21 is released in both cases, and nothing is forwarded.
                case 257: {
                    Window window = activity.getWindow();
                    if (window != null) {
                        if ("true".equals(obj.toString())) {
                            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                    WakeLocks.releaseWakeLock(21);
                    return;
                }
                // arg1 names the page type. 991 opens the list. 992 to 994 open the page from
                // createFragmentFor with the session in obj and back true. 995 does nothing, and
                // other values only log.
                case 265:
                    DebugUtils.assertWithMessage(clickArg != 990, "%s", new Object[]{m});
                    switch (clickArg) {
                        case 991:
                            activity.showHome();
                            return;
                        case 992:
                        case 993:
                        case 994: {
                            SessionWrapper target = (SessionWrapper) obj;
                            SessionPage fragment = activity.createFragmentFor(target);
                            // An inactive session first prepares its model for editing before the
                            // page receives it.
                            if (target.isInactive()) {
                                target.ensurePbForEdit();
                            }

                            activity.showFragment(fragment, target, true);
                            return;
                        }
                        case 995:
                            return;
                        default:
                            DebugUtils.logCrashFormat("unknown fragment type,%s", new Object[]{clickArg});
                            return;
                    }
                case 268:
                    // Message 268 carries text in obj, not a session.
                    sw = null;
                    break;
                case 272:
                    sw = (SessionWrapper) obj;
                    break;
                default: {
                    // Most messages concern the session of the shown session page, if any.
                    final SessionPage session = activity.getNavFragment();
                    if (session != null) {
                        sw = session.getSession();
                        break;
                    }
                    sw = null;
                    break;
                }
            }

            // Read after the first switch; this may reload the page cache from the placeholder.
            final PageHost currentFragment = activity.getCurrentFragment();

            switch (messageType) {
                case 10:
                    activity.onBackPressed();
                    return;
                // These types need no activity action and go straight to forwarding below.
                case 11:
                case 12:
                case 13:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 52:
                case 242:
                case 246:
                case 249:
                case 253:
                case 254:
                case 255:
                case 258:
                case 259:
                case 260:
                case 263:
                case 266:
                case 267:
                case 275:
                    break;
                // While active, the page sees the message first; the list is then shown either
                // way. It returns, so the message is not forwarded a second time.
                case 14: {
                    if (activity.active) {
                        final SessionPage session = activity.getNavFragment();
                        if (session != null && sw != null) {
                            session.handleSessionMessage(messageType, m, sw);
                        } else if (currentFragment != null) {
                            currentFragment.handleMessage2(messageType, m);
                        }
                    }
                    activity.showHome();
                    return;
                }
                case 15:
                    activity.showSettings();
                    return;
                case 16:
                    activity.showHelp();
                    return;
                case 17:
                    // Only picker type 1 is supported, shown as a number picker passed the
                    // infinity sign. Other types and non-picker objects only log.
                    if (obj != null && obj instanceof PickerSource) {
                        final PickerSource source = (PickerSource) obj;
                        switch (source.getPickerType()) {
                            case 1:
                                SessionUtil.showNumberPicker3(activity.getSupportFragmentManager(), source, "\u221e");
                                break;
                            default:
                                DebugUtils.logCrashFormat("todo: %s type", new Object[]{source.getPickerType()});
                                break;
                        }
                    } else {
                        DebugUtils.logCrashFormat("%s", new Object[]{obj});
                    }
                    break;
                // Low and okay battery show a three-second note, and power disconnect checks power
                // status; power connect shows nothing. The widget service is updated in every
                // case, and the message is still forwarded.
                case 240: {
                    final String action = String.valueOf(obj);
                    if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                        SessionUtil.getInstance().showMessage(null, "Low Battery", 3000);
                    } else if (!Intent.ACTION_POWER_CONNECTED.equals(action)) {
                        if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
                            SessionUtil.getInstance().showMessage(null, "Battery OK", 3000);
                        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                            SessionUtil.checkPowerStatus(activity.getBaseContext());
                        }
                    }
                    TSBgService.sendUpdate(-1, false);
                    break;
                }
                case 241:
                    // The lookup may finish later, so the callback reads the weak reference again
                    // and skips showing when the activity is gone.
                    SessionCache.fetchSession(((Long) obj).longValue(), new SessionCache.SessionCallback() {
                        @Override
                        public void onFound(SessionWrapper session) {
                            CdActivity current = activityRef.get();
                            if (current != null) {
                                current.showSession(session);
                            }
                        }

                        @Override
                        public void onNotFound(long pbKey) {
                            DebugUtils.logCrashFormat("%s", new Object[]{pbKey});
                        }
                    });
                    return;
                case 243:
                    // The session settings page opens with back true, so the page it covers
                    // becomes the return target.
                    activity.showFragment(activity.getDetailFragment(), (SessionWrapper) obj, true);
                    break;
                case 244:
                    activity.rootFrame.onMessage(244, m, null);
                    break;
                case 245:
                    // "clean" clears the session cache and drops sw before finishing. Any other
                    // obj, such as "user_exit", only finishes. The message is still forwarded
                    // afterwards.
                    if (obj != null && obj.equals("clean")) {
                        SessionCache.clearCache();
                        sw = null;
                    }
                    activity.finish();
                    break;
                case 247: {
                    final SessionWrapper current = activity.getCurrentSession();
                    // Only an inactive current session in state 31 is replaced, by the cached
                    // session under its timer id, when one exists.
                    if (current != null && !current.isActive() && 31 == current.getState()) {
                        final SessionWrapper result =
                                SessionCache.getSessionOrNull(current.getTimerId());
                        if (result != null) {
                            activity.showSession(result);
                        }
                    }
                    break;
                }
                case 248: {
                    final long pbKey = (Long) obj;
                    // A model is requested for the key in obj. When it arrives, updateSessions
                    // applies it to every cached session with that key.
                    DebugUtils.assertWithMessage(pbKey != 0, "not sure it's bad", new Object[0]);
                    SessionCache.requestPb(pbKey, new SessionCallback() {
                        @Override
                        public void onSessionUpdate(long pbKey, PB.SessionPb pb, SessionModel old) {
                            updateSessions(pb, pbKey, activity);
                        }

                        @Override
                        public boolean isReady() {
                            return false;
                        }

                        @Override
                        public void onTimeout(long pbKey) {
                            DebugUtils.logCrashFormat("%s", new Object[]{pbKey});
                        }

                        @Override
                        public int getPriority() {
                            return 1;
                        }
                    });
                    break;
                }
                case 250:
                    activity.rootFrame.updateMainButtonCount();
                    break;
                case 251: {
                    // A cached session at the info's start time opens the label dialog with type
                    // 995. Without one, the cached model is only logged. Nothing is forwarded
                    // either way.
                    final SessionInfo sessionInfo = (SessionInfo) obj;
                    if (sessionInfo != null) {
                        final SessionWrapper found = SessionCache.getSessionOrNull(sessionInfo.getStartTime());
                        if (found != null) {
                            SessionUtil.showEditLabelDialog(activity, found, 995);
                            return;
                        }
                        DebugUtils.logCrashFormat("todo: open editor for pb %s",
                                new Object[]{SessionCache.getCachedPb(sessionInfo.getPbKey())});
                    }
                    return;
                }
                case 256:
                    // obj holds the id of the wake lock to release.
                    WakeLocks.releaseWakeLock(((Integer) obj).intValue());
                    return;
                case 261:
                    activity.rootFrame.rebuildButtons();
                    return;
                case 262:
                    RatingDialog.showRatingDialog(activity);
                    return;
                case 264: {
                    DebugUtils.SoundStatus flag = (DebugUtils.SoundStatus) obj;
                    // Failed load, low volume and silent ringtone flag the root frame. OK and
                    // not-silent clear the flag, and unknown values only log.
                    switch (flag) {
                        case SOUND_FAILED_LOAD:
                        case SOUND_LOW_VOL:
                        case SOUND_SILENT_RT:
                            Log.v(logTag, flag + " > TODO: display icon");
                            activity.rootFrame.setFlagged(true);
                            break;

                        case SOUND_NOT_SILENT_RT:
                        case SOUND_OK:
                            activity.rootFrame.setFlagged(false);
                            break;
                        default:
                            DebugUtils.logCrashFormat("(b) not handeling message, %s", new Object[]{flag});
                            break;
                    }
                    break;
                }
                case 268:
                    SessionUtil.getInstance().showMessage(activity.findViewById(android.R.id.content), obj.toString(), 1);
                    return;
                case 269:
                    // null suspends the root frame and any other value resumes it. Each call
                    // happens only when the state actually changes.
                    if (obj == null) {
                        if (!activity.rootFrame.isSuspended()) {
                            activity.rootFrame.suspend();
                        }
                        return;
                    }
                    if (activity.rootFrame.isSuspended()) {
                        activity.rootFrame.resume();
                    }
                    return;
                case 270: {
                    // From the list page a session in obj is opened; in every other case the list
                    // is shown.
                    final PageHost curr = (PageHost) activity.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
                    if (curr instanceof SessionListFragment && obj != null && obj instanceof SessionWrapper) {
                        activity.showSession((SessionWrapper) obj);
                    } else {
                        activity.showHome();
                    }
                    return;
                }
                case 271:
                    // A null obj counts sessions in the background through refreshTask; otherwise
                    // obj's text must be an integer, which is set directly.
                    if ((obj == null)) {
                        BackgroundHandler.post(activity.refreshTask);
                    } else {
                        activity.rootFrame.setChildId(Integer.parseInt(obj.toString()));
                    }
                    break;
                case 272:
                    // Without a session, dispatch is skipped and an error note is shown. The
                    // message is still forwarded.
                    if (sw != null) {
                        CdActivity.dispatchMessage(m, activity, sw);
                        break;
                    }
                    SessionUtil.getInstance().showMessage(activity.findViewById(android.R.id.content),
                            "Error 9\nSorry, I had to abort the operation...", 1);
                    CrashlyticsWrapper.log("Error 9");
                    break;
                case 273:
                    // Forwarded only for an unstarted session, with start time -1; for any other
                    // session the message is dropped.
                    if (sw != null && sw.getStartTime() == -1) {
                        Log.i(logTag, "HC_WHEEL_EDITED");
                        DebugUtils.assertWithMessage(sw != null, "NPE.. obj=%s", new Object[]{obj});
                        DebugUtils.assertWithMessage(sw.getStartTime() == -1, "Wheel edit is allowed only when idle. %s", new Object[]{sw});
                        break;
                    }
                    return;
                case 274:
                    // Dropped unless the wheel page is visible.
                    if (!activity.getStopwatchFragment().isVisible()) {
                        return;
                    }
                    break;
                case 276:
                    activity.requestOverlayPermission();
                    return;
                default:
                    // Unknown types are logged but still forwarded.
                    DebugUtils.logCrashFormat("not handling message: %s: %s", new Object[]{EventNames.eventName(messageType), m});
                    break;
            }

            // While active, and always for 253, a session page with a session gets
            // handleSessionMessage. Otherwise the current page, if any, gets handleMessage2.
            if (activity.active || messageType == 253) {
                final SessionPage session = activity.getNavFragment();
                if (session != null && sw != null) {
                    session.handleSessionMessage(messageType, m, sw);
                } else if (currentFragment != null) {
                    currentFragment.handleMessage2(messageType, m);
                }
            }
        }


        /**
         * Every cached session with the matching key gets the new model. Active sessions also
         * receive their old model, and inactive ones get null. The root layout is then re-laid out
         * on the UI thread, since the model callback may run off it.
         */
        private void updateSessions(final PB.SessionPb newPb, long pbKey, final CdActivity activity) {
            android.support.v4.util.LongSparseArray<SessionWrapper> activeSessions = SessionCache.getActiveSessions();
            for (int i = 0; i < activeSessions.size(); i++) {
                final SessionWrapper sw = activeSessions.valueAt(i);
                if (sw != null) {
                    if (sw.getPbKey() == pbKey) {
                        sw.onSessionUpdate(pbKey, newPb, sw.getPb());
                    }
                }
            }

            android.support.v4.util.LongSparseArray<SessionWrapper> inactiveSessions = SessionCache.getInactiveSessions();
            for (int i = 0; i < inactiveSessions.size(); i++) {
                final SessionWrapper sw = inactiveSessions.valueAt(i);
                if (sw != null) {
                    if (sw.getPbKey() == pbKey) {
                        sw.onSessionUpdate(pbKey, newPb, null);
                    }
                }
            }
            UiHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.rootFrame.requestLayout();
                }
            });
        }
    }
}
