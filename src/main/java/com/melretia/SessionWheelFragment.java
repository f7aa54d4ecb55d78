/*
 * Shows one session on a wheel page, together with its label, repetition text, time point and
 * progress bar, and turns taps and edits into PBL.UxCall requests sent through UXReceiver. Nearly
 * every change arrives as an integer-coded message that SessionUtil posts back into
 * handleSessionMessage, which drops any message whose session start time differs from the current
 * one. Two fields are shared across all paths: session, replaced through setSession, and
 * awaitingSync, which bindWheel sets so the wheel is not bound again until a layout request, a new
 * session, a user action or onPause clears it. onCreateView finds the views and resolves a session
 * through restoreState, possibly asynchronously. onResume then starts tickRunnable, and
 * restartTicking or message 266 start a loop in which updateRunnable schedules idleCheckRunnable,
 * which reposts updateRunnable while the fragment is visible; cancelCallbacks, called from onStop,
 * breaks that loop.
 */
package com.melretia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvivio.common.CompatHelper;
import com.evvivio.svg.SessionView;
import com.evvivio.svg.SvgButton;
import com.evvivio.util.AlarmSoundPlayer;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.model.AppDefaults;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.model.ThemeWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.AlarmTimeDialogFragment;
import com.melretia.ui.CdProgressBar;
import com.melretia.ui.HintOverlay;
import com.melretia.ui.WheelView;

public class SessionWheelFragment extends Fragment implements SessionPage {
  /**
   * The info dialog created by showInfoDialog, kept so that onDestroy can cancel it if it is still
   * open.
   */
  android.support.v7.app.AlertDialog dialog = null;

    static final String logTag = SessionWheelFragment.class.getSimpleName();

    /**
     * Starts false so that the first refreshPage binds the session to the wheel; while it is true,
     * bindWheel does nothing.
     */
    boolean awaitingSync = false;
  /**
   * Created with the fragment, so setSession can pass the session to it before onCreateView has
   * given it a view.
   */
  DashBody controller = new DashBody();
  TsConstraintLayout rootLayout = null;
  SessionWrapper session = null;

  @Override public Fragment getFragment() {
    return this;
  }

  /**
   * Runs each time the fragment is instantiated, including when the framework re-creates it
   * through this no-argument constructor, before any view exists.
   */
  public SessionWheelFragment() {
    CompatHelper.updateDisplaySize();
  }
  /**
   * Discards every message; this page reacts only through handleSessionMessage.
   */
  @Override  public void handleMessage2(int what, Message msg) {

  }
  /**
   * The start time doubles as the session id, and -1 stands for "no session yet".
   */
  public long getSessionId() {
    return session != null ? session.getStartTime() : -1L;
  }

  private HintOverlay overlay;
  /**
   * Called from restoreState only when help is enabled, so overlay stays null otherwise; every
   * later use of overlay checks for null. It needs rootLayout, which onCreateView inflates before
   * calling restoreState.
   */
  private void addOverlay(LayoutInflater inflater) {
    overlay = new HintOverlay(getActivity());
    FrameLayout.LayoutParams params =
      new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    overlay.setLayoutParams(params);
    rootLayout.addView(overlay);
  }

  /**
   * Back-off for updateWheelColor while the wheel view is missing: it starts at 400 ms and doubles
   * after each retry, giving 400, 800, 1600 and so on. After 14 retries (the last one waiting
   * 3,276,800 ms) it reaches 6,553,600, which is not below one hour, so retries stop. A successful
   * colour update sets it back to 400.
   */
  long retryDelayMs = 400L;

  private CdProgressBar progressBar;

  /**
   * Passed to the wheel as its completion callback in bindWheel, so theme colours are applied only
   * after the wheel has refreshed. Message 260, sent one second later, resets the wheel layout and
   * invalidates the views.
   */
  private RunnableTask applyThemeTask = new RunnableTask() {
    @Override public void run() {
      ThemeWrapper tw = session.getTheme();
      ThemeLoader.applyThemeColors(getActivity(), rootLayout, tw);
      controller.refreshLayout2();
      SessionUtil.sendSessionMessage(260, null, 1000L);
    }
  };

  /**
   * Asks the session's pb to load its theme only if it has not been loaded yet. Message 249 is
   * then sent with no delay; it requests a wheel layout and clears awaitingSync.
   */
  void loadTheme(SessionWrapper sw) {
    if (sw != null && sw.getPb() != null) {
      sw.getPb().loadThemeIfNotLoaded(null);
    }
    SessionUtil.sendSessionMessage(249, null, 0L);
  }

  /**
   * Binds the session once per sync cycle; the flag set afterwards blocks repeated binds. If the
   * wheel view does not exist yet, delayed message 265 is posted with the session instead of
   * binding.
   */
  private void bindWheel() {
    if (!awaitingSync) {
      if (wheel != null) {
        wheel.setSession(session);
        DebugUtils.assertWithMessage(rootLayout != null, "not critical if it is, jush checking. can remove this test");
        DebugUtils.assertWithMessage(ThemeLoader.isRegistered(session.getThemeAlt()), "not cached");
        DebugUtils.assertCondition(applyThemeTask != null);
        wheel.refreshWithCallback(applyThemeTask, DebugUtils.maxIndex);
        // This flag blocks further binds until one of the reset paths clears it: message 255, a
        // layout request, a sync, a user action, a new session, or onPause.
        awaitingSync = true;
      } else {
        SessionUtil.sendSessionMessageDelayed(265, 0x3E0,
          0, null, -0x3L, session, 0L, true);
      }
    }
  }

