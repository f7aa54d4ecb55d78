/*
 * Static helpers for a session-based Android app that route work through two weakly held Handlers,
 * one for alerts and one for sessions. Each must be registered before messages reach it, and a
 * send with no handler registered is dropped or reports false. saveSession marks a session busy,
 * persists it on BackgroundHandler, and then posts update messages to the session handler.
 * postMessage is the single path that builds every Message. Other helpers build clock formats,
 * dialogs, popup menus, battery, screen and storage queries, a feedback email and a share intent.
 * The instance methods, reached through getInstance, cover toasts, confirm dialogs, version codes
 * and Wi-Fi state.
 */
package com.evvivio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evvivio.common.CompatHelper;
import com.melretia.SessionEvent;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.UXReceiver;
import com.melretia.model.AnalyticsLogger;
import com.melretia.model.EventNames;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.SessionCache;
import com.melretia.ui.PickerSource;
import com.melretia.ui.roboto.RobotoTextClock;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

public class SessionUtil {
    /**
     * Tag for every Log call in this class.
     */
    private static final String logTag = SessionUtil.class.getSimpleName();

    /**
     * Held weakly so a registered handler's owner can still be collected; sends check both that
     * this reference is set and that it still yields a Handler.
     */
    private static WeakReference<Handler> alertHandler = null;
    /**
     * Lazily created singleton returned by getInstance.
     */
    private static SessionUtil inst = null;
    /**
     * Target of every sendSessionMessage and sendSessionMessageDelayed call; while null, those
     * calls return false without posting.
     */
    private static WeakReference<Handler> sessionHandler = null;
    /**
     * Keeps the last toast shown by showMessage.
     */
    Toast toast = null;

