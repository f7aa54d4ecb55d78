/*
 * Shows due alerts in a swipeable list and turns row taps, long presses, swipes and key presses
 * into alert actions. The static listeners find the row's SessionRowLayout, clear its state and
 * post a coded alert message through SessionUtil.sendAlertMessage. The AlertHandler registered in
 * onResume dispatches messages by their what code to dismissAlert, dispatchAlertAction or
 * repeatSession. Each of these stops the sound, removes the event from its session and sends a
 * UxCall. The static lastGroupId/lastSchedId pair is shared by the dismiss and snooze listeners to
 * drop a second action on the same alert. onPause takes a wake lock and schedules an abort two
 * seconds later, which onResume cancels; finishAlerts closes the screen.
 */
package com.melretia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppConstants;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.evvivio.util.WakeLocks;
import com.evvivio.util.WorkerHandler;
import com.melretia.model.AnalyticsLogger;
import com.melretia.model.AppDefaults;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.AdapterAlertsSw;
import com.melretia.ui.SessionRowLayout;
import com.melretia.ui.ActionMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;


public class CdAlert extends Activity
{

  /**
   * Besides tagging logs, this static string is the monitor for every synchronized listener below,
   * so dismiss, snooze and repeat handling is serialized across all rows and all instances of the
   * screen.
   */
  private static final String TAG = CdAlert.class.getSimpleName();

  /**
   * Long-press dismiss posts code 1 with 2 as its second value, where the tap dismiss uses 1.
   * Unlike the tap path, it takes no lock, has no clickable guard and skips the
   * lastGroupId/lastSchedId double-action check.
   */
  public static View.OnLongClickListener dismissLongClickListener = new View.OnLongClickListener()
  {
    @Override public boolean onLongClick(View v)
    {
      // The time is captured before any other work so the posted message carries the moment of the
      // press, not the moment of processing.
      long ts = System.currentTimeMillis();
      DebugUtils.assertWithMessage(v.getTag() instanceof SessionRowLayout,
          "%s", v);

      SessionRowLayout view = (SessionRowLayout) v.getTag();
      SessionEvent sched = view.getSchedItem();

      DebugUtils.logMessage("onLongClick(" + v.getTag() + ") long dismiss alert");
      Log.i(TAG, sched.toString());
      view.clearState();
      SessionUtil.sendAlertMessage(1, 2, null, sched, ts);
      return true;
    }
  };