  /**
   * obj is not used. Hints are scheduled only when help is enabled and the overlay was added;
   * callers pass codes 20 to 24.
   */
  private void dispatchOverlay(int what, Object obj) {
    if (DebugUtils.helpEnabled && overlay != null) {
      HintOverlay.scheduleAnimations(session, what);
    }
  }

  /**
   * Copies the time currently selected on the wheel into the session interval; message 273 relies
   * on this.
   */
  void applyWheelTime(SessionWrapper sw) {
    sw.setInterval(wheel.getTimeFromWheel());
  }

  /**
   * A message for another session is only logged, except 272, which still requests a layout.
   * Matching messages are dispatched by code; codes without a case are logged as unhandled.
   */
  @Override  public void handleSessionMessage(int what, Message msg, SessionWrapper sw) {
    if (session.getStartTime() != sw.getStartTime()) {
      Log.w(logTag, "Message destination (" + sw.debugId() + ") is for another session. This is " + session.debugId());
      if (what == 272) {
        requestWheelLayout();
      }
    } else {
      DebugUtils.assertCondition(wheel != null);
      DebugUtils.assertCondition(session != null);
      if (what != 272) {
        DebugUtils.assertWithMessage(session.getStartTime() == sw.getStartTime(),
          "seems currentSession is still not set: %d != %d \n" +
            " OR it may be a command intended for a bg fragment, so we should just ignore it here.",
          session.getStartTime(), sw.getStartTime());
      }
      switch (what) {
        // Action code 0x3E0 is also used in bindWheel's delayed message.
        case 12: SessionUtil.sendSessionAction(session, 0x3E0); break;
        case 14: session.syncIntervalFromPb(); break;
        case 17:
        case 246:
        case 250:
        case 254:
        case 264:
        case 268:
        case 271:
          break;
        case 18:
          // The pause time is the click timestamp stored on sw, which handleCommand sets.
          long due = sw.getClickTs();
          DebugUtils.assertWithMessage(due > 0, "%d .. %s", due, sw);
          pauseSession(due);
          break;
        case 19: resetSession(); break;
        case 20: controller.getRootFrame().hideOverflow(); showInfoDialog(); break;
        case 22:
          DebugUtils.assertWithMessage(session == sw, "why are they different? \n" +   "mSw=[%s]!=\nfsw=[%s]", session, sw);
          // The label is committed before activation, so the typed label is already on the session
          // when the UxCall is built from it.
          commitLabel();
          PBL.UxCall call =
            sw.getPb().onActivate_SetLeftoversToCachedTimeDef(session, sw.getClickTs())
              .onActivate_GenerateUxCall(session, sw.getClickTs());
          UXReceiver.sendUxCall(getActivity(), call);
          DebugUtils.assertWithMessage(sw.getClickTs() > 0, "%s", sw);
          // Clearing the flag lets the next refresh rebind the wheel to the activated session.
          awaitingSync = false;  break;
        case 23:
        case 24:
        case 29:
          // A click timestamp of 0 means none was recorded, and then the stop is skipped. The
          // number 1 is passed on as the UxCall event type.
          if (sw.getClickTs() != 0) {
            stopSession(sw.getClickTs(), what, 1);
          }
          break;
        case 25: controller.refreshDashMain(); break;
        case 26:
          // Toggles "b2b" and "tap"; any other value is left as it is, but the repetition text
          // below is rebuilt either way.
          switch (sw.getRepetitionType2()) {
            case "b2b":
              sw.setRepetitionType2("tap", (SessionView)msg.obj);
              controller.refreshLayout();
              break;
            case "tap":
              sw.setRepetitionType2("b2b", (SessionView)msg.obj);
              controller.refreshLayout();
              break;
          }
          String repetitionText = session.buildRepetitionText(false, true, false, false);
          repetitionView.setText(repetitionText);
          break;
        case 27: zeroSession(); break;
        case 30: repeatSession(sw.getClickTs()); break;
        // These codes carry their timestamp in the message bundle under "ts", not in the session.
        case 31: syncSession(msg.getData().getLong("ts")); break;
        case 32:
        case 33:
          // Code 32 moves the due time one minute later and 33 one minute earlier.
          adjustDueTime(msg.getData().getLong("ts"), what == 32); break;
        case 240:
          // Screen-on is re-evaluated only while the wheel is actually shown.
          if (wheel.isShown()) {
            updateKeepScreenOn();
          }
          break;
        case 241:
          DebugUtils.logCrashFormat("should change by caller");
          refreshPage();
          DebugUtils.assertWithMessage(Long.parseLong(msg.obj.toString()) == session.getStartTime(), "%s .... %s", msg.obj, session);
          break;
        case 242: progressBar.refresh(); break;
        case 244: controller.refreshLayout2(); break;
        case 247:
          // msg.obj is unboxed from Long, so this is a numeric pbKey comparison. A null obj
          // reloads the session regardless of its pbKey; the layout request after the if runs in
          // both cases.
          if (msg.obj == null || session.getPbKey() == (Long)msg.obj) {
            reloadSession();
            wheel.resetLayout();
            controller.invalidateView();
          }
          requestWheelLayout();
          break;
        case 248:
          // Ignored when the message names a different pbKey; a null obj applies to any session.
          if (msg.obj != null && session.getPbKey() != (Long)msg.obj) {
            break;
          }
          requestWheelLayout();
          break;
        case 249: requestWheelLayout(); break;
        case 253: updateWheelColor(); break;
        case 255:
          // The flag must be cleared before refreshPage, otherwise bindWheel inside it would skip
          // the new session.
          awaitingSync = false;
          setSession(sw);
          refreshPage();
          break;
        case 258: wheel.stopTicker(); break;
        case 259:
          wheel.ensureTicker();
          updateKeepScreenOn();
          break;
        case 260:
          wheel.resetLayout();
          controller.invalidateView();
          wheel.invalidate();
          break;
        case 261:
          DebugUtils.logCrash();
          progressBar.setSession(session);
          break;
        case 266:
          DebugUtils.assertWithMessage(wheel.getCurrentLayout().getDigits() != null, "null digits");
          BackgroundHandler.post(updateRunnable);
          break;
        case 267:  updateTimeLabel(); break;
        case 272:
          // The target session travels in obj, the command in arg1, its flags in arg2, a source
          // action string under "s0" and the resolved timestamp under "ts".
          SessionWrapper target = (SessionWrapper) msg.obj;
          long ts = msg.getData().getLong("ts");
          DebugUtils.assertWithMessage(ts > 0L, "missing long arg %s", msg);
          handleCommand(msg.arg1, msg.arg2, msg.getData().getString("s0"), ts, target);
          break;
        case 273:
          session.hasNoInterval();
          // The interval set from the wheel is what updateTimeLabel and the progress bar show
          // next. The overlay hint follows only when the user has not touched the wheel.
          applyWheelTime(session);
          if (!wheel.isTouched()) {
            dispatchOverlay(24, null);
          }
          session.setDirty(true);
          updateTimeLabel();
          SessionUtil.sendSessionMessage(261, null, 0L);
          progressBar.setSession(sw);
          break;
        case 274:
          DebugUtils.assertWithMessage(DebugUtils.helpEnabled, "supposed not to be sent in the first place");
          // The overlay step is shown only when help is enabled and the overlay exists, even if
          // the message is sent anyway.
          if (DebugUtils.helpEnabled && overlay != null) {
            overlay.showStep((SessionWrapper) msg.obj, msg.arg1, controller.getRootFrame());
          }
          break;
        case 275:
          // "000" means zero the session
          switch (msg.obj.toString()) {
            case "000": zeroSession(); break;
            default: DebugUtils.logCrashFormat("todo: %s", msg.obj);  break;
          }
          break;
        default:
          DebugUtils.logCrashFormat("(c) not handeling message, %s", what);
      }
    }
  }

