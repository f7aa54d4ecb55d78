/*
 * Wraps one alert operation's protobuf settings and turns them into ringtone, vibration, popup,
 * speech and proximity-gated alert behavior. The proto field holds either an editable builder or a
 * built message: setters need the builder, saveOperation and toBytes build it, and getField turns
 * a built message back into a builder. Read methods fill missing fields from AppDefaults,
 * AppPreferences and TimingConfig. One static text-to-speech engine is shared by all instances and
 * is usable only after initTts's callback succeeds. handleAlert registers the session, then either
 * launches the alert activity at once or waits on the proximity sensor, whose listener calls
 * fireAlert to advance every session and open the activity.
 */
package com.melretia.model;

import static com.melretia.DebugUtils.assertCondition;
import static com.melretia.DebugUtils.assertWithMessage;
import static com.melretia.DebugUtils.logCrashFormat;
import static com.melretia.pb.PB.OperationPb.newBuilder;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.WakeLocks;
import com.melretia.CdAlert;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.TimingConfig;
import com.melretia.pb.PB.AlertPopup;
import com.melretia.pb.PB.EventVisuals;
import com.melretia.pb.PB.OperationPb;
import com.melretia.pb.PB.OperationPb.Builder;
import com.melretia.pb.PB.OperationPbOrBuilder;
import com.melretia.presenter.R;
import com.melretia.ui.AdapterAlertsSw;

import java.util.Locale;

/**
 * Also maps OperationPb field numbers to label resources and icon keys through FieldNumberMapper,
 * for showing which fields an operation sets.
 */