    /**
     * Appends "[" + session dump + installer tag + "]": " GP" when installed by the Play Store
     * package, " M" when no installer is recorded, otherwise the installer's package name. An
     * exception only prints its trace, and the closing bracket is still appended.
     */
    protected static void appendAppInfo(final StringBuilder sb) {
        sb.append('[');
        try {
            SessionDatabase.getInstance().dumpSessions(sb);
            final String installer =
                    CdApplication.appContext.getPackageManager().getInstallerPackageName("com.melretia.presenter");
            if ("com.android.vending".equals(installer)) {
                sb.append(" GP");
            } else if (null == installer) {
                sb.append(" M");
            } else {
                sb.append(" ").append(installer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sb.append(']');
    }

    /**
     * Appends pixel size, scale, and then size in inches, e.g. maxIndex 1920, minIndex 1080, scale
     * 3 gives "1920x1080/3.0 ~ 4.0x2.25/4.59". Any exception appends "E" in place of the rest.
     */
    private static void appendScreenInfo(final StringBuilder sb) {
        try {
            // Refreshes the DebugUtils display values before they are read.
            CompatHelper.updateDisplaySize();
            sb.append(DebugUtils.maxIndex);
            sb.append('x');
            sb.append(DebugUtils.minIndex);
            sb.append('/');
            sb.append(DebugUtils.scale);
            sb.append(" ~ ");

            // Pixels divided by scale*160 (density in dots per inch) gives inches; with 1080 and
            // scale 3 that is 1080/480 = 2.25.
            final float ww = DebugUtils.minIndex / (DebugUtils.scale * 160);
            final float hh = DebugUtils.maxIndex / (DebugUtils.scale * 160);
            // Diagonal rounded to two decimals: sqrt(4.0² + 2.25²) = 4.589..., then
            // round(458.9)/100 = 4.59.
            final float diagonal = Math.round(100 * (double) Math.sqrt(ww * ww + hh * hh)) / 100f;

            sb.append(Math.round(hh * 100) / 100f);
            sb.append('x');
            sb.append(Math.round(ww * 100) / 100f);
            sb.append('/');
            sb.append(diagonal);
        } catch (Exception e2) {
            sb.append('E');
            Log.e(logTag, "build email", e2);
        }
    }

    @Deprecated
    public static void checkThread(boolean shouldBeMainThread) {
        // Asserts through DebugUtils, using getThreadKind's 1 (main) or 2 (other).
        if (shouldBeMainThread) {
            DebugUtils
                    .assertWithMessage(getThreadKind() == 1, "not main thread!");
        } else {
            DebugUtils
                    .assertWithMessage(getThreadKind() == 2, "main thread!");
        }
    }

    /**
     * Returns white for colours whose relative luminance is below 0.5 and black otherwise, so dark
     * navy gets white text and pale yellow gets black.
     */
    public static int contrastingTextColor(final int textcolor) {
        final double dluminance = android.support.v4.graphics.ColorUtils.calculateLuminance(textcolor);
        final int contractingColor = dluminance < 0.5 ? Color.WHITE : Color.BLACK;
        return contractingColor;
    }

    /**
     * Reads the sticky battery broadcast; registerReceiver with a null receiver returns the last
     * ACTION_BATTERY_CHANGED intent without subscribing.
     */
    public static void checkPowerStatus(Context context) {
        Intent iFilter = new Intent("android.intent.action.BATTERY_CHANGED");
        Intent intent = context.registerReceiver(null, new IntentFilter(iFilter.getAction()));
        int iStatus = intent.getIntExtra("plugged", -1);
        // Stores battery percent as round(level*100/scale), e.g. level 45 of scale 50 gives 90.
        DebugUtils.lastIndex = Math.round((intent.getIntExtra("level", -1) * 100) / ((float) intent.getIntExtra("scale", -1)));
        Log.v(logTag, "checkPowerStatus: S.sBatteryPercent=" + DebugUtils.lastIndex);
        boolean plugged;
        // BatteryManager defines plugged 1 as AC and 2 as USB; any other value, including wireless
        // or the -1 default, counts as unplugged.
        if (iStatus == 1 || iStatus == 2) {
            plugged = true;
        } else {
            plugged = false;
        }
        DebugUtils.needsRedraw = plugged;
    }

    /**
     * Returns dp times DebugUtils.scale, e.g. 16 dp at scale 2.0 gives 32.0. When an app context
     * exists, it also asserts that this matches the platform's applyDimension result.
     */
    public static float dpToPx(final int dp) {
        if (null != CdApplication.appContext) {
            final float getpx =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, CdApplication.appContext.getResources().getDisplayMetrics());
            final float gettedpx = ((float) dp) * DebugUtils.scale;
            DebugUtils.assertWithMessage(getpx == gettedpx, "%s is supposed to be == %s",
                    getpx, gettedpx);
        }
        return ((float) dp) * DebugUtils.scale;
    }

    public static CharSequence buildClockFormat(final int clockSize) {
        String format;
        final String pattern = CompatHelper.getDatePattern(Locale.getDefault(), "hma");
        if (clockSize <= 0) {
            pattern.replaceAll("a", "").trim();
        }
        format = pattern.replaceAll(" ", "\u200A");
        CharSequence chars = format;
        final int indexOfAm = format.indexOf('a');
        // Without an 'a' in the pattern, the plain String is returned and no spans are added.
        if (indexOfAm != -1) {
            Spannable sb = new SpannableString(format);
            // Flag 0x21 is Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, and StyleSpan(0) is the normal
            // style. AbsoluteSizeSpan takes clockSize in pixels, so the marker can be sized apart
            // from the digits.
            sb.setSpan(new StyleSpan(0), indexOfAm, indexOfAm + 1, 0x21);
            sb.setSpan(new AbsoluteSizeSpan(clockSize), indexOfAm, indexOfAm + 1, 0x21);
            sb.setSpan(new TypefaceSpan("sans-serif"), indexOfAm, indexOfAm + 1, 0x21);
            chars = sb;
        }
        return chars;
    }

    /**
     * Locale-specific 24-hour hour:minute pattern, used by setClockFormat for the 24-hour mode.
     */
    public static CharSequence getDefaultClockFormat() {
        return CompatHelper.getDatePattern(Locale.getDefault(), "Hm");
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SessionUtil getInstance() {
        if (inst == null) {
            inst = new SessionUtil();
        }
        return inst;
    }

    // 1 on the main thread, 2 on any other thread
    public static int getThreadKind() {
        return Looper.getMainLooper().equals(Looper.myLooper()) ? 1 : 2;
    }

    /**
     * Always returns 0.
     */
    public int getZeroValue() {
        return 0;
    }

    /**
     * Posts message 270 with no payload and no delay to the session handler. With zero delay
     * postMessage does not replace earlier pending 270 messages.
     */
    public static void notifyRefresh() {
        sendSessionMessage(270, null, 0);
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideKeyboard(View et) {
        ((InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);
    }

    /**
     * Returns true only when the sticky battery intent reports status 2 (BatteryManager's
     * charging). It mirrors that result into DebugUtils.needsRedraw, which checkPowerStatus also
     * writes from the plugged state.
     */
    public static boolean updateChargingState() {
        boolean charging = true;
        int status = CdApplication.appContext.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("status", -1);
        switch (status) {
            case 2:
                DebugUtils.needsRedraw = true;
                break;
            default:
                DebugUtils.needsRedraw = false;
                charging = false;
                break;
        }
        return charging;
    }

    /**
     * "mounted" and "mounted_ro" are the Environment states for read-write and read-only media;
     * both count as available.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (state.equals("mounted") || state.equals("mounted_ro")) {
            return true;
        }
        return false;
    }

    public static long maxLong(long a, long b) {
        return a > b ? a : b;
    }

    // returns the largest of the three values
    public static long clampLong(long init, long lower, long upper) {
        // For example (5, 9, 7): 5 > 9 fails, so it returns the larger of 7 and 9, which is 9.
        return init > lower ? init > upper ? init : upper : upper > lower ? upper : lower;
    }

    /**
     * Largest of four values, e.g. (3, 8, 6, 1) gives max(8, 6) = 8.
     */
    public static long maxOfPairs(long a, long b, long c, long d) {
        return maxLong(maxLong(a, b), maxLong(c, d));
    }

    /**
     * Hex string of the MD5 digest of input, built byte by byte with Integer.toHexString on the
     * unsigned byte value. Returns "" when the platform has no MD5 provider.
     */
    public static String md5Hex(byte[] input) {
        String hex;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input);
            final byte[] digest = md.digest();
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hexString.append(Integer.toHexString(digest[i] & 0xff));
            }
            hex = hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            hex = "";
        }
        return hex;
    }

    /**
     * Shows a dialog pre-filled with the session's label. On OK it trims the text, sets it as the
     * label with the caller's source, and saves through saveSession without a schedule refresh. A
     * null session does nothing.
     */
    public static void showEditLabelDialog(final Activity activity, final SessionWrapper session, final int source) {
        DebugUtils.logMessage("edit label: " + session);
        if (null != session) {
            String existingLabel = session.getLabel();
            session.getInterval();
            final EditText input = new EditText(activity);
            input.setText(existingLabel);
            session.getPbKey();
            new android.support.v7.app.AlertDialog.Builder(activity).setTitle(ResStrings.getString(R.string.set_label)).setView(input).setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    DebugUtils.logMessage("dialog onClick(" + whichButton + ") title ");
                    // The session must already have a nonzero pbKey when OK is pressed.
                    DebugUtils.assertWithMessage(session.getPbKey() != 0, "already in edit mode..%s (%s)", session.getPbKey(), session.debugId());

                    final String value = input.getText().toString().trim();
                    session.setLabel(value, false, source);
                    SessionUtil.saveSession(activity, session, source, false);
                }
            }).setNegativeButton(activity.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog1, int whichButton) {
                    DebugUtils.logMessage("dialog onClick(" + whichButton + ") does nothing ");
                }
            }).show();
            // Focus is requested after show() so the text field is the active input when the
            // dialog appears.
            input.requestFocus();
        }
    }

    /**
     * Shows an integer-only number picker bounded by pickerSource's min and max; visibility 8 is
     * View.GONE, hiding the sign and decimal keys. The chosen value is truncated to int and handed
     * back through setPickerValue with a null second argument.
     */
    public static void showNumberPicker3(final android.support.v4.app.FragmentManager fm,
                                         final PickerSource pickerSource, final String title) {
        final com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder picker =
                new com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder().setFragmentManager(fm).setStyleResId(
                        R.style.BetterPickersDialogFragment).setPlusMinusVisibility(8).setDecimalVisibility(8).setLabelText(
                        title).setMinNumber(
                        new BigDecimal(pickerSource.getMinValue())).setMaxNumber(
                        new BigDecimal(pickerSource.getMaxValue()));
        picker.addNumberPickerDialogHandler(new com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
            public void onDialogNumberSet(final int i,
                          final BigInteger bigInteger, final double d,
                          final boolean isNegative, final BigDecimal bigDecimal) {
                pickerSource.setPickerValue(bigDecimal.intValue(), null);
            }
        });
        picker.show();

    }

    /**
     * Posts message 243 carrying the action in arg1 and the session as obj, with ts -3 and replace
     * on. For states 31 and 41 it first fetches the session again from SessionCache and posts the
     * fetched copy from the callback, so that post happens later and may not happen at all.
     */
    public static void sendSessionAction(final SessionWrapper ses, final int action) {
        if (ses.getState() == 31 || ses.getState() == 41) {
            assert false : "ever here?";
            SessionCache.fetchSession(ses.getTimerId(), new SessionCache.SessionCallback() {
                @Override
                public void onFound(final SessionWrapper status) {
                    DebugUtils.assertWithMessage(status.getPbKey() > 0, "%s", status);
                    SessionUtil.sendSessionMessageDelayed(243, action, 0, null, -3, status, 0, true);
                }

                @Override
                public void onNotFound(final long softKey) {
                    DebugUtils.logCrashFormat("huh? %d", softKey);
                }
            });
        } else {
            sendSessionMessageDelayed(243, action, 0, null, -3, ses, 0, true);
        }
    }

    /**
     * Copies each field the capsule carries onto the wrapper. The asserts expect six fields to be
     * present, but creation time may be missing, and each setter still runs only when its field is
     * set. A null capsule does nothing.
     */
    public static void applyCapsule(final SessionWrapper sessionWrapper, final PBL.SessionCapsule c) {
        if (null != c) {
            DebugUtils.assertCondition(c.hasStartTime());
            DebugUtils.assertCondition(c.hasDueTime());
            DebugUtils.assertCondition(c.hasCycleNumber());
            DebugUtils.assertCondition(c.hasExpiration());
            DebugUtils.assertCondition(c.hasInterval());
            DebugUtils.assertCondition(c.hasStartTimeTheoretical());
        }
        if (null != c) {
            if (c.hasStartTime()) {
                sessionWrapper.setStartTime(c.getStartTime());
            }
            if (c.hasStartTimeTheoretical()) {
                sessionWrapper.setTheoreticalStart(c.getStartTimeTheoretical());
            }
            if (c.hasInterval()) {
                sessionWrapper.setInterval(c.getInterval());
            }
            if (c.hasDueTime()) {
                // The due time is applied after start, theoretical start and interval, and the
                // true flag is passed to updateDue.
                sessionWrapper.updateDue(c.getDueTime(), true);
            }
            if (c.hasCycleNumber()) {
                sessionWrapper.setCycleNumber(c.getCycleNumber());
            }
            if (c.hasExpiration()) {
                sessionWrapper.setExpiration(c.getExpiration());
            }
            if (c.hasCreationTs()) {
                sessionWrapper.setCreationTs(c.getCreationTs());
            }
        }
    }

    /**
     * Shows the session operations popup for a view. A zero pbKey on the model logs a crash and
     * shows a toast instead of the menu.
     */
    public static void showSessionMenu(final View v, final SessionWrapper sw, final SessionModel model,
                                       final int source, final boolean inPanel) {

        final PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.session_operations_menu);

        final Menu menu1 = popup.getMenu();

        if (model.getPbKey() == 0) {
            DebugUtils.logCrashFormat("(why is pbKey 0?) %s  .. sw=%s", model, sw);
        }
        if (model.getPbKey() == 0) {
            Toast.makeText(v.getContext(), "Sorry, can't show session options.\nPlease restart the app to fix this...", Toast.LENGTH_LONG).show();
        } else {
            // One timestamp for the whole visibility pass, so every item is judged at the same
            // instant.
            final long ts = System.currentTimeMillis();
            for (int i = 0; i < menu1.size(); i++) {
                // The final false makes onMenuActionClickedRoot run as a query; a negative return
                // hides that item. The click listener below calls it again with true to perform
                // the action.
                int returnCode = model.onMenuActionClickedRoot(v.getContext(), menu1.getItem(i), sw, model, source, ts, inPanel, false);
                if (returnCode < 0) {
                    menu1.getItem(i).setVisible(false);
                }
            }
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    long anotheTran = System.currentTimeMillis();
                    DebugUtils.logMessage("onMenuItemClick(" + item.toString() + ") @" + anotheTran);
                    model.onMenuActionClickedRoot(v.getContext(), item, sw, model, source, anotheTran, inPanel, true);
                    return true;
                }
            });
        }
    }

    /**
     * Builds and shows a yes/no dialog. Only "yes" runs onConfirm, before dismissing, and "no"
     * just dismisses.
     */
    public void showConfirmDialog(final Context context,
                                  final String title, final String message,
                                  final Runnable onConfirm) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ResStrings.getString(R.string.response_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        onConfirm.run();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(ResStrings.getString(R.string.response_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Finishes the activity when CompatHelper reports the screen is off.
     */
    public static void finishIfUnavailable(Activity activity) {
        if (!CompatHelper.isScreenOn(activity)) {
            activity.finish();
        }
    }

    /**
     * Replaces the alert handler reference without clearing the previous handler's pending
     * messages. A null handler fails at handler.hashCode() in the assert message.
     */
    @SuppressLint({"HandlerLeak"})
    public static void registerAlertHandler(Handler handler) {
        Log.v(logTag, "registerHandler " + handler);
        alertHandler = new WeakReference<>(handler);
        DebugUtils.assertWithMessage(alertHandler != null, "h was " + handler + " #" + handler.hashCode());
        DebugUtils.assertWithMessage(alertHandler.get() != null, "h was " + handler + " #" + handler.hashCode());
    }

    /**
     * Clears any earlier weak reference before storing the new one, so later sends go only to this
     * handler.
     */
    @SuppressLint({"HandlerLeak"})
    public static void registerSessionHandler(Handler handler) {
        Log.v(logTag, "registerHandler " + handler);
        if (sessionHandler != null) {
            sessionHandler.clear();
        }
        sessionHandler = new WeakReference<>(handler);
        DebugUtils.assertCondition(sessionHandler != null);
        DebugUtils.assertCondition(sessionHandler.get() != null);
    }

    /**
     * Persists a session on BackgroundHandler. The loaded flag works as a busy guard: a call while
     * a save is pending returns at once, and the flag is cleared only on the last line of the
     * background runnable. Afterwards it posts 248 with the session key to the session handler.
     */
    public static void saveSession(final Context context, final SessionWrapper sessionWrapper, final int source, final boolean shouldRefresh) {
        if (sessionWrapper.isLoaded()) {
            return;
        }
        sessionWrapper.setLoaded(true);
        BackgroundHandler.post(new Runnable() {
            public void run() {
                final SessionModel pb = sessionWrapper.getPb();

                // Key used for cache lookup, the refresh pass and the final 248 message; it may be
                // replaced by the wrapper's key after a database save.
                long sessionKey = pb.getBestPbKey();
                if (pb.isDirty()) {
                    final PB.SessionPb cached = SessionCache.getCachedPb(sessionKey);
                    if (null != cached) {
                        final PB.TimeDef cachedTimedef = cached.getSessionTimeDef();
                        final PB.TimeDef pbTimeDef = pb.getPbOrBuilder().getSessionTimeDef();
                        // When the cached copy has the same time definition and the key is above
                        // 5, the key is set without side effects and the wrapper is updated from
                        // the original proto before saving.
                        if (pbTimeDef.equals(cachedTimedef) && sessionKey > 5) {
                            final PB.TimeToDef l = cachedTimedef.getTimeToDef();
                            final PB.TimeToDef r = pbTimeDef.getTimeToDef();
                            DebugUtils.assertWithMessage(r.equals(l), "supposed to be identical: %s AND %s", r, l);
                            DebugUtils.assertWithMessage(r.getInstanceTs() == l.getInstanceTs(), "supposed to be identical: %s AND %s", r, l);
                            DebugUtils.assertWithMessage(r.getInstanceCycle() == l.getInstanceCycle(), "supposed to be identical: %s AND %s", r, l);
                            DebugUtils.assertWithMessage(r.getRRule() == l.getRRule(), "supposed to be identical: %s AND %s", r, l);
                            DebugUtils.assertWithMessage(r.getRRule() == l.getRRule(), "supposed to be identical: %s AND %s", r, l);
                            DebugUtils.assertWithMessage(r.getSerializedSize() == l.getSerializedSize(), "supposed to be identical: %s AND %s", r, l);
                            pb.setPbKey_NoSideEffects(sessionKey, 0);
                            sessionWrapper.onSessionUpdate(sessionKey, pb.getOrigPbOrBuilt(), pb);
                        }
                    }
                    // A start time of -1 takes the else branch, which goes through a UX call
                    // instead of a direct save.
                    if (sessionWrapper.getStartTime() != -1) {
                        if (shouldRefresh) {
                            sessionWrapper.rebuildSchedules(System.currentTimeMillis(), true);
                        }
                        // After the database save the wrapper's pbKey is re-read, since it is used
                        // as the key for the rest of this run.
                        SessionDatabase.getInstance().saveSession(sessionWrapper, false);
                        sessionKey = sessionWrapper.getPbKey();
                        DebugUtils.assertWithMessage(sessionKey != 0, "%s", sessionWrapper);
                        if (sessionWrapper.isActive()) {
                            SessionCache.rescheduleAlarms(System.currentTimeMillis());
                        }
                        // Source 990 suppresses the 265 message; other sources must be positive,
                        // because sendSessionMessageDelayed asserts n > 0 for 265.
                        if (source != 990) {
                            SessionUtil.sendSessionMessageDelayed(265, source, 0, null, -3, sessionWrapper, 0, true);
                        }
                        // Sends a UX call with user action 19 and the current time.
                        sendTimestampCall(CdApplication.appContext);
                    } else {
                        final PBL.SessionCapsule.Builder capsule = PBL.SessionCapsule.newBuilder();
                        // For "st_interval" sessions the proto's time definition is replaced by a
                        // single duration equal to the interval in milliseconds, and the same
                        // interval goes into the capsule.
                        if (sessionWrapper.getSessionType().equals("st_interval")) {
                            final PB.DurationByFields.Builder duration = PB.DurationByFields.newBuilder();
                            duration.setMilliseconds(sessionWrapper.getInterval());
                            final PB.TimeDef.Builder byDuration = PB.TimeDef.newBuilder().setDurationByFields(duration);
                            DebugUtils.assertWithMessage(pb.getSessionTimeDefCount() <= 1, "todo: support more than one time def here. %s", pb);
                            pb.setSessionTimeDef(byDuration);
                            capsule.setInterval(sessionWrapper.getInterval());
                        }
                        SessionDatabase.getInstance().saveSessionPb(null, pb, 0);
                        sessionWrapper.setPbWrapper(pb);
                        sessionKey = sessionWrapper.getPbKey();
                        DebugUtils.assertWithMessage(sessionKey != 0, "%s", sessionWrapper);
                        // UX call for user action 15 with session id -1 and event type 1, carrying
                        // the built proto, a capsule with due time and cycle number (asserted
                        // positive), the base pbKey and timestamp 123.
                        final PBL.UxCall.Builder uxcall = PBL.UxCall.newBuilder().setUserAction(15).setSessionId(-1).setSessionPb(pb.getPbBuilt()).setEventType(1);
                        capsule.setDueTime(sessionWrapper.getDueTime());
                        DebugUtils.assertWithMessage(sessionWrapper.getCycleNumber() > 0, "%s", sessionWrapper);
                        capsule.setCycleNumber(sessionWrapper.getCycleNumber());
                        uxcall.setSessionCapsule(capsule);
                        uxcall.setBaseSessionPbKey(pb.getPbKey());
                        uxcall.setTimestamp(123);
                        UXReceiver.sendUxCall(CdApplication.appContext, uxcall.build());
                    }
                } else {
                    // A session that is not dirty is not written; the cache's sentinel key is set
                    // and the 265 message still goes out unless source is 990.
                    SessionCache.sentinelKey = -2222222222L;
                    if (source != 990) {
                        SessionUtil.sendSessionMessageDelayed(265, source, 0, null, -3, sessionWrapper, 0, true);
                    }
                }

                // Other active sessions with the same key but a different start time rebuild their
                // schedules with the same timestamp, so all of them agree with the saved
                // definition.
                if (shouldRefresh) {
                    final long ts = System.currentTimeMillis();
                    final android.support.v4.util.LongSparseArray<SessionWrapper> active = SessionCache.getActiveSessions();
                    for (int i = 0; i < active.size(); i++) {
                        final SessionWrapper value = active.valueAt(i);
                        if (value.getPbKey() == sessionKey && value.getStartTime() != sessionWrapper.getStartTime()) {
                            value.rebuildSchedules(ts, false);
                        }
                    }
                }
                DebugUtils.assertWithMessage(sessionKey != 0, "after saveSessionWithComplexities: %s", sessionWrapper);
                // The key is autoboxed as a Long in the message's obj.
                SessionUtil.sendSessionMessage(248, sessionKey, 0);
                sessionWrapper.setLoaded(false);
            }
        });
    }

    /**
     * The payload must be null, a SessionEvent or a UxCall. With no alert handler registered, the
     * message is dropped.
     */
    public static void sendAlertMessage(int what, int user_which, String s0, Object obj, long ts) {
        // Posts with arg1 0, arg2 user_which, no delay and replace off, so repeated alerts queue
        // up.
        DebugUtils.assertWithMessage(obj == null || (obj instanceof SessionEvent) || (obj instanceof PBL.UxCall), "%s", obj);
        if (alertHandler != null) {
            postMessage(alertHandler, what, 0, user_which, s0, ts, obj, 0, false);
        }
    }

    /**
     * Drops every pending callback and message on the alert handler and forgets it, so later
     * sendAlertMessage calls are no-ops until a new registration.
     */
    public static void unregisterAlertHandler() {
        Log.d(logTag, "unregisterAlertHandler");
        if (alertHandler != null) {
            final Handler alertHandler2 = alertHandler.get();
            if (alertHandler2 != null) {
                alertHandler2.removeCallbacksAndMessages(null);
            }
            alertHandler.clear();
            alertHandler = null;
        }
    }

    /**
     * Acts only when h is the currently registered handler. An owner unregistering after a newer
     * handler was registered leaves the newer one and its queue alone.
     */
    public static void unregisterSessionHandler(final Handler h) {
        if (sessionHandler != null) {
            final Handler oldHandler = sessionHandler.get();
            if (oldHandler == null || oldHandler != h) {
                return;
            }
            oldHandler.removeCallbacksAndMessages(null);
            sessionHandler.clear();
            sessionHandler = null;

        }
    }

    /**
     * Builds and sends one Message: what, obj, arg1 = arg0, arg2 = arg1, with string under data
     * key "s0" and ts under "ts" (each only when set). Returns false when the weak reference has
     * been cleared.
     */
    private static boolean postMessage(final WeakReference<Handler> sh, final int what, final int arg0, final int arg1, final String string, final long ts, final Object obj, final long delay, final boolean replace) {
        // Every message except 265 must carry a nonzero ts; the -3 used by callers passes this
        // check.
        if (what != 265) {
            DebugUtils.assertWithMessage(ts != 0, "need a valid ts %s", EventNames.eventName(what));
        }
        final Handler handler1 = sh.get();
        boolean posted = false;
        if (!(handler1 == null)) {
            final Message obtain = Message.obtain();
            obtain.what = what;
            obtain.obj = obj;
            obtain.arg1 = arg0;
            obtain.arg2 = arg1;
            if (null != string) {
                obtain.getData().putString("s0", string);
            }
            if (0 != ts) {
                obtain.getData().putLong("ts", ts);
            }
            obtain.getWhen();
            // With replace on and a positive delay, all pending messages with the same what are
            // removed first, so only the newest one fires. With zero delay, duplicates stay
            // queued.
            if (replace && delay > 0 && handler1.hasMessages(obtain.what)) {
                handler1.removeMessages(obtain.what);
            }
            handler1.sendMessageDelayed(obtain, delay);
            posted = true;
        }
        return posted;
    }

    /**
     * Stamps the message with the current time, leaves arg1 and arg2 at 0 and turns replacement
     * on.
     */
    public static boolean sendSessionMessage(final int n, final Object o, final long delay) {
        if (sessionHandler != null) {
            return postMessage(sessionHandler, n, 0, 0, null, System.currentTimeMillis(), o, delay, true);
        }
        return false;
    }

    /**
     * Same route as sendSessionMessage, but the caller supplies the args, string, ts and
     * replacement. For 265 the n argument, placed in arg1, must be positive.
     */
    public static boolean sendSessionMessageDelayed(final int what, final int n, final int sw, final String string, final long ts, final Object o, final long delay, boolean replace) {
        if (what == 265) {
            DebugUtils.assertCondition(n > 0);
        }
        if (null != sessionHandler) {
            return postMessage(sessionHandler, what, n, sw, string, ts, o, delay, replace);
        }
        return false;
    }

    /**
     * Fills the view with a left-to-right gradient from color to 0, which is fully transparent.
     */
    public static void setGradientBackground(final View v, final int color) {
        final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color, 0});
        gd.setCornerRadius(0.0f);
        CompatHelper.setBackground(v, gd);
    }

    /**
     * Sets the ListView's height to the sum of all measured item heights, plus the dividers, plus
     * 60 px. For 3 items of 100 px with a 2 px divider: 60 + 300 + 2*2 = 364. An empty adapter
     * gives 60 minus one divider height.
     */
    public static void measureListViewHeight(final ListView list) {
        final ListAdapter listAdapter = list.getAdapter();
        if (listAdapter != null) {
            final int desiredWidth =
                    View.MeasureSpec.makeMeasureSpec(list.getWidth(), 0);
            View listItem = null;
            int totalHeight = 60;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous item view is passed back as convertView so the adapter can reuse
                // it.
                listItem = listAdapter.getView(i, listItem, list);
                if (i == 0) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth - 50, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                if (null != listItem) {
                    listItem.measure(desiredWidth, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
            }

            final ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height =
                    totalHeight
                            + (list.getDividerHeight() * (listAdapter.getCount()
                            - 1));
            list.setLayoutParams(params);
            list.requestLayout();
        }
    }

    /**
     * Applies buildClockFormat to 12-hour mode and the locale's hour:minute pattern to 24-hour
     * mode. A null clock does nothing.
     */
    public static void setClockFormat(final RobotoTextClock timeClock, final int clockSize) {
        if (null != timeClock) {
            timeClock.setFormat12Hour(buildClockFormat(clockSize));
            timeClock.setFormat24Hour(getDefaultClockFormat());
        }
    }

    public static void showToast(Context context, String toastText) {
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
    }

    public static void showToastResource(Context context, int stringId) {
        Toast.makeText(context, context.getString(stringId), Toast.LENGTH_LONG).show();
    }

    public static void sendTimestampCall(Context context) {
        UXReceiver.sendUxCall(context, PBL.UxCall.newBuilder().setUserAction(19).setTimestamp(System.currentTimeMillis()).build());
    }

    /**
     * On the main thread it shows a toast when root is null and a Snackbar otherwise; Snackbar
     * duration 0 is LENGTH_LONG. Off the main thread it posts 268 with the text to the session
     * handler, and shows the toast directly only if no session handler is registered.
     */
    public void showMessage(View root, String message, int toastKind) {
        if (getThreadKind() == 1) {
            if (root == null) {
                toast = Toast.makeText(CdApplication.appContext, message, toastKind);
                toast.show();
            } else {
                Snackbar.make(root, message, 0).setAction("Action", null).show();
            }
        } else if (!sendSessionMessage(268, message, 0)) {
            toast = Toast.makeText(CdApplication.appContext, message, toastKind);
            toast.show();
        }
    }

    /**
     * Returns 0 when the package is not installed, after logging the error.
     */
    public int getAppVersionCode(String packageName) {
        int versionCode = 0;
        try {
            versionCode = CdApplication.appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(logTag, "wtf", nnfe);
        }
        return versionCode;
    }

    public boolean isWifiConnected() {
        // "connectivity" is Context.CONNECTIVITY_SERVICE and network type 1 is
        // ConnectivityManager.TYPE_WIFI.
        NetworkInfo wifiNetwork = ((ConnectivityManager) CdApplication.appContext.getSystemService("connectivity")).getNetworkInfo(1);
        return wifiNetwork != null && wifiNetwork.isConnected();
    }

    /**
     * Builds a mailto: URI on BackgroundHandler. The subject is the app name in guillemets; the
     * body holds version code, app info, the first 8 characters of the Firebase token, locale,
     * build details and screen info. It opens a mail app when one resolves, or otherwise falls
     * back to showMessage.
     */
    public void sendFeedbackEmail(final Context context) {
        BackgroundHandler.post(new Runnable() {
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final StringBuilder sb = new StringBuilder();
                sb.append("mailto:").append("app@contact.example");
                sb.append("?subject=");
                sb.append('\u00bb');
                sb.append(' ');
                sb.append(ResStrings.getStringUncached(R.string.ts_app_name));
                sb.append(' ');
                sb.append('\u00ab');
                sb.append("&body=");
                sb.append("\n\n\n");
                sb.append("~~~ Technical Details ~~~\n");
                sb.append("v");
                sb.append(SessionUtil.this.getAppVersionCode("com.melretia.presenter"));
                sb.append(' ');
                SessionUtil.appendAppInfo(sb);
                sb.append(' ');
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    sb.append(token.substring(0, 8)).append(' ');
                } else {
                    sb.append(" - ");
                }
                sb.append(Locale.getDefault().toString());
                sb.append("\n");
                sb.append(Build.MANUFACTURER).append(':');
                sb.append(Build.BRAND).append('/');
                sb.append(Build.PRODUCT).append('/');
                sb.append(Build.DEVICE).append('/');
                sb.append(Build.MODEL);
                sb.append('\n');
                sb.append(Build.BOARD).append(':');
                sb.append(Build.VERSION.RELEASE).append('(');
                sb.append(Build.VERSION.SDK_INT).append(")\n");
                SessionUtil.appendScreenInfo(sb);
                sb.append("\n~~~~~~~~~~~~~~~~~~~~~~~~~\n");
                intent.setData(Uri.parse(sb.toString()));
                // Proceeds only when at least one activity handles the mailto: view intent.
                List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean isIntentSafe;
                if (activities != null && activities.size() > 0) {
                    isIntentSafe = true;
                } else {
                    isIntentSafe = false;
                }
                if (isIntentSafe) {
                    CrashlyticsWrapper.log("SENDING_FEEDBACK...");
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Sorry, no email client found", Toast.LENGTH_LONG).show();
                    }
                    // Logged as an exception so each feedback attempt appears in the crash
                    // reporter.
                    CrashlyticsWrapper.logException(new Exception("feedback sent"), null);
                } else {
                    // The null root and background thread send this through message 268, or
                    // through a direct toast when no session handler is registered.
                    SessionUtil.this.showMessage(null, "email app not found!\nPlease install one and try again", Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Shares a plain-text store link with a subject line through a chooser. When nothing handles
     * ACTION_SEND it shows a toast. The "share" analytics event is logged in both cases.
     */
    public void shareApp(Context context) {
        final Intent sendIntent;
        final Intent intent = sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(524288);
        sendIntent.addFlags(524288);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResStrings.getStringUncached(R.string.alert_cool_app));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.melretia");

        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(Intent.createChooser(intent, ResStrings.getStringUncached(R.string.alert_how_to_share)));
        else {
            Toast.makeText(context, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
        AnalyticsLogger.logGenericEvent(null, "share", null, 0);
    }

}