  /**
   * Re-applies the wheel without a callback, then starts the update loop by posting updateRunnable
   * on the background handler 400 ms later.
   */
  public void restartTicking() {
    if (wheel != null) {
      wheel.applyWithCallback(null);
    }
    BackgroundHandler.postCheckedWithDelay(updateRunnable, 400L, true);
    dispatchOverlay(22, null);
  }

  /**
   * The controller always receives the same session object that this fragment holds.
   */
  @Override public void setSession(SessionWrapper sw) {
    // A new session is bound to the wheel even while the old one waits for its theme.
    if (sw != session) {
      awaitingSync = false;
    }
    session = sw;
    DebugUtils.assertWithMessage(session != null, "null mSw. got fsw=%s", sw);
    controller.setSession(session);
    if (session.isInactive()) {
      DebugUtils.assertWithMessage(!session.isSnoozing(), "not suppose to be snooze here.. %s", session);
    }
  }

  /**
   * Resolves lazily: it uses the latest active session from SessionCache, or else a new
   * SessionWrapper built from 0L. The result is stored, so later calls return the same object.
   */
  @Override public SessionWrapper getSession() {
    if (session != null) {
      return session;
    } else {
      SessionWrapper sw = SessionCache.latestActiveSession();
      if (sw != null) {
        session = sw;
        return session;
      } else {
        DebugUtils.logCrashFormat("not supposed to reach here...");
        session = new SessionWrapper(0L);
				return session;
			}
		}
	}

  /**
   * True once onCreateView has inflated the root layout.
   */
  @Override public boolean isSessionActive() {
    return rootLayout != null;
  }

  /**
   * Shifts the due time by exactly one minute; for example a due time of 600,000 ms becomes
   * 660,000 with plus and 540,000 with minus. The capsule carries only the new due time and is
   * sent with user action 14, the same action syncSession uses.
   */
  private void adjustDueTime(long ts, boolean isPlus) {
    DebugUtils.logMessage("clicked onPlusMinusOne, curr sid=" + session.debugId());
    awaitingSync = false;
    PBL.UxCall.Builder call = PBL.UxCall.newBuilder()
      .setUserAction(14)
      .setSessionId(session.getStartTime()).setTimestamp(ts);
    long dueTime = session.getDueTime() + (isPlus ? DateUtils.MINUTE_IN_MILLIS : -DateUtils.MINUTE_IN_MILLIS);
    PBL.SessionCapsule.Builder sc = PBL.SessionCapsule.newBuilder()
      .setDueTime(dueTime);
    call.setSessionCapsule(sc);
    UXReceiver.sendUxCall(getActivity(), call.build());
  }