public class AlertOperation implements FieldNumberMapper {
  /**
   * One engine is shared by every instance; ttsReady turns true only inside its init callback, so
   * speakText stays silent until then.
   */
  static TextToSpeech tts = null;
  /**
   * The hash code tells instances apart in the log.
   */
  final String logTag = AlertOperation.class.getSimpleName() + "#" + hashCode();
  private static boolean ttsReady;
  private final boolean persisted;
  // Holds the alert back while the proximity sensor is covered, fires it once uncovered
  private final SensorEventListener
      proximityListener = new SensorEventListener() {
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    // Runs on each proximity reading. A value below the sensor's maximum range counts as covered
    // and keeps the proximity lock held; any other value unregisters this listener and fires the
    // alert. Example: with a maximum range of 5.0, a reading of 0 waits and a reading of 5.0
    // fires.
    @Override
    public void onSensorChanged(SensorEvent event) {
      CompatHelper.isScreenOn(CdApplication.appContext);
      float myProximitySensorDistanceThreshold = 0;
      SensorManager sm = null;
      // If the sensor lookup throws, the threshold stays 0, so no non-negative reading counts as
      // covered and the alert fires on the first event.
      try {
        sm = (SensorManager) CdApplication.appContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor mProximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        myProximitySensorDistanceThreshold = mProximity.getMaximumRange();
      } catch (Exception ex) {
        CrashlyticsWrapper.logException(ex, null);
      }
      if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
        if (event.values[0] < myProximitySensorDistanceThreshold) {
          WakeLocks.acquireProximityLock();
        } else {
          if (sm != null) {
            sm.unregisterListener(this);
          }
          AlertOperation.fireAlert();
        }
      }
    }
  };
  private String cachedVibrationCustom = null;
  private long[] vibrationPattern = null;
  private long vibrationDuration = 0;
  private boolean active = false;
  private long operationId = -1;
  private OperationPbOrBuilder proto = null;
  private int soundType = -1;
  private int stateFlag;

  /**
   * An operation being edited: it has no database id yet (-1) and starts active.
   */
  public AlertOperation(Builder proto) {
    operationId = -1;
    this.proto = proto;
    active = true;
    persisted = false;
  }

  /**
   * An operation loaded from storage keeps its database id and starts inactive.
   */
  public AlertOperation(OperationPb proto, long operationId) {
    this.operationId = operationId;
    this.proto = proto;
    persisted = false;
  }

  /**
   * Builds the engine only when none is ready. On success it tries the device locale and falls
   * back to US English when setLanguage returns less than LANG_AVAILABLE (missing data or
   * unsupported), then refreshes. On failure refresh is never called, so the caller hears nothing
   * back.
   */
  public static void initTts(Context context, final Refreshable refreshable) {
    if (!(AlertOperation.tts != null && ttsReady)) {
      AlertOperation.tts = new TextToSpeech(context.getApplicationContext(),
          new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
              if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.getDefault());
                if (result < TextToSpeech.LANG_AVAILABLE) {
                  tts.setLanguage(Locale.US);
                }
                ttsReady = true;
                refreshable.refresh();
              } else {
                ttsReady = false;
              }
            }
          }
      );
    } else {
      refreshable.refresh();
    }
  }

  /**
   * Needs an unsaved builder: it is built first because insertOperation takes the built message,
   * then the new row id is stored on the operation before it enters the operations cache.
   */
  public static long saveOperation(AlertOperation alertOperation) {
    assertWithMessage(alertOperation.isBuilder(), "must save only builder! %s", alertOperation);
    alertOperation.buildProto();
    SessionDatabase db = SessionDatabase.getInstance();
    long opId = db.insertOperation((OperationPb) alertOperation.proto);
    alertOperation.setOperationId(opId);
    OperationsHelper.cacheOperation(alertOperation);
    return opId;
  }

  /**
   * NEW_TASK is needed because the start comes from the application context, not an activity;
   * CLEAR_TOP with SINGLE_TOP brings back an alert screen that is already open instead of stacking
   * a new one.
   */
  private static void launchAlertActivity() {
    Intent intent = new Intent();
    intent.setClass(CdApplication.appContext, CdAlert.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    CdApplication.appContext.startActivity(intent);
  }

  /**
   * Work runs on the background handler: drop the proximity lock, advance every session to the
   * current time, take wake lock 11 and open the alert screen. The null check keeps a missing
   * session list from stopping the launch.
   */
  protected static void fireAlert() {
    BackgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        WakeLocks.releaseProximityLock();
        SessionWrapper alertList = AdapterAlertsSw.getSession(AppDefaults.defaultSortOrder());
        assertWithMessage(alertList != null, "null sw??");
        assertWithMessage(alertList != null && alertList.getActionables().size() > 0,
            "no actionables");
        if (alertList != null) {
          long time = System.currentTimeMillis();
          for (SessionWrapper sw : AdapterAlertsSw.getSessions()) {
            sw.advanceOnTimer(time, true);
          }
        }
        WakeLocks.acquireWakeLock(CdApplication.appContext, 11);
        launchAlertActivity();
      }
    });
  }

  @Override
  public String toString() {
    return "Op#" + getOperationId() + " " + hashCode();
  }

  public boolean isMuted() {
    return false;
  }

  public boolean isLoopRingtone() {
    // Looping needs a popup that blocks; without a stored value the loopAlarm default applies.
    if (!shouldShowPopup(true)) {
      return false;
    }
    return proto.hasLoopRingtone() ? proto.getLoopRingtone() : AppDefaults.loopAlarm;
  }

  /**
   * Builds a pending builder in place first, so after this call isBuilder returns false and
   * setters that need the builder will fail their assertion.
   */
  public byte[] toBytes() {
    if (proto instanceof Builder) {
      proto = ((Builder) proto).build();
    }
    return ((OperationPb) proto).toByteArray();
  }

  /**
   * A soft alert needs only a popup; a hard alert also needs the blocking flag. Example: a popup
   * with blocking false gives true for soft and false for hard.
   */
  public boolean shouldShowPopup(boolean isHardAlert) {
    return proto.hasAlertPopup() && (!isHardAlert || proto.getBlocking());
  }

  /**
   * An empty string counts as no ringtone.
   */
  public boolean hasRingtone() {
    return proto.hasRingtone() && !"".equals(proto.getRingtone());
  }

  public long getOperationId() {
    return operationId;
  }

  public void setOperationId(long operationId) {
    this.operationId = operationId;
  }

  public void setRingtone(String url) {
    if (url == null) {
      ((Builder) getBuilder()).clearRingtone();
    } else {
      ((Builder) getBuilder()).setRingtone(url);
    }
  }

  public void setVibrationIndex(int vibrationIndex) {
    ((Builder) getBuilder()).setVibrationIndex(vibrationIndex);
  }

  public void setAlertPopup(AlertPopup.Builder alertPopup) {
    ((Builder) getBuilder()).setAlertPopup(alertPopup);
  }

  // "DFN" stands for the default notification sound, other "DF" values for the default alarm
  public Uri getRingtoneUri() {
    // A stored value not starting with "DF" is parsed as a URI directly; a parse failure, like a
    // missing value, falls through to the preference URI and then to the system default of the
    // same kind.
    if (proto.hasRingtone() && !proto.getRingtone().startsWith("DF")) {
      try {
        return Uri.parse(proto.getRingtone());
      } catch (Exception ex) {
      }
    }
    String uri = "DFN".equals(proto.getRingtone()) ?
        AppPreferences.getInstance().getDefaultNotificationUri() :
        AppPreferences.getInstance().getDefaultAlarmUri();
    if (uri != null) {
      try {
        return Uri.parse(uri);
      } catch (Exception ex) {
      }
    }
    return "DFN".equals(proto.getRingtone()) ?
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) :
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
  }

  /**
   * Returns the stored string unless it is one of the two default markers, in which case the
   * matching preference URI string is returned, which may be null.
   */
  public String getRingtoneName() {
    return proto.hasRingtone() && !"DFA".equals(proto.getRingtone()) &&
        !"DFN".equals(proto.getRingtone()) ?
        proto.getRingtone() :
        "DFN".equals(proto.getRingtone()) ?
            AppPreferences.getInstance().getDefaultNotificationUri() :
            AppPreferences.getInstance().getDefaultAlarmUri();
  }

  public AlertPopup getAlertPopup() {
    return proto.getAlertPopup();
  }

  boolean isButtonRepeatEnabled() {
    return proto.hasAlertPopup() && !proto.getAlertPopup().getButtonRepeatDisabled();
  }

  public long getSnoozeDuration() {
    // A missing popup or a non-positive snooze duration falls back to snoozePeriodMs.
    return proto.hasAlertPopup() && proto.getAlertPopup().getSnoozeDur() > 0 ?
        proto.getAlertPopup().getSnoozeDur() : AppDefaults.snoozePeriodMs;
  }

  /**
   * Replaces the builder with its built message; later edits need getField or copyBuilder to get a
   * builder again.
   */
  private void buildProto() {
    assertWithMessage(proto instanceof Builder, "not builder");
    proto = ((Builder) proto).build();
  }

  boolean hasProto() {
    return proto != null;
  }

  /**
   * Worked out once and cached: 0 when the ringtone URI string contains a colon, such as a content
   * URI, otherwise 1. setSoundType overrides the cached value.
   */
  public int getSoundType() {
    if (soundType == -1) {
      if (getRingtoneUri().toString().contains(":")) {
        soundType = 0;
      } else {
        soundType = 1;
      }
    }
    return soundType;
  }

  public void setSoundType(int soundType) {
    this.soundType = soundType;
    CrashlyticsWrapper.setInt("sound_type", soundType);
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Turns a built message back into a builder first, so message-typed fields return nested
   * builders that can be edited in place; the operation stays a builder afterwards.
   */
  public Object getField(FieldDescriptor field) {
    if (proto instanceof OperationPb) {
      proto = ((Builder) newBuilder((OperationPb) proto));
    }
    return field.getType() == FieldDescriptor.Type.MESSAGE && proto instanceof Builder ?
        ((Builder) proto).getFieldBuilder(field) :
        proto.getField(field);
  }

  public Builder getBuilder() {
    assertWithMessage(proto instanceof Builder, "only builder object may request builder");
    return (Builder) proto;
  }

  /**
   * The stored index, or AppDefaults.defaultSize when none is stored; the result indexes
   * TimingConfig's arrays.
   */
  private int getVibrationIndexOrDefault() {
    return proto.hasVibrationIndex() ? proto.getVibrationIndex() : AppDefaults.defaultSize;
  }

  // Index -2 with a custom pattern means a user-defined vibration
  public boolean isVibrationEnabled() {
    // Example: index 3 is enabled, -1 is not, and -2 is enabled only when a custom pattern is
    // stored.
    return (proto.hasVibrationIndex() && proto.getVibrationIndex() == -2 &&
        proto.hasVibrationCustom()) ||
        (proto.hasVibrationIndex() ? proto.getVibrationIndex() >= 0 :
            AppDefaults.defaultSize >= 0);
  }

  /**
   * For a custom pattern the parsed array is reused until the stored text differs from the cached
   * text; the seeded cache only gives the comparison a non-null value before the first parse. A
   * bad number falls back to the first built-in pattern and pause, and the cache is left as it
   * was, so the parse is tried again on the next call.
   */
  public long[] getVibrationPattern() {
    if (getVibrationIndexOrDefault() == -2 && proto.hasVibrationCustom()) {
      if (cachedVibrationCustom == null) {
        cachedVibrationCustom = "0,90,45,90,45,90,2140";
      }
      if (vibrationPattern == null || !cachedVibrationCustom.equals(proto.getVibrationCustom())) {
        try {
          parsePattern(proto.getVibrationCustom());
          cachedVibrationCustom = proto.getVibrationCustom();
        } catch (NumberFormatException nfe) {
          CrashlyticsWrapper.logException(nfe, null);
          vibrationPattern = TimingConfig.vibrationPatterns[0];
          vibrationDuration = TimingConfig.pauseDurations[0];
        }
      }
      return vibrationPattern;
    }

    return TimingConfig.vibrationPatterns[getVibrationIndexOrDefault()];
  }

  /**
   * Comma-separated milliseconds; the duration is their sum. Example: "0,100,50" gives [0, 100,
   * 50] and 150. Both fields are assigned only after every part parses, so a NumberFormatException
   * leaves the earlier values in place.
   */
  private void parsePattern(String custom) {
    String[] split = custom.split(",");
    long duration = 0;
    long pattern[] = new long[split.length];
    for (int i = 0; i < split.length; i++) {
      pattern[i] = Long.parseLong(split[i]);
      duration += pattern[i];
    }
    vibrationDuration = duration;
    vibrationPattern = pattern;
  }

  /**
   * Calls getVibrationPattern first so the custom duration matches the current pattern text.
   */
  public long getVibrationDuration() {
    if (getVibrationIndexOrDefault() == -2 && proto.hasVibrationCustom()) {
      getVibrationPattern();
      return vibrationDuration;
    }
    return TimingConfig.pauseDurations[getVibrationIndexOrDefault()];
  }

  @Override
  public int fieldNumberToStringRes(int fn) {
    int res = 0;
    switch (fn) {
      case 18:
        res = R.string.wheel_action_field;
        break;
      case 19:
        res = R.string.session_action_field;
        break;
      case 6:
        res = R.string.loop_ringtone_field;
        break;
      case 20:
        res = R.string.talk_field;
        break;
      case 15:
        res = R.string.theme_state_field;
        break;
      case 12:
        res = R.string.generic_command_field;
        break;
      case 1:
        res = R.string.blocking_field;
        break;
      case 17:
        res = R.string.event_visuals_field;
        break;
      case 16:
        res = R.string.alert_field;
        break;
      case 3:
        res = R.string.user_comment_field;
        break;
      case 5:
        res = R.string.ringtone_field;
        break;
      case 9:
        res = R.string.vibration_index_field;
        break;
      case 22:
        res = R.string.volume_field;
        break;
      case 10:
        res = R.string.vibration_custom_field;
        break;
      case 2:
        res = R.string.op_label_field;
        break;
      case 11:
        res = R.string.tick_tock_field;
        break;
      case 13:
        res = R.string.requires_wakeup_field;
        break;
      case 14:
        res = R.string.stickyness_field;
        break;
      case 27:
        res = -123;
        break;
      case 23:
        res = R.string.lock_device_field;
        break;
      case 24:
        res = R.string.screen_timout_field;
        break;
      default:
        logCrashFormat("%s", fn);
    }
    return res;
  }

  @Override
  public String fieldNumberToSvgKey(int fn) {
    String iconKey = null;
    switch (fn) {
      case 6:
      case 13:
      case 11:
      case 3:
      case 2:
      case 14:
      case 10:
      case 19:
      case 18:
      case 23:
      case 12:
      case 15:
        iconKey = "op_problem";
        break;
      case 1:
        iconKey = "block";
        break;
      case 20:
        iconKey = "op_tts";
        break;
      case 16:
        iconKey = "op_alert";
        break;
      case 17:
        iconKey = "visuals";
        break;
      case 5:
        iconKey = "op_note";
        break;
      case 9:
        iconKey = "op_vib";
        break;
      case 24:
        iconKey = "op_screen_timeout";
        break;
      case 22:
        iconKey = "op_volume";
        break;
      case 27:
        logCrashFormat("here?");
        break;
      default:
        logCrashFormat("missing %d", fn);
    }
    return iconKey;
  }

  /**
   * A copy, so edits through the returned builder leave this operation unchanged.
   */
  Builder copyBuilder() {
    return proto instanceof Builder ?
        ((Builder) proto).clone() : newBuilder((OperationPb) proto);
  }

  public void clearField(FieldDescriptor field) {
    getBuilder().clearField(field);
  }

  /**
   * Only bool, int32 and string values are written; message fields are edited through getField
   * instead, and other types are only logged. Needs a builder, as getBuilder asserts.
   */
  public void setField(FieldDescriptor fieldDescriptor, Object value) {
    Builder builder = getBuilder();
    switch (fieldDescriptor.getType()) {
      case BOOL:
        builder.setField(fieldDescriptor, value);
        break;
      case INT32:
        builder.setField(fieldDescriptor, value);
        break;
      case STRING:
        builder.setField(fieldDescriptor, value);
        break;
      case MESSAGE:
        logCrashFormat("tried to set incompatible value %s into %s", value,
            fieldDescriptor.getName());
        break;
      default:
        logCrashFormat(fieldDescriptor.getType().toString());
    }
  }

  public int getStateFlag() {
    return stateFlag;
  }

  public void setStateFlag(int stateFlag) {
    this.stateFlag = stateFlag;
  }

  /**
   * The session is added to the alert list before the launch choice, so the alert screen or a
   * later fireAlert can find it.
   */
  public void handleAlert(Context context, SessionWrapper alertSw) {
    assertWithMessage(alertSw != null && alertSw.getActionables().size() > 0,
        "no actionables: %s", alertSw);
    AdapterAlertsSw.addAlert(alertSw);
    waitForProximity(context);
    if (alertSw == null) {
      Log.e(logTag, "no alerts - do nothing");
      logCrashFormat("huh? this was supposed to be called iff there is a sched! %s",
          AdapterAlertsSw.getAlertList());
      WakeLocks.releaseWakeLock(11);
    } else {
      assertCondition(alertSw.getStartTime() > 0);
    }
  }

  /**
   * Returns true when the alert screen opened at once: the screen is on, animation is off, or no
   * proximity sensor exists. The sensor check runs only when the first two tests fail. Otherwise
   * the proximity lock is held and the listener decides when to fire.
   */
  private boolean waitForProximity(Context context) {
    boolean launchNow;
    if (CompatHelper.isScreenOn(context) || !DebugUtils.animate || !hasProximitySensor()) {
      launchAlertActivity();
      launchNow = true;
    } else {
      WakeLocks.acquireProximityLock();
      registerProximityListener();
      launchNow = false;
    }
    return launchNow;
  }

  private void registerProximityListener() {
    SensorManager sm = (SensorManager) CdApplication.appContext.getSystemService(Context.SENSOR_SERVICE);
    Sensor mProximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    sm.registerListener(proximityListener, mProximity, SensorManager.SENSOR_DELAY_FASTEST);
  }

  /**
   * Reports a sensor only when a default proximity sensor exists and the sensor list is not empty.
   * With none it also turns DebugUtils.animate off, so later calls of waitForProximity skip the
   * sensor check, and drops the proximity lock.
   */
  private boolean hasProximitySensor() {
    SensorManager sm = (SensorManager) CdApplication.appContext.getSystemService(Context.SENSOR_SERVICE);
    Sensor mProximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    boolean hasSensor;
    int count = sm.getSensorList(Sensor.TYPE_PROXIMITY).size();
    if (mProximity == null) {
      DebugUtils.animate = false;
      hasSensor = false;
      WakeLocks.releaseProximityLock();
      CrashlyticsWrapper.setBoolean("proximity", false);
    } else {
      mProximity.getMaximumRange();
      if (count < 1) {
        DebugUtils.animate = false;
        WakeLocks.releaseProximityLock();
        CrashlyticsWrapper.setBoolean("proximity", false);
        hasSensor = false;
      } else {
        hasSensor = true;
      }
    }
    return hasSensor;
  }

  /**
   * Returns without speaking until initTts's callback has marked the engine ready.
   */
  public void speakText(CharSequence text) {
    if (tts == null || !ttsReady) {
      return;
    }
    CompatHelper.speak(tts, text);
  }

  public boolean hasTextToSay() {
    return proto.hasTextToSay();
  }

  /**
   * A stored value wins; otherwise a blocking popup gives 2 and anything else gives 0.
   */
  public int getStickiness() {
    return proto.hasSticky() ? proto.getSticky() : shouldShowPopup(true) ? 2 : 0;
  }

  public String getOpLabel() {
    return proto.getOpLabel();
  }

  boolean hasEventVisuals() {
    return proto.hasEventVisuals();
  }

  EventVisuals getEventVisuals() {
    return proto.getEventVisuals();
  }

  public boolean isBlocking() {
    return proto.getBlocking();
  }

  public void setBlocking(boolean blocking) {
    getBuilder().setBlocking(blocking);
  }

  public boolean isBuilder() {
    return proto instanceof Builder;
  }

  public long getRingtoneDuration() {
    return proto.getRingtoneDuration();
  }

  /**
   * A negative duration clears the field instead of storing it.
   */
  public void setRingtoneDuration(long ringtoneDuration) {
    if (ringtoneDuration < 0) {
      ((Builder) getBuilder()).clearRingtoneDuration();
    } else {
      ((Builder) getBuilder()).setRingtoneDuration(ringtoneDuration);
    }
  }

  public OperationPbOrBuilder getProto() {
    return proto;
  }

  public String getRingtoneLabel() {
    return proto.getRingtoneLabel();
  }

  public void setRingtoneLabel(String label) {
    getBuilder().setRingtoneLabel(label);
  }

  /**
   * True only for the exact "OP_CONT" action.
   */
  public boolean isContinueSession() {
    return proto.hasSessionAction() && "OP_CONT".equals(proto.getSessionAction());
  }

  /**
   * Without a stored value the large constant default is returned.
   */
  public long getTimeToForget() {
    return proto.hasTimeToForget() ? proto.getTimeToForget() : 33000000000000L;
  }

  public String getTextToSay() {
    return proto.getTextToSay();
  }
}