  /**
   * Setting the view unclickable inside the lock makes any overlapping call see isClickable()
   * false and do nothing. Button code 1 marks a tap, whereas repeatLongClickListener passes 2 for
   * the same action.
   */
  public static View.OnClickListener clickRepeatListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      synchronized (TAG)
      {
        if (v.isClickable())
        {
          v.setClickable(false);
          repeatAlert(v, 1);
          v.setClickable(true);
        }
      }
    }
  };

  /**
   * Drag directions are 0, so rows cannot be reordered; only left or right swipes are recognised,
   * and both dismiss.
   */
  static ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
      ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
  {
    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target)
    {
      return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder,
                         int direction)
    {
      // dismissClickListener ignores views that are not clickable, so the swiped row is forced
      // clickable first or a row left disabled by an earlier tap would swallow the swipe.
      viewHolder.itemView.setClickable(true);
      dismissClickListener.onClick(viewHolder.itemView);
    }
  };

  /**
   * Accepts either the row itself (the swipe path passes itemView) or a child view whose tag holds
   * the row.
   */
  public static View.OnClickListener dismissClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {

      synchronized (TAG)
      {
        if (v.isClickable())
        {
          v.setClickable(false);
          long ts = System.currentTimeMillis();

          SessionRowLayout view;

          if (v instanceof SessionRowLayout)
          {
            view = (SessionRowLayout) v;
          }
          else
          {
            DebugUtils.assertWithMessage(v.getTag() instanceof SessionRowLayout, "%s", v);
            view = (SessionRowLayout) v.getTag();
          }

          SessionEvent sched = view.getSchedItem();
          SessionWrapper sess = sched.getSession();

          DebugUtils.logMessage("onClick(" + v.getTag() + ") Alert clicked dismiss for sched");
          Log.i(TAG, sched.toString());
          // Acts only when the session id or the due time differs from the last handled alert. For
          // example, two quick taps on an alert with session 7 and due 1000 store 7/1000 on the
          // first tap; the second tap matches both values and does nothing.
          if (lastGroupId != sched.getSessionId() || lastSchedId != sched.getDueTime())
          {
            lastGroupId = sched.getSessionId();
            lastSchedId = sched.getDueTime();
            // An alert whose session is already in state 12 is only reported; the dismissal still
            // goes ahead.
            if (sess.getState() == 12)
            {
              DebugUtils.logCrashFormat("Already complete ok...? %s ... %s", sched,
                  sess);
            }
            view.clearState();
            SessionUtil.sendAlertMessage(1, 1, null, sched, ts);
          }

          // Re-enabled whether or not a message was sent, so a suppressed duplicate leaves the
          // button usable.
          v.setClickable(true);

        }
      }
    }


  };

  /**
   * We need the group ID and the schedule ID to determine if the same alert has been clicked twice
   */
  private static long lastGroupId = -3;
  /**
   * Both start at -3 and are reset to -3 only in dispatchAlertAction. Because dismiss and snooze
   * share them, snoozing an alert right after dismissing it (or the reverse) is suppressed until
   * another alert is handled.
   */
  private static long lastSchedId = -3;

  /**
   * Snooze expects the alert's operation to have a non-zero snooze duration and applies the same
   * duplicate check as dismiss, with the branches inverted.
   */
  public static View.OnClickListener snoozeClickListener = new View.OnClickListener()
  {

    @Override
    public void onClick(View v)
    {
      synchronized (TAG)
      {
        long ts = System.currentTimeMillis();

        if (v.isClickable())
        {
          v.setClickable(false);
          DebugUtils.assertWithMessage(v.getTag() instanceof SessionRowLayout,
              "%s", v);
          SessionRowLayout view = (SessionRowLayout) v.getTag();
          SessionEvent sched = view.getSchedItem();
          DebugUtils.assertWithMessage(sched.getOperation().getSnoozeDuration() !=
              0, "%s", sched.getOperation());
          DebugUtils.logMessage("onClick(" + (v.getTag()) + ") Alert clicked snooze for sched");
          Log.i(TAG, sched.toString());

          // Same session id and due time as the previous dismiss or snooze, so this press is
          // logged and dropped.
          if (lastGroupId == sched.getSessionId() && lastSchedId == sched.getDueTime())
          {
            DebugUtils.logMessage("double click prevented");
            Log.i(TAG, sched.toString());
          }
          else
          {
            lastGroupId = sched.getSessionId();
            lastSchedId = sched.getDueTime();
            DebugUtils.assertWithMessage(v.getTag() instanceof SessionRowLayout, "%s", v);
            view.clearState();

            // Posts code 2 with second value 1; the row state is cleared first so the tile stops
            // before the message is handled.
            SessionUtil.sendAlertMessage(2, 1, null, sched, ts);
          }
          v.setClickable(true);
        }
      }
      // Runs outside the lock and even when the view was not clickable, so it logs on every press.
      Log.i(TAG, "snooze clicked. button_no1 grand parent 2 is: " + (v.getParent().getParent().hashCode()));
    }
  };
  /**
   * Replaced with a fresh instance on each onResume and cleared in finishAlerts.
   */
  private AlertHandler handler;

  /**
   * Instance listener, unlike the static ones. It returns false when the view is disabled, so an
   * ignored long press is not reported as consumed.
   */
  public View.OnLongClickListener repeatLongClickListener = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(View v)
    {
      synchronized (TAG)
      {
        if (v.isClickable())
        {
          v.setClickable(false);
          repeatAlert(v, 2);
          v.setClickable(true);
          return true;
        }
        return false;
      }
    }
  };
  /**
   * Posted 50 ms after onDestroy on WorkerHandler and cancelled by onStart and finishAlerts, so
   * reopening the screen quickly keeps the player. It does nothing while DebugUtils.isCrashed() is
   * true, a flag onWindowFocusChanged sets while the window has focus.
   */
  Runnable delayedDestroyPlayerTask = new Runnable()
  {
    @Override
    public void run()
    {
      if (!DebugUtils.isCrashed())
      {
        Log.v(TAG, "#### delayedDestroyPlayerTask ####");
        AlarmSoundPlayer.getInstance().stopPlayback();
        AlarmSoundPlayer.getInstance().release();
      }
      else
      {
        Log.v(TAG, "#### delayedDestroyPlayerTask SKIPPED ####");
      }
    }
  };
  /**
   * Each instance builds its own helper around the shared static swipeCallback; onCreate attaches
   * it to the list.
   */
  ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
  AdapterAlertsSw adapter = null;
  RecyclerView recyclerView = null;
  private long lastEventTime = 0;
  /**
   * Read from the volume_snoozes preference only when updateAlertState shows the popup; until then
   * key presses never snooze.
   */
  private boolean volumeSnoozesEnabled = false;
  /**
   * Cleared on every onResume and set by any user action or abort; onStop checks it to decide
   * whether an abort still has to be scheduled.
   */
  private boolean actionTaken = false;

  /**
   * Posted 1 s after onStop when nothing was done on the screen; onStart, onDestroy and
   * finishAlerts cancel it.
   */
  Runnable abortAlertsTask = new Runnable()
  {

    @Override
    public void run()
    {
      if (adapter != null && adapter.getItemCount() != 0)
      {
        abortAlerts();
      }
      else
      {
        abortAlerts();
      }
    }
  };
  /**
   * Posted 2 s after onPause and removed again by onResume. It aborts the alerts and releases wake
   * lock 17, which onPause acquired, plus lock 11.
   */
  Runnable abortAndReleaseTask = new Runnable()
  {
    @Override
    public void run()
    {
      abortAlerts();
      WakeLocks.releaseWakeLockRetrying(11);
      WakeLocks.releaseWakeLock(17);
    }
  };

  /**
   * Shared by the tap and long-press repeat listeners. buttonCode (1 or 2) is turned into the
   * posted message code by ActionMapper.mapAction with the "es_alert_repeat" key.
   */
  private static void repeatAlert(View v, int buttonCode)
  {

    long ts = System.currentTimeMillis();

    DebugUtils.assertWithMessage(v.getTag() instanceof SessionRowLayout, "%s",
        v);
    SessionRowLayout layout = ((SessionRowLayout) v.getTag());
    SessionEvent sched = layout.getSchedItem();
    DebugUtils.logMessage("onClick(" + v.getTag() + ", TS=" + ts + ") Alert clicked repeat");
    Log.i(TAG, sched.toString());
    SessionWrapper sess = sched.getSession();

    PB.SessionRepetition sessionRepetition = sess.getRepetition2();
    // Only for sessions with repetition type "b2b" that are in state 30: the cache state is dumped
    // and the session is expected to have expired by the press time.
    if (sessionRepetition != null && "b2b".equals(sessionRepetition.getRepetitionType()) && sess.getState() ==
        30)
    {
      SessionCache.dumpState("Sometimes crashes here");
      DebugUtils.assertWithMessage(sess.getExpiration() <= ts, "expected an " +
              "expired session here. %s\n < now=%d", sess.toString(),
          System.currentTimeMillis());
    }

    layout.clearState();
    SessionUtil.sendAlertMessage(ActionMapper.mapAction("es_alert_repeat", buttonCode), 1, null, sched, ts);
  }

  /**
   * Carries out the alert actions posted to this screen.
   */
  public static class AlertHandler extends Handler
  {

    /**
     * Held weakly so that the handler registered with SessionUtil does not keep a closed activity
     * in memory; handleMessage asserts that the activity is still there.
     */
    WeakReference<CdAlert> alertRef = null;

    AlertHandler(CdAlert act)
    {
      alertRef = new WeakReference<CdAlert>(act);
    }

    @Override
    public void handleMessage(Message msg)
    {
      int msgWhat = msg.what;

      DebugUtils.assertWithMessage(alertRef != null && alertRef.get() != null,
          "%s", alertRef);

      CdAlert act = alertRef.get();

      // no alerts left, or message 5 or 6: close the alert screen
      if ((AdapterAlertsSw.getAlertCount() == 0) || msgWhat == 5 || msgWhat == 6)
      {
        // The alert count is checked before the switch, so when the adapter is empty any message,
        // even a refresh, closes the screen.
        act.finishAlerts("via_message");
        return;
      }

      // arg2 carries the button or event code that the action methods forward into their UxCall.
      int buttonCode = msg.arg2;


      switch (msgWhat)
      {
        // Dismiss: obj must be the SessionEvent; the session is taken from it.
        case 1:
        {
          DebugUtils.assertWithMessage(msg.obj instanceof SessionEvent, "%s",
              msg.obj.getClass());
          SessionEvent s = (SessionEvent) msg.obj;
          act.dismissAlert(s.getSession(), s, buttonCode);
          break;
        }
        // Snooze-style action. The press time travels in the data bundle under "ts", and a missing
        // value reads as 0, which the assertion flags.
        case 2:
        {
          SessionEvent s = (SessionEvent) msg.obj;
          long ts = msg.getData().getLong("ts");
          DebugUtils.assertWithMessage(ts > 0, "missing ts in msg %s", msg);
          act.dispatchAlertAction(s.getSession(), s, ts, buttonCode);
          break;
        }
        // Codes 3 and 4 both repeat the session; the code is passed on as eventCode, and only 4
        // can move the repeat to the next cycle.
        case 3:
        case 4:
        {
          SessionEvent s = (SessionEvent) msg.obj;
          long ts = msg.getData().getLong("ts");
          DebugUtils.assertWithMessage(ts > 0, "missing ts in msg %s", msg);
          act.repeatSession(s.getSession(), s, ts, msgWhat);
          break;
        }
        case 7:
          // Refresh only; it assumes adapter is still set, which finishAlerts clears.
          act.adapter.notifyDataSetChanged();
          break;

        default:
          break;

      }

    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Fades the screen in over the previous activity; onPause uses the matching fade out.
    overridePendingTransition(R.anim.fade_in_500, 0);
    setContentView(R.layout.layout_root_alerter_cl);

    CompatHelper.initLegacy(this);

    recyclerView = (RecyclerView) findViewById(R.id.multi_alerter_list);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(llm);

    // The list uses a vertical LinearLayoutManager; the swipe helper can only attach once the
    // adapter is in place.
    adapter = new AdapterAlertsSw(this);
    recyclerView.setAdapter(adapter);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Cancels a pending player release or abort that an earlier onDestroy or onStop posted, so a
    // screen that comes back within their delays keeps both.
    WorkerHandler.cancel(delayedDestroyPlayerTask);
    WorkerHandler.cancel(abortAlertsTask);
    AnalyticsLogger.logViewItem("alert");
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    applyWindowFlags();

    if (handler != null)
    {
      // Pending messages for the previous handler are dropped before a new one is registered, so
      // none are handled after the switch.
      handler.removeCallbacksAndMessages(null);
    }
    handler = new AlertHandler(this);
    SessionUtil.registerAlertHandler(handler);
    actionTaken = false;

    // The session state update and popup run 500 ms after resume on the UI handler, not inline.
    UiHandler.postDelayedReplacing(new Runnable()
    {
      @Override
      public void run()
      {
        updateAlertState();
      }
    }, 500, true);
    // Undoes onPause: releases wake lock 17 and removes the 2 s abort, so a brief pause such as a
    // dialog does not end the alerts.
    WakeLocks.releaseWakeLock(17);
    UiHandler.removeCallbacks(abortAndReleaseTask);
    if (recyclerView != null)
    {
      // Always opens at the top of the list, where the first session in default sort order is
      // shown.
      recyclerView.scrollToPosition(0);
    }
    if (!CompatHelper.isScreenOn(this))
    {
      UiHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if (!CompatHelper.isScreenOn(CdAlert.this))
          {
          }
        }
      }, 100);
    }

  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    overridePendingTransition(0, R.anim.fade_out_500);
    // Keeps the device awake for the 2 s window until abortAndReleaseTask releases this lock,
    // unless onResume releases it first.
    WakeLocks.acquireWakeLock(getApplicationContext(), 17);
    // Stops the visible rows right away; a row that is off screen is cleared when the
    // RecyclerListener from showAlertView sees it recycled.
    stopVisibleItems();
    UiHandler.postDelayed(abortAndReleaseTask, 2000);
  }

  @Override
  protected void onStop()
  {
    // The abort is scheduled only when the DebugUtils flag is set and no action was taken on this
    // screen. Both tasks are cancelled first so at most one abort is pending.
    if (DebugUtils.isCrashed() && !actionTaken)
    {
      Log.v(TAG, "onStop>1 postDelayed");
      WorkerHandler.cancel(delayedDestroyPlayerTask);
      WorkerHandler.cancel(abortAlertsTask);
      WorkerHandler.postDelayed(abortAlertsTask, 1000);
    }
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    WorkerHandler.cancel(delayedDestroyPlayerTask);
    WorkerHandler.cancel(abortAlertsTask);
    // The player is released 50 ms later on the worker thread, so an onStart in between can cancel
    // it.
    WorkerHandler.postDelayed(delayedDestroyPlayerTask, 50);
    // Releases the proximity lock; finishAlerts releases it too, so a normal close releases it
    // twice.
    WakeLocks.releaseProximityLock();
    WakeLocks.noOp(10);
    WakeLocks.noOp(11);
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    // back is ignored while alerts are shown
    return;
  }

  /**
   * Any touch temporarily mutes the sound using the operation of the first actionable event of the
   * top session. If there is no session, playback is stopped and the case is reported.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    DebugUtils.logMessage("Alert touched screen");
    SessionWrapper session = AdapterAlertsSw.getSession(AppDefaults.defaultSortOrder());

    if (session == null)
    {
      AlarmSoundPlayer.getInstance().stopPlayback();
      DebugUtils.logCrashFormat("is this possible? alert screen with" + " no alerts in adapter?? %d", AdapterAlertsSw.getAlertCount());
    }
    else
    {
      SessionEvent event0 = session.getActionables().get(0);
      if (event0 != null)
      {
        AlarmSoundPlayer.getInstance().muteTemporarily(event0.getOperation());
      }
    }

    return super.onTouchEvent(event);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Mirrors window focus into the DebugUtils flag, which gates delayedDestroyPlayerTask and the
    // abort that onStop schedules.
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus)
    {
      DebugUtils.setCrashed(true);
    }
    else
    {
      DebugUtils.setCrashed(false);
    }
    WakeLocks.releaseWakeLockRetrying(11);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // With no alerts, every key event is consumed and never reaches the framework. With alerts,
    // snoozing needs the preference on, a first event with a non-zero snooze duration and an
    // ACTION_UP. The key code is not checked, so any key's release snoozes with event type 1.
    // Every other case returns false without calling super.
    long ts = System.currentTimeMillis();
    if (AdapterAlertsSw.hasAlerts())
    {
      final SessionWrapper session = AdapterAlertsSw.getSession(AppDefaults.defaultSortOrder());
      if (volumeSnoozesEnabled && session != null)
      {
        ArrayList<SessionEvent> sessionEvents = session.getActionables();
        if (sessionEvents.size() == 0)
        {
          return false;
        }

        SessionEvent sessionEvent = sessionEvents.get(0);

        if (sessionEvent.getOperation().getSnoozeDuration() == 0)
        {
          return false;
        }

        if (event.getAction() == KeyEvent.ACTION_UP)
        {
          dispatchAlertAction(session, sessionEvent, ts, 1);
          return true;
        }
        return false;
      }
      return false;
    }

    return true;

  }

  /**
   * Advances the state of the first alerted session and shows the alert view.
   */
  private void updateAlertState()
  {
    // The session handled is the first one in the adapter by the default sort order; a null result
    // is reported and nothing else happens.
    long ts = System.currentTimeMillis();

    SessionWrapper s = AdapterAlertsSw.getSession(AppDefaults.defaultSortOrder());
    DebugUtils.assertWithMessage(s != null, "wtf %s", AdapterAlertsSw.getAlertList());

    if (s != null)
    {
      ArrayList<SessionEvent> mergedSchedules = s.getActionables();

      if (mergedSchedules == null)
      {
        DebugUtils.logCrashFormat("what are we doing here?? %s", s);
      }
      else
      {

        // Assumes the actionable list is non-empty; element 0 is the event whose operation decides
        // whether the popup is shown.
        SessionEvent s1 = mergedSchedules.get(0);
        DebugUtils.assertWithMessage(s1 != null, "%s", s);
        if (s1 != null)
        {
          DebugUtils.assertWithMessage(s1.getOperation().shouldShowPopup(true), "%s", mergedSchedules);
        }
        if (s != null)
        {
          // NOTE : some code also runs in sw::calcStatesAndVarsOnAlert

          switch (s.getState())
          {
            // State 31 is left unchanged.
            case 31:
              break;
            // State 41 is reported and moved to 31 only once its expiration has passed.
            case 41:
              DebugUtils.logCrashFormat("supposed to change in sw::calcStatesAndVarsOnAlert, %s", s);
              if (s.getExpiration() <= ts)
              {
                s.maybeAdvance(31, ts);
              }
              break;

            // States 46 and 47 move to 30 only after expiry; before that they stay as they are.
            case 46:
            case 47:
              if (s.getExpiration() <= ts)
              {
                s.maybeAdvance(30, ts);
              }
              break;
            // Any other state is moved to 30 at once, and an expired session is then expected to
            // report inactive.
            default:
              s.maybeAdvance(30, ts);
              DebugUtils.assertWithMessage(s.getDueTime() > 0, "%s", s.getDueTime());
              if (s.getExpiration() <= ts)
              {
                DebugUtils.assertWithMessage(s.isInactive(),
                    "[stt] expired and still active! %s", s);
              }
              break;
          }
          // shouldShowPopup(false) decides what is shown; the earlier call with true is only
          // asserted.
          if (s1 != null && s1.getOperation().shouldShowPopup(false))
          {
            volumeSnoozesEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(AppPreferences.BoolPref.volume_snoozes.name(), false);
            showAlertView();
          }

          // Routes the hardware volume keys to the alarm stream while this screen is in front.
          setVolumeControlStream(AudioManager.STREAM_ALARM);
          SessionUtil.sendSessionMessage(269, null, 0);
        }
      }
    }
  }

  /**
   * Visible positions come from the layout manager, but rows are read as child indexes 0 to
   * count-1. For example, first 3 and last 5 give count 3 and children 0, 1 and 2.
   */
  private void stopVisibleItems()
  {
    if (recyclerView != null)
    {
      LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      int first = layoutManager.findFirstVisibleItemPosition();
      int count = first == RecyclerView.NO_POSITION ? 0 : layoutManager.findLastVisibleItemPosition() - first + 1;
      for (int i = 0; i < count; ++i)
      {
        Log.i(TAG, "stopping @" + i);
        SessionRowLayout tile = (SessionRowLayout) recyclerView.getChildAt(i);
        DebugUtils.assertCondition(tile != null);
        if (tile != null)
        {
          tile.clearState();
        }
      }
    }
  }

  private void showAlertView()
  {
    // SessionUtil.checkThread(true) is called first because the method changes list views.
    SessionUtil.checkThread(true);
    // Rows leaving the screen are cleared so a recycled tile does not keep running its state.
    recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener()
    {
      @Override
      public void onViewRecycled(RecyclerView.ViewHolder holder)
      {
        AdapterAlertsSw.AlertViewHolder recipeHolder = (AdapterAlertsSw.AlertViewHolder) holder;
        recipeHolder.getItemView().clearState();
      }
    });

    // Orientation 1 is DividerItemDecoration.VERTICAL. Each call adds another decoration to the
    // list.
    android.support.v7.widget.DividerItemDecoration dividerItemDecoration = new android.support.v7.widget.DividerItemDecoration(getBaseContext(), 1);
    recyclerView.addItemDecoration(dividerItemDecoration);
    Log.v(TAG, "  showAlert: calling alertDialog.show()");
    Log.v(TAG, "  screen is now unlocked");

    afterAlertVisible(findViewById(android.R.id.content));
    DebugUtils.logMessage("Alert Shown");
  }

  /**
   * The banner is shown only when a cached bitmap exists and selectedIndex is 0 or more; otherwise
   * it is hidden.
   */
  public void afterAlertVisible(View view)
  {
    CompatHelper.updateOrientationLock(this);
    View bannerh = view.findViewById(R.id.alerter_banner_new);
    if (bannerh != null)
    {
      final ImageView banner = (ImageView) bannerh;
      if (DebugUtils.cachedBitmap != null && DebugUtils.selectedIndex >= 0)
      {
        banner.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            DebugUtils.logMessage("onClick(" + (v.getTag()) + ") banner");
            onBannerClicked();
          }
        });
        banner.setVisibility(View.VISIBLE);
        CompatHelper.setBackground(banner, new BitmapDrawable(getResources(),
            DebugUtils.cachedBitmap));
      }
      else
      {
        banner.setVisibility(View.GONE);
      }
    }
  }

  /**
   * selectedIndex picks the action: 1 and 2 open store pages, 3 delegates to RatingDialog, and any
   * other value shares a link. After any branch, the alerts are aborted and the index is set to
   * -2, which hides the banner the next time afterAlertVisible runs.
   */
  protected void onBannerClicked()
  {
    Log.v(TAG, "banner clicked");
    if (DebugUtils.selectedIndex == 1)
    {
      try
      {
        // If no app handles the market: scheme, the catch opens the same store page over the web.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melretia.presenter")));

      }
      catch (ActivityNotFoundException anfe)
      {
        Log.e(TAG, "start market", anfe);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://play.google.com/store/apps/details?id=com.melretia.presenter")));
      }
      AnalyticsLogger.logRateEvent("rate_banner_ok");
    }
    else if (DebugUtils.selectedIndex == 2)
    {
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppConstants.packageName)));

      }
      catch (ActivityNotFoundException anfe)
      {
        Log.e(TAG, "start market 2", anfe);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://play.google.com/store/apps/details?id=" + AppConstants.packageName)));
      }
      AnalyticsLogger.logGenericEvent("banner", "get_pro", null, 0);
    }
    else if (DebugUtils.selectedIndex == 3)
    {
      RatingDialog.openMarket(this, true);

    }
    else
    {
      // Marks the screen as acted on before leaving for the share chooser; abortAlerts sets the
      // same flag after every branch.
      actionTaken = true;
      Intent mailIntent = new Intent(Intent.ACTION_SEND);
      mailIntent.setType("text/plain");
      mailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

      mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ResStrings.getStringUncached(R.string.alert_cool_app));
      mailIntent.putExtra(Intent.EXTRA_TEXT,
          "https://play.google.com/store/apps/details?id=com.melretia.pro");
      // The chooser is started only when some activity accepts the plain-text send intent;
      // otherwise the user gets a toast.
      if (mailIntent.resolveActivity(getPackageManager()) != null)
      {
        startActivity(Intent.createChooser(mailIntent, ResStrings.getStringUncached(R.string.alert_how_to_share)));
      }
      else
      {
        Toast
            .makeText(getBaseContext(), "Sorry, no email client found", Toast.LENGTH_LONG).show();
      }
      AnalyticsLogger.logGenericEvent("banner", "share", null, 0);

    }

    abortAlerts();
    DebugUtils.selectedIndex = -2;

  }

  /**
   * Marks the session as being removed and updates the adapter before the event is taken off the
   * session, so the row can react to the removing flag.
   */
  private void prepareSession(SessionWrapper sr, SessionEvent sched)
  {
    sr.setRemoving(true);
    adapter.updateAlert(sr, true);
    sr.removeActionable(sched, null);
  }

  /**
   * Used for snooze both from messages and from dispatchKeyEvent. bno names the lifecycle string
   * and goes into the UxCall that SessionCache builds.
   */
  void dispatchAlertAction(SessionWrapper sw, SessionEvent se, long ts, int bno)
  {
    AlarmSoundPlayer.getInstance().stopPlayback();
    AlarmSoundPlayer.getInstance().release();
    prepareSession(sw, se);
    DebugUtils.assertWithMessage(se.getOperation().getSnoozeDuration() > 0, "not suppose to show an alert button_no1 if znooze " + "time is %d", se.getOperation().getSnoozeDuration());
    CrashlyticsWrapper.setString("service_lifecycle", ActionMapper.eventTypeName(bno));
    actionTaken = true;
    // The UxCall is built from the event and press time and must carry a non-zero operation id.
    PBL.UxCall.Builder ux = SessionCache.buildUxCallEvent(se, ts, bno);
    DebugUtils.assertWithMessage(ux.getOperationId() != 0, "%s", ux);
    UXReceiver.sendUxCall(this, ux.build());
    // Resets the duplicate guard when either the id or the due time matches, so the next dismiss
    // or snooze is not dropped.
    if (lastGroupId == se.getSessionId() || lastSchedId == se.getDueTime())
    {
      lastGroupId = -3;
      lastSchedId = -3;
    }
  }

  private void dismissAlert(SessionWrapper sw, SessionEvent se, int bno)
  {
    AlarmSoundPlayer.getInstance().stopPlayback();
    AlarmSoundPlayer.getInstance().release();
    prepareSession(sw, se);
    CrashlyticsWrapper.setString("service_lifecycle", "stop from dismiss");
    actionTaken = true;
    // The session id sent is the session's start time, and the parent session id is its timer id.
    UXReceiver.sendUxCall(this, PBL.UxCall.newBuilder().setUserAction
        (1).setSessionId(sw.getStartTime())
        .setParentSessionId(sw.getTimerId())
        .setTimestamp(System.currentTimeMillis()).setEventType(bno).build());
    // Event type 2 (the long-press path) also opens LaunchActivity and shows the long-dismiss
    // toast.
    if (2 == bno)
    {
      Intent showApp = new Intent(this, LaunchActivity.class);
      startActivity(showApp);
      SessionUtil.getInstance().showMessage(null, ResStrings
          .getStringUncached(R.string.toast_long_dismiss), Toast.LENGTH_LONG);
    }

  }

  private void repeatSession(SessionWrapper sw, SessionEvent clickedEvent, long repeatTs, int eventCode)
  {
    AlarmSoundPlayer.getInstance().stopPlayback();
    AlarmSoundPlayer.getInstance().release();
    prepareSession(sw, clickedEvent);
    actionTaken = true;
    SessionWrapper dbItem;
    // For a session in state 31, the cached parent (looked up by timer id) is repeated instead. If
    // the parent is missing, the session itself is used.
    if (sw.getState() == 31)
    {
      dbItem = SessionCache.getSessionOrNull(sw.getTimerId());
      if (dbItem == null)
      {
        DebugUtils.logCrashFormat("parent session not in cache: %d", sw.getTimerId());
        dbItem = sw;
      }
      else if (dbItem.getState() == 47)
      {
        // A parent in state 47 whose due time is still after the press is dismissed with code 1
        // instead of repeated.
        if (dbItem.getDueTime() > repeatTs)
        {
          dismissAlert(sw, clickedEvent, 1);
          return;
        }
      }
    }
    else
    {
      dbItem = sw;
    }

    // a repeat that arrives well before the end of the current cycle moves on from the scheduled time
    boolean moveToNextCycleForMisfire = (eventCode == 4 && repeatTs + 1000 < dbItem.getDueTime() + dbItem
        .getInterval());

    // Example: eventCode 4, repeatTs 101000, due 105000 and interval 60000 give 102000 < 165000,
    // so the repeat time is replaced by the clicked event's due time.
    if (moveToNextCycleForMisfire)
    {
      repeatTs = clickedEvent.getDueTime();
    }


    // A session that already has an active repeat is not rescheduled; a code-1 message with second
    // value 3 is posted instead.
    if (dbItem.hasActiveRepeat())
    {
      DebugUtils.logCrashFormat("todo, if complete - repeat should do the whole set again");
      SessionUtil.sendAlertMessage(1, 3, null, clickedEvent, repeatTs);
    }
    else
    {
      DebugUtils.assertWithMessage(sw.getStartTime() != -1, "%s", sw.getStartTime());
      // The call targets dbItem, so when a child in state 31 was clicked, the parent is
      // rescheduled.
      PBL.UxCall.Builder builder = PBL.UxCall.newBuilder().
          setUserAction(3).setTimestamp(repeatTs).
          setSessionId(dbItem.getStartTime()).setPbKey(dbItem.getPbKey());
      // When the clicked session is a child, its start time is sent as the child to dismiss.
      if (sw.getStartTime() != dbItem.getStartTime())
      {
        builder.setChildToDismiss(sw.getStartTime());
      }

      final long repetitions = dbItem.getRepetitionCount();
      if ("st_yearly".equals(dbItem.getSessionType()))
      {
        DebugUtils.logCrashFormat("todo");
      }
      else if ("st_from_time".equals(dbItem.getSessionType()))
      {
        DebugUtils.logCrashFormat("todo");
      }
      else if ("st_to_time".equals(dbItem.getSessionType()))
      {
        // For "st_to_time", the interval is cleared and the expiration is set to the large
        // constant while updateSessionVarsOnRepeat runs with due+1. The expiration is then pinned
        // to the new due time.
        dbItem.setInterval(0);
        dbItem.setExpiration(33000000000000L);
        dbItem.getPb().updateSessionVarsOnRepeat(dbItem, dbItem.getDueTime() + 1);
        dbItem.setExpiration(dbItem.getDueTime());
        DebugUtils.assertWithMessage(dbItem.getStartTime2() < dbItem.getDueTime(),
            "start not before due: %s", dbItem);
      }
      else
      {
        long interval = dbItem.getInterval();
        DebugUtils.assertCondition(interval != 0);
        dbItem.setInterval(interval);

        // Misfire path: the start becomes the clicked due time, and the new due time is the old
        // due plus one interval. For example, due 105000 and interval 60000 give start 105000 and
        // due 165000.
        if (moveToNextCycleForMisfire)
        {
          DebugUtils.assertWithMessage(dbItem.getDueTime() + dbItem.getInterval() > repeatTs, "%s", dbItem);
          dbItem.setStartTime(repeatTs);
          dbItem.updateDue(dbItem.getDueTime() + dbItem.getInterval(), true);
          DebugUtils.assertWithMessage(dbItem.getStartTime2() < dbItem.getDueTime(),
              "start not before due: %s", dbItem);
          // The cycle that reaches the repetition count expires at its due time. For example,
          // cycle 2 with 3 repetitions gives 3 >= 3, so this is the last one. Earlier cycles must
          // still hold the large expiration constant.
          if (dbItem.getCycleNumber() + 1 >= repetitions)
          {
            dbItem.setExpiration(dbItem.getDueTime());
          }
          else
          {
            DebugUtils.assertWithMessage(dbItem.getExpiration() ==
                33000000000000L, "%s", dbItem);
          }
          dbItem.setCycleNumber(dbItem.getCycleNumber() + 1);
        }
        else
        {
          // Normal path: the next cycle starts at the press time and is due one interval later,
          // e.g. 101000 + 60000 = 161000.
          dbItem.setStartTime(repeatTs);
          dbItem.setInterval(dbItem.getInterval());
          dbItem.updateDue(dbItem.getInterval() + repeatTs, true);
          DebugUtils.assertWithMessage(dbItem.getStartTime2() < dbItem.getDueTime(),
              "start not before due: %s", dbItem);
          if (dbItem.getCycleNumber() + 1 >= repetitions)
          {
            dbItem.setExpiration(dbItem.getDueTime());
          }
          else
          {
            DebugUtils.assertWithMessage(dbItem.getExpiration() ==
                33000000000000L, "%s", dbItem);
          }
          dbItem.setCycleNumber(dbItem.getCycleNumber() + 1);
        }
        long currentTime = System.currentTimeMillis();
        DebugUtils.assertWithMessage(dbItem.getDueTime() > currentTime, "%s(due)" +
                " is in the past \n%s(now) .. repeatTs:%s .. "
                + " %s", dbItem.getDueTime(),
            currentTime, repeatTs, dbItem);
      }

      // The rescheduled state is copied into a capsule carried by the UxCall, and it must keep the
      // start time before the due time.
      PBL.SessionCapsule.Builder capsule = PBL.SessionCapsule.newBuilder();
      dbItem.saveCapsule(capsule);
      builder.setSessionCapsule(capsule);
      DebugUtils.assertWithMessage(capsule.getStartTime() <
          capsule.getDueTime(), "start not before due: %s", capsule);

      UXReceiver.sendUxCall(this, builder.build());
    }

  }

  /**
   * Sends UxCall action 2 with only a timestamp and clears the DebugUtils flag. It then posts code
   * 5, which AlertHandler treats as a request to close the screen through finishAlerts.
   */
  void abortAlerts()
  {
    Log.e(TAG, "doAbortAlerts> NEED QA");
    long ts = System.currentTimeMillis();
    actionTaken = true;
    UXReceiver.sendUxCall(this, PBL.UxCall.newBuilder().setUserAction(2).setTimestamp(ts).build());
    DebugUtils.setCrashed(false);
    Log.v(TAG, "finish#doAbortAlerts");

    SessionUtil.sendAlertMessage(5, 3, null, null, ts);

  }

  private void finishAlerts(String reason)
  {
    // Unmutes before stopping and releasing the player, so a temporary mute from a touch does not
    // carry into the next alert.
    AlarmSoundPlayer.getInstance().setMuted(false);
    DebugUtils.setCrashed(false);
    AlarmSoundPlayer.getInstance().stopPlayback();
    AlarmSoundPlayer.getInstance().release();
    CompatHelper.resetLegacy();
    // Pending release and abort tasks are cancelled because the player is released here and the
    // screen is closing.
    WorkerHandler.cancel(delayedDestroyPlayerTask);
    WorkerHandler.cancel(abortAlertsTask);
    WakeLocks.releaseProximityLock();
    CompatHelper.unlockOrientation(this);
    // Also clears the adapter and handler and unregisters from SessionUtil after finish(), so
    // later messages are no longer routed to this instance.
    SessionUtil.sendSessionMessage(271, 0, 200);
    adapter = null;
    finish();
    SessionUtil.unregisterAlertHandler();
    handler = null;

  }

  private void applyWindowFlags()
  {
    Window window = getWindow();
    // Applied on every onResume so the screen turns on and shows over the lock screen each time it
    // returns.
    if (window != null)
    {
      // wake the screen and show above the keyguard
      window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
  }

}