  /**
   * Alarm playback is stopped and released before anything else. A session with start time -1 is
   * repeated through its timer id, and timer ids -1 or -3 end the call. If that session is not
   * cached, the cache fetches it and the whole method runs again with the same ts once it is
   * found.
   */
  public void repeatSession(final long ts) {
    AlarmSoundPlayer.getInstance().stopPlayback();
    AlarmSoundPlayer.getInstance().release();
    SessionWrapper sw = session;
    long sessionId = sw.getStartTime();
    if (sessionId == -1L) {
       sessionId = sw.getTimerId();
      if (sessionId == -1L || sessionId == -3L) {
        DebugUtils.logCrashFormat("todo: show error to user - invalid parent %s", sessionId);
        return;
      }
      sw = SessionCache.getSessionOrNull(sessionId);
      if (sw == null) {
        SessionCache.fetchSession(sessionId, new SessionCache.SessionCallback() {
          @Override public void onFound(SessionWrapper loaded) {
            repeatSession(ts);
          }
          @Override public void onNotFound(long missingId) {
            DebugUtils.logCrashFormat("todo: show error to user - missing session %s", missingId);
          }
        });
        return;
      }
    }
    DebugUtils.assertWithMessage(sw != null, "%s", sw);
    PBL.UxCall.Builder call = PBL.UxCall.newBuilder()
      .setUserAction(3)
      .setTimestamp(ts)
      .setSessionId(sessionId)
      .setPbKey(sw.getPbKey());
    long repetitions = sw.getRepetitionCount();
    if ("st_yearly".equals(sw.getSessionType())) {
      // TODO: yearly
      DebugUtils.logCrashFormat("todo %s", sw);
    } else if ("st_from_time".equals(sw.getSessionType())) {
      // TODO: from time
      DebugUtils.logCrashFormat("todo %s", sw);
    } else if ("st_to_time".equals(sw.getSessionType())) {
      // TODO: to time
      DebugUtils.logCrashFormat("todo %s", sw);
      // The interval is cleared and expiration raised to the large value that the default branch
      // expects for non-final cycles. The pb then recomputes the session from one millisecond past
      // its due time, and expiration is set to the resulting due time.
      sw.setInterval(0L);
      sw.setExpiration(33000000000000L);
      sw.getPb().updateSessionVarsOnRepeat(sw, sw.getDueTime() + 1L);
      sw.setExpiration(sw.getDueTime());
      DebugUtils.assertWithMessage(sw.getStartTime() < sw.getDueTime(), "start not before due: %s", sw);
    } else {
      /*
       * default behaviour: set new session start to the repeat time, and keep the current relative duration.
       */
      long relDueMs = sw.getPb().getTotalInterval();
      // The pb's total interval becomes the new duration counted from ts; for example a total of
      // 600,000 ms repeated at ts 1,000,000 gives start 1,000,000 and due 1,600,000.
      DebugUtils.assertCondition(relDueMs != 0);
      sw.setInterval(relDueMs);
      sw.setStartTime(ts);
      sw.setInterval(sw.getInterval());
      sw.updateDue(sw.getInterval() + ts, true);
      DebugUtils.assertWithMessage(sw.getStartTime() < sw.getDueTime(), "start not before due: %s", sw);
      // With 3 repetitions, cycle 1 becomes 2 and expiration stays unchanged; cycle 2 gives 2 + 1
      // >= 3, so expiration is set to the new due time and the cycle number becomes 3.
      if (sw.getCycleNumber() + 1 >= repetitions) {
        sw.setExpiration(sw.getDueTime());
      } else {
        DebugUtils.assertWithMessage(sw.getExpiration() == 33000000000000L, "%s", sw);
      }
      sw.setCycleNumber(sw.getCycleNumber() + 1L);
    }
    long now = System.currentTimeMillis();
    DebugUtils.assertWithMessage(sw.getDueTime() > now, "%s(due) is in the past \n" + // due < now
      "%s(now) .. "+ // now
      "repeatTs:%s .. " + // repeatTs
      " %s", sw.getDueTime(), now, ts, sw);
    PBL.SessionCapsule.Builder sc = PBL.SessionCapsule.newBuilder();
    // The capsule is filled from sw's fields after the changes above, so it carries the new start,
    // due and expiration values.
    sw.saveCapsule(sc);
    call.setSessionCapsule(sc);
    DebugUtils.assertWithMessage(sc.getStartTime() < sc.getDueTime(), "start not before due: %s", sc);
    UXReceiver.sendUxCall(getContext(), call.build());
  }

  /**
   * Non-empty text sets the label. Empty text clears the label only when the session already has
   * one. The keyboard is hidden in every case.
   */
  private void commitLabel() {
    String proposed = sessionLabel.getText().toString();
    if (proposed != null && !proposed.isEmpty()) {
      session.setLabel(proposed, true, 0x3de);
    } else if (session.hasLabel2()) {
      session.setLabel(null, true, 0x3de);
    }
    SessionUtil.hideKeyboard(sessionLabel);
  }

  /**
   * On success the back-off resets. Screen-on is re-evaluated and message 267 updates the time
   * label in both branches, including when a retry is scheduled.
   */
  private void updateWheelColor(){
    if (wheel != null) {
      wheel.setOpBgColor(session.getEventColorOrDefault());
      retryDelayMs = 400L;
		} else {
      DebugUtils.logCrashFormat("null mWheelView. retry in %s", retryDelayMs);
			if (retryDelayMs < 3600000L) {
        SessionUtil.sendSessionMessage(253, session, retryDelayMs);
        retryDelayMs *= 2L;
      }
		}
    updateKeepScreenOn();
    SessionUtil.sendSessionMessage(267, null, 0L);
	}

  /**
   * Expects an inactive, non-snoozing session. Message 273 then copies the wheel time back into
   * the session interval and refreshes the label and progress bar.
   */
  public void resetSession() {
    DebugUtils.logMessage("clicked reset");
    DebugUtils.assertWithMessage(!session.isSnoozing(), "not suppose to be snooze here.. %s", session);
    DebugUtils.assertWithMessage(session.isInactive(), "%s", session);
    session.reset();
    wheel.showSession(session);
    controller.refreshLayout();
    dispatchOverlay(21,  null);
    SessionUtil.sendSessionMessage(273, null, 0L);
  }

