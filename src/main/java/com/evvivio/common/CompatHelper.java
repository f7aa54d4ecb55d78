/*
 * Gives callers one compatibility entry point. Each method checks Build.VERSION.SDK_INT and
 * forwards to a helper class written for that API range, covering alarms, wake locks, screen
 * state, display size, backgrounds, speech, ringtones and orientation. Many methods use
 * CdApplication.appContext, which must be set before they run. Asynchronous broadcasts follow a
 * fixed order: acquire a wake lock under an index, post the work to a background handler, then
 * release that same index when the callback ends. The display-size methods store width in
 * DebugUtils.maxIndex and height in minIndex.
 */
package com.evvivio.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.evvivio.util.WakeLocks;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.IntentCallback;
import com.melretia.TimingConfig;

import java.util.Locale;

public class CompatHelper {
    protected static final String TAG = CompatHelper.class.getSimpleName();

    /**
     * To cancel an alarm, requestCode and an Intent equal under filterEquals must match those used
     * when it was scheduled, so getBroadcast returns the same PendingIntent. Both the alarm and
     * the PendingIntent are then cancelled. If none exists, flags 0 make a new PendingIntent,
     * which is cancelled at once.
     */
    @SuppressLint("InlinedApi")
    static public void cancelAlarm(Intent intent, int requestCode){
        PendingIntent sender = PendingIntent.getBroadcast(CdApplication.appContext, requestCode, intent, 0);
        AlarmManager alarmManager = (AlarmManager) CdApplication.appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
    }