  /**
   * The info button is used as the dialog icon when the controller has one; otherwise the launcher
   * icon is used.
   */
  private void showInfoDialog() {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.info);
    builder.setMessage(session.buildInfoHtml());
    final SvgButton b = controller.findButton("info");
    if (b != null) {
      builder.setIcon(b);
    } else {
      builder.setIcon(R.drawable.ic_launcher);
		}
    builder.setCancelable(true);
    dialog = builder.create();
    dialog.show();
  }

  /**
   * A missing session or one without an interval shows the touch-and-scroll instruction instead of
   * repetition text.
   */
  public void updateTimeLabel() {
    String txt;
    if (session == null || session.hasNoInterval()) {
      txt = ResStrings.getString(R.string.inst_touch_and_scroll);
    } else {
      txt = session.buildRepetitionText(true, false, false, true);
    }
    timePointView.setText(txt);
  }

  /**
   * Breaks the update loop by removing any pending idle check from the UI handler and cancelling
   * updateRunnable on the background handler; tickRunnable is not touched.
   */
  private void cancelCallbacks() {
    UiHandler.removeCallbacks(idleCheckRunnable);
    BackgroundHandler.cancel(updateRunnable);
  }

  /**
   * Every layout-request message ends here, and each one re-enables binding for the next refresh.
   */
  private void requestWheelLayout() {
    awaitingSync = false;
    wheel.requestLayout();
  }

  private void reloadSession() {
    refreshPage();
  }

  /**
   * The resolved timestamp is stored as the click timestamp before dispatch, so the actions called
   * below read it. After the switch, message 261 and a progress bar refresh run for every command
   * except command 9 with flags 2, which returns early.
   */
  private void handleCommand(int cmd, int flags, String srcAction, long resolvedTs, SessionWrapper sw) {
    DebugUtils.assertCondition(session != null);
    DebugUtils.assertCondition(sw != null);
    DebugUtils.assertWithMessage(session.getStartTime() == -1L || session.getStartTime() == sw.getStartTime(),
      "if different, then I should have created a new fragment. curr∮%d sw∮%d" , session.getStartTime(), sw.getStartTime());
    if (session != null) {
      session.setClickTs(resolvedTs);
    }
    switch (cmd) {
      case 1:
        // Only an inactive sw is replaced by a copy that keeps its interval. Message 255, sent 10
        // ms later, rebinds the wheel to that copy.
        if (!sw.isActive()) {
          SessionWrapper next = sw.spawnCopy();
          next.setInterval(sw.getInterval());
          setSession(next);
          SessionUtil.sendSessionMessage(255, null, 10L);
        }
        break;
      case 3:
        String toastMsg = ResStrings.getFormattedString(
          R.string.toast_repeating, sw.getCycleNumber());
        SessionUtil.getInstance().showMessage(getView(), toastMsg, 1);
        restartTicking();
        break;
      case 4:
        String snoozeMsg = sw.getSnoozeToast();
        SessionUtil.getInstance().showMessage(getView(), snoozeMsg, 1);
        restartTicking();
        DebugUtils.assertWithMessage(session.isSnoozing(), "%s", session);
        break;
      case 7:
      case 14:
        restartTicking();
        break;
      case 8:
        restartTicking();
        break;
      case 9:
        DebugUtils.assertWithMessage(session.getStartTime() > 0, "%s", session);
        DebugUtils.assertWithMessage(session.isInactive(), "%s", session);
        cancelCallbacks();
        // Flags value 2 resets the session in place instead of replacing it.
        if (2 == flags) {
          resetSession();
          return;
        }
        SessionWrapper next = session.spawnCopy();
        setSession(next);
        SessionUtil.sendSessionMessage(255, next, 10L);
        // This check runs on the new copy, because setSession has already replaced session. An
        // inactive parent leads to a second copy whose timer id is sw's start time; an active
        // parent is refreshed by message 241 carrying the timer id.
        if (session.isSnoozing()) {
          DebugUtils.assertCondition(session.getTimerId() != -1L);
          SessionWrapper parent = SessionCache.getSessionOrNull(session.getTimerId());
          if (parent != null && !parent.isInactive()) {
            SessionUtil.sendSessionMessage(241, session.getTimerId(), 0L);
          } else if (parent != null) {
            DebugUtils.assertWithMessage(sw.equals(session), "%s != %s", sw, session);
            SessionWrapper next2 = sw.spawnCopy();
            next2.setTimerId(sw.getStartTime());
            next2.setInterval(sw.getInterval());
            setSession(next2);
            SessionUtil.sendSessionMessage(255, null, 10L);
					}
				}
        break;
      case 10:
        cancelCallbacks();
        setSession(sw);
        SessionUtil.sendSessionMessage(255, sw, 10L);
        break;
      case 16: restartTicking(); break;
      case 17:
        DebugUtils.logCrash();
        break;
      default:
        DebugUtils.logCrashFormat("unimpl, %s", cmd);
        break;
		}
    SessionUtil.sendSessionMessage(261, null, 0L);
    progressBar.refresh();
	}

  /**
   * Message 257 carries true to keep the screen on and false to release it. After a crash, nothing
   * is sent until defaultSnoozeMillis have passed since the due time, which includes any due time
   * still in the future.
   */
  private void updateKeepScreenOn() {
    if (DebugUtils.isCrashed() &&
      System.currentTimeMillis() - session.getDueTime() < TimingConfig.defaultSnoozeMillis) {
      return;
    }
    if (session.isInactive()) {
      SessionUtil.sendSessionMessage(257, false, 0L); // turn off
      return;
    }
    if (!session.isVisibleOnScreen()) {
      SessionUtil.sendSessionMessage(257, false, 0L); // turn off
      return;
    }
    // Mode 0 turns it off and mode 2 turns it on. Mode 1 turns it on only when a redraw is pending
    // or lastIndex is at least 15; otherwise it shows a toast and turns it off.
    switch (AppDefaults.screenTimeoutMode) {
      case 1:
        if (DebugUtils.needsRedraw || DebugUtils.lastIndex >= 15) {
          SessionUtil.sendSessionMessage(257, true, 0L); // turn on
        } else {
          SessionUtil.getInstance().showMessage(getView(), ResStrings.getString(R.string.toast_letting_screen_off), 1);
          SessionUtil.sendSessionMessage(257, false, 0L); // turn off
        }
        break;
      case 0:
        SessionUtil.sendSessionMessage(257, false, 0L); // turn off
        break;
      case 2:
        SessionUtil.sendSessionMessage(257, true, 0L); // turn on
        if (!DebugUtils.needsRedraw && DebugUtils.lastIndex < 15) {
          if (session.getDueTime() - System.currentTimeMillis() > DateUtils.HOUR_IN_MILLIS) { // warn about the battery only if the due time is more than an hour away
            String toastMsg = ResStrings.getString(R.string.toast_battery_low);
            SessionUtil.getInstance().showMessage(getView(), toastMsg, 1);
          }
        }
        break;
    }
	}

  /**
   * Same steps as resetSession, except that it refreshes the progress bar instead of the
   * controller layout.
   */
  private void zeroSession() {
    DebugUtils.logMessage("clicked zero");
    DebugUtils.assertWithMessage(!session.isSnoozing(), "not suppose to be snooze here.. %s", session);
    DebugUtils.assertCondition(session.isInactive());
    session.reset();
    wheel.showSession(session);
    progressBar.refresh();
    dispatchOverlay(21, null);
    SessionUtil.sendSessionMessage(273, null, 0L);
  }

  /**
   * Skipped for a negative start time and for states 50 and 36. The capsule holds the interval
   * left after pausing.
   */
  private void pauseSession(final long ts) {
    DebugUtils.logMessage("clicked pause, curr sid=" + session.debugId());
    if (session.getStartTime() >= 0L && session.getState() != 50
        && session.getState() != 36) {
      DebugUtils.assertWithMessage(session.getStartTime() > 0, "%s", session);
      DebugUtils.assertWithMessage(session.getState() != 50, "Already stopped...?");
      awaitingSync = false;
      PBL.UxCall.Builder call = PBL.UxCall.newBuilder()
        .setUserAction(10)
        .setSessionId(session.getStartTime())
        .setTimestamp(ts);
      if (session.getState() == 52) {
        // In state 52 the elapsed time since getStartTime2 is added to the stored interval; for
        // example 300,000 plus ts 1,180,000 minus 1,000,000 gives 480,000.
        PBL.SessionCapsule.Builder sc =
          PBL.SessionCapsule.newBuilder().setInterval(session.getInterval() + ts - session.getStartTime2());
        call.setSessionCapsule(sc);
      } else {
        DebugUtils.assertWithMessage(session.isActive(), "%s", session);
        PBL.SessionCapsule.Builder sc =
          PBL.SessionCapsule.newBuilder().setInterval(session.getDueTime() - ts);
        call.setSessionCapsule(sc);
      }
      UXReceiver.sendUxCall(getActivity(), call.build());
    }
  }

  private void syncSession(long ts) {
    DebugUtils.logMessage("clicked sync, curr sid=" + session.debugId());
    awaitingSync = false;
    PBL.UxCall.Builder call = PBL.UxCall.newBuilder()
      .setUserAction(14)
      .setSessionId(session.getStartTime()).setTimestamp(ts);
    // rounds the time left until due to the nearest whole minute
    final long dueDifOffset = session.getDueTime() - ts;
    // For example, 150,000 ms left has a remainder of 30,000, which is not more than half a
    // minute, so it becomes 120,000; 155,000 has 35,000 and becomes 180,000. For a due time
    // already passed the remainder is negative, so -100,000 becomes -60,000.
    long rem = dueDifOffset % DateUtils.MINUTE_IN_MILLIS;
    long dueTime = ts + (rem > DateUtils.MINUTE_IN_MILLIS / 2 ?
      dueDifOffset + (DateUtils.MINUTE_IN_MILLIS - rem) :
      dueDifOffset - rem);
    PBL.SessionCapsule.Builder sc = PBL.SessionCapsule.newBuilder()
      .setDueTime(dueTime);
    call.setSessionCapsule(sc);
    UXReceiver.sendUxCall(getActivity(), call.build());
  }

  /**
   * Skipped for a negative start time or state 2. cmd is sent as the callback signal and eventDet
   * as the event type.
   */
  private void stopSession(long ts, int cmd, int eventDet) {
    DebugUtils.logMessage("clicked stop, curr sid=" + session.toString());
    if (session.getStartTime() >= 0L && session.getState() != 2) {
      DebugUtils.assertWithMessage(session.getStartTime() > 0, "%s", session);
      DebugUtils.assertWithMessage(session.getState() != 2, "Already stopped...?");
      awaitingSync = false;
      PBL.UxCall.Builder command =
        PBL.UxCall.newBuilder()
          .setUserAction(9)
          .setCallbackSignal(cmd)
          .setEventType(eventDet)
          .setSessionId(session.getStartTime())
          .setTimestamp(ts);
      UXReceiver.sendUxCall(getActivity(), command.build());
      controller.refreshLayout();
    }
  }
  @Override
  public int getPageId() {
    return R.layout.layout_fragment_wheel;
  }

  /**
   * Order matters: the controller gets the session first, bindWheel binds only if no bind is
   * pending, and the labels are filled after it. Both listeners are set again on each refresh,
   * replacing the previous ones.
   */
  @Override public void refreshPage() {
    controller.setSession(session);
    if (session.isInactive()) {
      DebugUtils.assertWithMessage(!session.isSnoozing(), "not suppose to be snooze here.. %s", session);
    }
    session.getPb();
    bindWheel();
    dispatchOverlay(20, null);
    progressBar.setSession(session);
    updateTimeLabel();
    session.setVisualsDirty(false);
    updateKeepScreenOn();
    sessionLabel.setText(session.getLabel());
    sessionLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
          SessionUtil.hideKeyboard(view);
          sessionLabel.clearFocus();
          sessionLabel.clearComposingText();
          // Losing focus saves the text with code 0x3de, while the editor action below saves it
          // with 0x3e0.
          session.setLabel(sessionLabel.getText().toString(), true, 0x3de);
        }
      }
    });
    sessionLabel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = true;
        DebugUtils.logMessage(actionId + " " + event);
        // search (3), done (6) or an Enter key-down
        if (actionId != 3 && actionId != 6
          && (event == null || event.getAction() != 0 || event.getKeyCode() != 66)) {
          // Returning false leaves the key or action to the TextView's default handling.
          handled = false;
        } else {
          SessionUtil.hideKeyboard(view);
          session.setLabel(view.getText().toString(), true, 0x3e0);
          sessionLabel.clearFocus();
          sessionLabel.clearComposingText();
        }
        return handled;
      }
    });
    String repetitionText = session.buildRepetitionText(false, true, false, false);
    repetitionView.setText(repetitionText);
  }

  public boolean hasSession() {
    return session != null;
  }

  /**
   * These views are assigned in onCreateView and stay null before it runs.
   */
  private TextView timePointView = null;
  private TextView sessionLabel = null;
  private TextView repetitionView = null;
  private WheelView wheel = null;

	/**
	 * Posted on the background handler from onResume. An inactive session with a real start time,
	 * other than a stopwatch or yearly one, is replaced by the latest active session or, failing
	 * that, by a copy. In state 31 the session is kept as it is. The replacement's theme and pb
	 * are requested before message 255 rebinds it.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override public void run() {
			if (session.isInactive() && session.getStartTime() != -1L &&
				!"st_stopwatch".equals(session.getSessionType()) && !"st_yearly".equals(session.getSessionType())) {
        SessionWrapper sw = SessionCache.latestActiveSession();
        if (sw == null || !sw.isActive()) {
          if (31 == session.getState()) {
						DebugUtils.logCrashFormat("in an idle spinoff?? %s", session);
						sw = session;
					} else {
						sw = session.spawnCopy();
						DebugUtils.traceObject(sw);
					}
				}
				DebugUtils.assertWithMessage(sw != null, "null swapTo, mSw=%s", session);
        loadTheme(sw);
        SessionCache.requestPb(sw.getPbKey(), null);
				sw.getPb();
        setSession(sw);
        SessionUtil.sendSessionMessage(255, sw, 10L);
				DebugUtils.assertWithMessage(session.isActive() == (session.getStartTime() != -1L), "%s", session);
			}
			WheelView.sRendering = true;
			if (wheel != null) {
        wheel.postInvalidate();
        wheel.ensureTicker();
			}
      // Message 271 carries the session count and is delivered after 200 ms.
      SessionUtil.sendSessionMessage(271, SessionDatabase.getInstance().getSessionCount(), 0xC8L);
      updateWheelColor();
		}
	};

	/**
	 * A reload through message 247 is requested unless the state is 38 and the time offset is
	 * strictly within 5,000 ms either way; for example state 38 with an offset of 4,999 skips it.
	 * While visible, it re-posts updateRunnable after 400 ms, continuing the loop.
	 */
	private Runnable idleCheckRunnable = new Runnable() {
		@Override public void run() {
			if (session.getState() != 38 ||
				session.getTimeOffset() >= 5000L || session.getTimeOffset() <= -5000L) {
				awaitingSync = false;
				SessionUtil.sendSessionMessage(247, session.getPbKey(), 0xC8L);
			}
			if (isVisible()) {
				DebugUtils.assertWithMessage(wheel.getCurrentLayout().getDigits() != null, "null digits");
				BackgroundHandler.postCheckedWithDelay(updateRunnable, 400L, true);
			}
		}
	};

	/**
	 * Schedules the next idle check for the wheel's target time plus 300 ms, replacing any pending
	 * one; for example a target of 700 ms gives 1,000 ms. Message 253 also refreshes the wheel
	 * colour.
	 */
	Runnable updateRunnable  = new Runnable() {
		@Override public void run() {
			long vDelta = wheel.getCurrentLayout().getTargetTime(session);
      session.setVisualsDirty(false);
      SessionUtil.sendSessionMessage(253, session, 10L);
      UiHandler.postDelayedReplacing(idleCheckRunnable, vDelta +0xC8L +100L, true);
		}
	};

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs only when a session was already set before the fragment was re-created from saved
    // state.
    if (session != null && savedInstanceState != null) {
      DebugUtils.assertWithMessage(savedInstanceState.getLong("sid") == 0L, "should have restored sw.. %s",
        SessionCache.getSessionOrNull(savedInstanceState.getLong("sid")));
    }
  }

  @Override public final View onCreateView(LayoutInflater inflater, ViewGroup c,
                     Bundle savedInstanceState) {
    // The root layout must exist before restoreState, since addOverlay adds to it. The wheel is
    // handed to it only after the session has been resolved.
    rootLayout = (TsConstraintLayout) inflater.inflate(R.layout.layout_fragment_wheel, c, false);
    controller.setView(rootLayout) ;
    sessionLabel = (TextView) rootLayout.findViewById(R.id.tv7_session_label);
    repetitionView = (TextView) rootLayout.findViewById(R.id.tv_session_repetition);
    timePointView = (TextView) rootLayout.findViewById(R.id.session_time_point);
    timePointView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The alarm time dialog opens only for an inactive session. executePendingTransactions
        // makes it appear at once instead of on the next frame.
        if (session.isInactive()) {
          android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          AlarmTimeDialogFragment fd = new AlarmTimeDialogFragment();
          fd.setSession(session);
          ft.remove(fd).add(fd, "dialog").commitAllowingStateLoss();
          getActivity().getSupportFragmentManager().executePendingTransactions();
        }
      }
    });
    DebugUtils.assertCondition(c != null);
    wheel = (WheelView) rootLayout.findViewById(R.id.wheel);
    progressBar = (CdProgressBar) rootLayout.findViewById(R.id.progressBar);
    restoreState(savedInstanceState, inflater);
    rootLayout.setWheel(wheel);
    return rootLayout;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    controller.attach(getActivity(), savedInstanceState);
    // On re-creation, a session that already has its pb is refreshed at once; otherwise
    // SessionCache restores it from the bundle. After that, refreshPage is posted to the UI
    // handler instead of running inside the callback.
    if (savedInstanceState != null) {
      Log.v(logTag, "onActivityCreated.. (TODO: get saved stuff from bundle)");
      if (session != null && session.hasPb()) {
        refreshPage();
      } else {
        SessionCache.restoreSession(savedInstanceState, new SessionCache.SessionCallback() {
          @Override public void onFound(SessionWrapper sw) {
            setSession(sw);
            UiHandler.post(new Runnable() {
              @Override public void run() {
                refreshPage();
              }
            });
          }
          @Override public void onNotFound(long missingId) {
            DebugUtils.logCrashFormat("%d", missingId);
          }
        });
      }
    }
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override final
  public void onResume() {
    super.onResume();
    DebugUtils.assertCondition(session != null);
    // Each resume starts tickRunnable again, which may swap an inactive session before the wheel
    // is invalidated.
    BackgroundHandler.post(tickRunnable);
  }
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a non-null session is written to the bundle; onCreate and restoreState read its id
    // under "sid".
    if (session != null) {
      SessionCache.saveSession(outState, session);
    }

  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override public void onPause() {
    super.onPause();
    // Clearing the flag makes the first refresh after resuming rebind the wheel, and screen-on is
    // released while paused.
    awaitingSync = false;
    SessionUtil.sendSessionMessage(257, false, 0L);
    if (session.isLoaded() && session.isActive()) {
		}
  }
  /**
   * Stops the wheel ticker and the update loop and releases screen-on; onResume starts ticking
   * again through tickRunnable.
   */
  @Override public void onStop() {
    super.onStop();
    if ( wheel != null ) {
    	wheel.stopTicker();
    }
    if (overlay != null) {
      overlay.reset();
    }
    SessionUtil.sendSessionMessage(257, false, 0L);
    dispatchOverlay(22, null);
    cancelCallbacks();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }
  @Override public void onDestroyView() {
    super.onDestroyView();
    // The controller is detached together with the view it was given in onCreateView.
    controller.detach();
  }
  @Override
  public void onDestroy() {
    // Wheel, overlay and dialog are released before super.onDestroy.
    wheel.dismiss();
    if (overlay != null) {
      overlay.onFinish();
    }
    if (dialog != null) {
      dialog.cancel();
      dialog = null;
		}
    super.onDestroy();
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  /**
   * Recursive: each call either finishes with a session whose pb is loaded or adopts a session and
   * calls itself again. A session without a pb has its pb requested on the background handler, and
   * restoreState runs again when it arrives or, on timeout, after a new default session has been
   * set as the editing session.
   */
  private void restoreState(final Bundle savedInstanceState, final LayoutInflater inflater) {
    if (session != null && session.hasPb()) {
      setSession(session);
      controller.setSession(session);
      if (DebugUtils.helpEnabled) {
        addOverlay(inflater);
      }
    } else {
      if (session != null) {
        BackgroundHandler.post(new Runnable() {
          @Override public void run() {
            SessionCache.requestPb(session.getPbKey(), new SessionCallback() {
              @Override public void onSessionUpdate(long pbKey, PB.SessionPb pb, SessionModel mm) {
                restoreState(savedInstanceState, inflater);
              }
              @Override public boolean isReady() {
                return true;
              }
              @Override public void onTimeout(long pbKey) {
                DebugUtils.logCrashFormat("missing pbKey:%s, generating a clean builder", pbKey);
                SessionCache.setEditingSession(AppDefaults.newSession(pbKey));
                restoreState(savedInstanceState, inflater);
              }
              @Override public int getPriority() {
                return 1;
              }
            });
          }
        });
      }
      // The session is looked up by the saved "sid" when restoring, or else by the latest active
      // session; only a different session is adopted.
      if (SessionCache.hasActiveSessions()) {
        DebugUtils.logCrashFormat("just checking if ever here (1)");
        SessionWrapper sw;
        if (savedInstanceState != null) {
          sw = SessionCache.getSessionOrNull(savedInstanceState.getLong("sid"));
        } else {
          sw = SessionCache.latestActiveSession();
        }
        if (sw != null && sw != session) {
          session = sw;
          restoreState(savedInstanceState, inflater);
        }
      }
      // With no session found anywhere, a new SessionWrapper built from 1L is used and resolved
      // the same way.
      if (session == null) {
        session = new SessionWrapper(1L);
        restoreState(savedInstanceState, inflater);
      }
    }
  }
}