    /**
     * Before API 23 there is no runtime overlay check, so this reports true.
     */
    static public boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
    }

    /**
     * Acts only on API 9 and below and pairs with resetLegacy. Both go through the single
     * KeyguardBypass instance, so the same object that disabled the keyguard re-enables it.
     */
    public static void initLegacy(Context context) {
        if (android.os.Build.VERSION.SDK_INT <= 9) {
            KeyguardBypass.getInstance().disableKeyguard(context);
        }
    }

    public static void resetLegacy() {
        if (android.os.Build.VERSION.SDK_INT <= 9) {
            KeyguardBypass.getInstance().reenableKeyguard();
        }
    }

    /**
     * On API 17+ returns a freshly generated id and ignores defaultId. Older devices get defaultId
     * back unchanged, so the caller must pick one unique within its layout.
     */
    static public int getViewId(View view, int defaultId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Api17Helper.newViewId() : defaultId;
    }

    /**
     * Unwraps only one ContextThemeWrapper level, and only when the context is not already an
     * Activity. The cast throws ClassCastException if the result is not an AppCompatActivity, for
     * example with a doubly wrapped context or the application context.
     */
    @SuppressLint("NewApi")
    public static AppCompatActivity getAppCompatActivity(Context componentContext) {
        Context base = componentContext;
        if (!(base instanceof Activity) && base instanceof ContextThemeWrapper) {
            base = ((ContextThemeWrapper) base).getBaseContext();
        }
        return (AppCompatActivity) base;
    }

    /**
     * On API 18+ the platform picks the locale's best pattern. Older devices fall back to
     * LocalizedPatternHelper's fixed table for "Hm", "hma", "EHm" and "Ehma".
     */
    static public String getDatePattern(Locale locale, String skeleton) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? DateFormatHelper.getBestPattern(locale, skeleton) : LocalizedPatternHelper.getPattern(locale, skeleton);
    }

    /**
     * Null until the first getCacheDir call, then holds the absolute path for the rest of the
     * process.
     */
    static String cacheDir = null;

    static public String getCacheDir() {
        if (cacheDir == null) {
            // ContextCompat.getNoBackupFilesDir returns a directory that is left out of automatic
            // backup.
            cacheDir = android.support.v4.content.ContextCompat.getNoBackupFilesDir(CdApplication.appContext).getAbsolutePath();
        }
        return cacheDir;
    }

    /**
     * The wake lock is acquired before the work is posted, so the device cannot sleep between this
     * method returning and the background task running. The background task releases the same
     * intentIndex. On Honeycomb+ the receiver must be the one currently inside onReceive, because
     * goAsync is called on it.
     */
    static public void sendBroadcastAsync(final IntentCallback callback, BroadcastReceiver broadcastReceiver, final Context context, final Intent intent, final int intentIndex) {

        WakeLocks.acquireWakeLock(context, intentIndex);
        WakeLocks.checkNoWakeLocks();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            GoAsyncBroadcastHelper.dispatchBroadcastAsync(callback, broadcastReceiver, context, intent, intentIndex);
        } else {
            AsyncBroadcastHelper.dispatchBroadcast(callback, context, intent, intentIndex);
        }
    }

    /**
     * On API 11+ the bitmap is handed to the decoder for reuse and the recycle flag is ignored.
     * Below that, a non-null bitmap is recycled only when recycle is true.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static public void setInBitmap(BitmapFactory.Options options, Bitmap bitmap, boolean recycle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            GoAsyncBroadcastHelper.setInBitmap(options, bitmap);
        } else if (recycle && bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Uses PowerStates.isScreenInteractive from API 20 and ScreenStateHelper.isScreenOn below
     * that.
     */
    static public boolean isScreenOn(final Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? PowerStates.isScreenInteractive(powerManager) : ScreenStateHelper.isScreenOn(powerManager);
    }

    /**
     * Portrait passes true to setFullscreen. Landscape, square or undefined orientation passes
     * false.
     */
    public static void updateOrientationLock(Activity activityContext) {
        int callingOrientation = activityContext.getResources().getConfiguration().orientation;

        if (callingOrientation == Configuration.ORIENTATION_PORTRAIT) {
            CompatHelper.setFullscreen(activityContext, true);
        } else {
            CompatHelper.setFullscreen(activityContext, false);
        }
    }

    @SuppressLint("NewApi")
    static public void updateAppWidgetOptions(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Api16Helper.loadWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
        }
    }

    /**
     * removeCallbacks comes first, so calling this again with the same runnable reschedules it
     * instead of queuing it twice.
     */
    static public void postDelayed(View timeView, Runnable runnable, long millis) {
        timeView.removeCallbacks(runnable);
        if (millis <= 64) { // very short delays run on the next animation frame
            ViewCompat.postOnAnimation(timeView, runnable);
        } else {
            // Posts 64 ms early. For example, a 1000 ms request is posted for 936 ms.
            ViewCompat.postOnAnimationDelayed(timeView, runnable, millis - 64);
        }
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * API 21+ goes through LollipopCompat.releaseWakeLock; older devices release the lock
     * directly.
     */
    static public void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            LollipopCompat.releaseWakeLock(wakeLock);
        } else {
            wakeLock.release();
        }
    }

    /**
     * Returns without scheduling when DebugUtils.screenOn is set and the time is under 60000 ms
     * away. For example, now+30000 is skipped, and so is any past time, because the difference is
     * negative. Otherwise all paths use RTC_WAKEUP: AlarmHelper below 19, ExactAlarms.setExact2 on
     * 19–20, LollipopCompat.setAlarmClock2 on 21–22 and IdleAlarms.setExactWhileIdle on 23+.
     */
    static public void scheduleBroadcast(long alarmTimeT, Intent intent, int requestCode, int flags) {
        if (DebugUtils.screenOn && alarmTimeT - System.currentTimeMillis() < 60000) {
            return;
        }

        PendingIntent editor = PendingIntent.getBroadcast(CdApplication.appContext, requestCode, intent, flags);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AlarmHelper.setAlarm(CdApplication.appContext, alarmTimeT, editor);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ExactAlarms.setExact2(CdApplication.appContext, AlarmManager.RTC_WAKEUP, alarmTimeT, editor);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LollipopCompat.setAlarmClock2(CdApplication.appContext, AlarmManager.RTC_WAKEUP, alarmTimeT, editor);
        } else {
            IdleAlarms.setExactWhileIdle(CdApplication.appContext, AlarmManager.RTC_WAKEUP, alarmTimeT, editor);
        }
    }

    /**
     * API 21+ goes through LollipopCompat.setRingtoneLegacyStreamType, older devices through
     * SpeechAndRingtones.
     */
    public static void setRingtoneStream(Ringtone notificationSound, int audioStream) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            LollipopCompat.setRingtoneLegacyStreamType(notificationSound, audioStream);
        } else {
            SpeechAndRingtones.setRingtoneStreamType(notificationSound, audioStream);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Api16Helper.setViewBackground(view, drawable);
        } else {
            ViewBackgroundHelper.setBackground(view, drawable);
        }
    }

    /**
     * Does nothing below API 11, where BitmapFactory.Options has no inMutable field.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static public void setInMutable(BitmapFactory.Options options, boolean inMutable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            GoAsyncBroadcastHelper.setInMutable(options, inMutable);
    }

    /**
     * Passes the orientation value to LollipopCompat.setNavigationBarColor2 on API 21+ and does
     * nothing on older devices.
     */
    public static void setOrientationLock(Activity callingContext, int callingOrientation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopCompat.setNavigationBarColor2(callingContext, callingOrientation);
        }
    }

    /**
     * Gingerbread+ uses OrientationCompat.setSensorOrientation, older devices
     * OrientationLock.setPortraitOrientation, each given the same flag.
     */
    public static void setFullscreen(Activity activity, boolean isFullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            OrientationCompat.setSensorOrientation(activity, isFullscreen);
        } else {
            OrientationLock.setPortraitOrientation(activity, isFullscreen);
        }
    }

    /**
     * Always uses TimingConfig.primaryId as the request code with FLAG_ONE_SHOT, so the
     * PendingIntent can fire only once. Unlike scheduleBroadcast, it has no screen-on shortcut,
     * and API 23+ takes the same LollipopCompat path as 21–22.
     */
    static public void scheduleService(long alarmTimeT, Intent iDac) {
        PendingIntent editor = PendingIntent.getService(CdApplication.appContext, TimingConfig.primaryId, iDac, PendingIntent.FLAG_ONE_SHOT);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AlarmHelper.setAlarm(CdApplication.appContext, alarmTimeT, editor);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ExactAlarms.setExact2(CdApplication.appContext, AlarmManager.RTC_WAKEUP, alarmTimeT, editor);
        } else {
            LollipopCompat.setAlarmClock2(CdApplication.appContext, AlarmManager.RTC_WAKEUP, alarmTimeT, editor);
        }
    }

    /**
     * Passes addFlags to LollipopCompat.setStatusBarColor2 on API 21+ and does nothing on older
     * devices.
     */
    public static void setWindowFlags(Activity activity, int addFlags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopCompat.setStatusBarColor2(activity, addFlags);
        }
    }

    /**
     * Below API 16, RemoteViews can only reach the view's one-argument setTextSize through
     * setFloat, with the size multiplied by DebugUtils.scale. For example, 14 with a scale of 2.0
     * passes 28.
     */
    static public void setTextSize(RemoteViews updateViews, int viewId, int textSizeSp) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            updateViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        } else {
            updateViews.setFloat(viewId, "setTextSize", textSizeSp * DebugUtils.scale);
        }
    }

    /**
     * All three paths write the display width into DebugUtils.maxIndex and the height into
     * minIndex. API 17+ reads metrics, API 13–16 reads getSize, and older devices use the
     * deprecated getters.
     */
    @SuppressLint("NewApi")
    static public void updateDisplaySize() {
        WindowManager wm = (WindowManager) CdApplication.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Api17Helper.readDisplayMetrics(display);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplaySizeCompat.readDisplaySize(display);
        } else {
            LegacyDisplaySize.updateScreenSize(display);
        }
    }

    /**
     * API 21+ goes through LollipopCompat.speakUtterance, older devices through
     * SpeechAndRingtones.speakOnNotificationStream.
     */
    public static void speak(TextToSpeech textToSpeech, CharSequence text) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            LollipopCompat.speakUtterance(textToSpeech, text);
        } else {
            SpeechAndRingtones.speakOnNotificationStream(textToSpeech, text);
        }
    }
}
