/*
 * Hosts one page at a time in the root fragment container, switching among a home list, a session
 * wheel, a date-time editor and a preferences page. Messages from SessionUtil arrive as integer
 * codes at a static nested handler. For each code the handler either acts on the activity and
 * stops, or acts and then passes the message on to the foreground page while the activity is
 * resumed. Page instances are cached in fields, found again by tag in the fragment manager, or
 * created new. Across a rebuild, onSaveInstanceState records the page class and parks its session
 * in a static field, and initFragment hands that session to the page it restores.
 */
package com.melretia;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.evvivio.util.WakeLocks;
import com.melretia.model.AnalyticsLogger;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionPrefsFragment;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.pb.PBL;
import com.melretia.pref.CdPreferenceFrag;
import com.melretia.presenter.R;
import com.melretia.ui.PickerSource;
import com.melretia.ui.RootFrame;

import java.lang.ref.WeakReference;

public class TsNowActivity extends FragmentActivity {

	private static final String LOG_TAG = TsNowActivity.class.getSimpleName();
	/**
	 * Process-wide lifecycle flag, cleared at the start of onCreate and set at the end of
	 * onDestroy.
	 */
	public static boolean destroyed =false;

	/**
	 * Static, so it outlives the activity instance: onSaveInstanceState stores the foreground
	 * page's session here, and initFragment passes it to the page it restores or shows.
	 */
	private static SessionWrapper pendingSession = null;

	private RootFrame rootFrame;
	/**
	 * Flipped by each ENTER key-up in onKeyUp.
	 */
	boolean centerKeyPressed = false;

	int pendingRequestCode = -1;
	boolean pendingFlag = false;
	/**
	 * Last page made foreground; written by showFragment, initFragment, getBaseFragment and
	 * getForegroundFragment, and read by onResumeFragments.
	 */
	private PageHost mFgFragment = null;
	/**
	 * Cached foreground session page, null when the foreground page is not a SessionPage;
	 * getBaseFragment reads the container again only once this is null or hidden.
	 */
	private SessionPage mFgFragmentBase = null;

	/**
	 * Holds the activity only through a weak reference, so messages still queued do not keep a
	 * finished activity reachable. Dispatch goes by msg.what: 265 switches page, 257 toggles
	 * keep-screen-on, and every other code runs through the main switch below.
	 */
	public static class ActivityHandler extends Handler {
		WeakReference<TsNowActivity> activityRef = null;

		ActivityHandler(TsNowActivity a) {
			this.activityRef = new WeakReference<TsNowActivity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			DebugUtils.assertWithMessage(this.activityRef != null && this.activityRef.get() != null, "%s", this.activityRef);

			TsNowActivity activity = activityRef.get();

			// fragment switch request: arg1 holds the fragment type
			if (msg.what == 265) {
				int fragmentType = msg.arg1;
				DebugUtils.assertWithMessage(fragmentType != 990, "%s", msg);
				// arg1 only decides whether to switch. For 992 and 993 the page itself comes from
				// fragmentFor, which reads the session's own fragment type, so a 993 message
				// carrying a wheel-type session still opens the wheel.
				switch (fragmentType) {
					case 991:
						activity.showHome();
						break;
					case 992:
					case 993: {
						SessionWrapper value = (SessionWrapper) msg.obj;
						activity.showFragment(activity.fragmentFor(value), value, true);
						break;
					}
					// Type 995 is accepted and ignored.
					case 995:
						break;
					default:
						DebugUtils.logCrashFormat("unknown fragment type,%s", fragmentType);
						break;
				}
			} else {
				SessionWrapper cs;
				// For 272 the session used below comes from msg.obj; for every other code it comes
				// from the foreground session page.
				if (msg.what == 272) {
					cs = (SessionWrapper) msg.obj;
				} else {
					// keep-screen-on state
					if (msg.what == 257) {
						Window window = activity.getWindow();
						if (window != null) {
							// Only the text "true" adds the flag, and any other text clears it;
							// both paths return, so this code never reaches a page.
							if ("true".equals(msg.obj.toString())) {
								window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								return;
							}
							window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						return;
					}

					SessionPage fgFragmentBase = activity.getBaseFragment();
					if (fgFragmentBase != null) {
						cs = fgFragmentBase.getSession();
						// A wheel-edit message (273) is dropped when the foreground page has no
						// session.
						if (cs == null && 273 == msg.what) {
							DebugUtils.assertWithMessage(!(fgFragmentBase instanceof SessionWheelFragment), "%s ..passed:%s", fgFragmentBase, msg.obj);
							return;
						}
					} else {
						cs = null;
					}
				}

				// Cases that return are consumed here. Cases that break, including this block of
				// codes with no activity-side work, go on to the forwarding step at the end.
				switch (msg.what) {
					case 11:
					case 12:
					case 13:
					case 18:
					case 21:
					case 22:
					case 24:
					case 27:
					case 240:
					case 242:
					case 246:
					case 254:
					case 255:
					case 258:
					case 259:
					case 260:
					case 266:
					case 267:
						break;
					case 14:
						activity.showHome();
						return;
					case 15:
						activity.showPreferences();
						return;
					case 16:
						activity.openHelp();
						return;
					case 17:
						if (msg.obj != null) {
							// msg.obj must be a PickerSource; without one the crash is logged, and
							// the message is still forwarded.
							SessionUtil.showNumberPicker3(activity.getSupportFragmentManager(), (PickerSource) msg.obj, "b2b");
							break;
						}
						DebugUtils.logCrash();
						break;
					case 241:
						// msg.obj is the session id as a Long. The lookup reports back through a
						// callback, which reads the weak reference again because the activity may
						// be gone by then.
						SessionCache.fetchSession(((Long) msg.obj).longValue(), new SessionCache.SessionCallback() {
							@Override
							public void onFound(SessionWrapper sw) {
								TsNowActivity current = activityRef.get();
								if (current != null) {
									current.showSession(sw);
								}
							}

							@Override
							public void onNotFound(long id) {
								DebugUtils.logCrashFormat("%s", id);
							}
						});
						return;
					case 243:
						activity.showFragment(activity.getListFragment(), (SessionWrapper) msg.obj, true);
						break;
					case 244:
						activity.rootFrame.onMessage(244, msg, null);
						break;
					case 245:
						// With "clean", the session cache is emptied and cs is nulled, so the
						// forwarded message goes to handleMessage2 rather than to a session
						// handler; the activity finishes either way.
						if (msg.obj != null && msg.obj.equals("clean")) {
							SessionCache.clearCache();
							cs = null;
						}
						activity.finish();
						break;
					case 248:
						activity.rootFrame.requestLayout();
						break;
					case 250:
						activity.rootFrame.rebuildButtons();
						break;
					case 251: {
						SessionInfo spi = (SessionInfo) msg.obj;
						if (spi != null) {
							// The session is looked up by the info's start time. When it is cached
							// the label dialog opens; otherwise only the stored pb is logged.
							SessionWrapper session = SessionCache.getSessionOrNull(spi.getStartTime());
							if (session != null) {
								SessionUtil.showEditLabelDialog(activity, session, 995);
								return;
							}
							DebugUtils.logCrashFormat("todo: open editor for pb %s", SessionCache.getCachedPb(spi
									.getPbKey()));
						}
						return;
					}
					case 256:
						// msg.obj carries the wake-lock id as an Integer.
						WakeLocks.releaseWakeLock(((Integer) msg.obj).intValue());
						return;
					case 261:
						activity.rootFrame.updateMainButtonCount();
						return;
					case 262:
						RatingDialog.showRatingDialog(activity);
						return;
					case 264: {
						DebugUtils.SoundStatus issue = (DebugUtils.SoundStatus) msg.obj;
						switch (issue) {
							case SOUND_FAILED_LOAD:
							case SOUND_LOW_VOL:
							case SOUND_SILENT_RT:
								Log.v(LOG_TAG, issue + " > TODO: display icon");
								activity.rootFrame.setFlagged(true);
								break;
							default:
								DebugUtils.logCrashFormat("(b) not handeling message, %s", issue);
								break;
						}
						break;
					}
					case 268:
						SessionUtil.getInstance().showMessage(activity.findViewById(android.R.id.content), msg.obj.toString(), 1);
						return;
					case 269:
						// A null msg.obj suspends the root frame and any other value resumes it;
						// each call is made only when the frame is not already in that state.
						if (msg.obj == null) {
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
						// The session in msg.obj is opened only when the home list is showing; in
						// any other case the home list is shown.
						PageHost current = (PageHost) activity.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
						if (current instanceof SessionListFragment && msg.obj != null
								&& msg.obj instanceof SessionWrapper) {
							activity.showSession((SessionWrapper) msg.obj);
							return;
						}
						activity.showHome();
						return;
					}
					case 271:
						if (msg.obj == null) {
							// With no value, updateRunnable reads the session count off the UI
							// thread. Otherwise msg.obj's text is parsed as the id, and
							// non-numeric text makes parseInt throw NumberFormatException.
							BackgroundHandler.post(activity.updateRunnable);
							break;
						}
						int newCookie = Integer.parseInt(msg.obj.toString());
						activity.rootFrame.setChildId(newCookie);
						break;
					case 272:
						// Passes the session taken from msg.obj to the static
						// handleSessionMessage.
						if (cs != null) {
							TsNowActivity.handleSessionMessage(msg, activity, cs);
						}
						break;
					case 273:
						// Forwarded only with a session, which must be idle, that is, have start
						// time -1.
						if (cs != null) {
							Log.i(LOG_TAG, "HC_WHEEL_EDITED");
							DebugUtils.assertWithMessage(cs != null, "NPE.. obj=%s", msg.obj);
							DebugUtils.assertWithMessage(cs.getStartTime() == -1, "Wheel edit is allowed only when idle. %s", cs);
							break;
						}
						return;
					case 274:
						// Forwarded only while the wheel page is visible.
						if (!activity.getSessionFragment().isVisible()) {
							return;
						}
						break;
					default:
						DebugUtils.assertWithMessage(false, "not handeling message: %s: %s", msg.what, msg);
						break;
				}

				// pass the message on to the foreground page
				if (activity.resumed) {
					// A foreground session page with a known session gets the session-aware
					// handler; otherwise the foreground page's handleMessage2 receives the
					// message.
					SessionPage fgFragmentBase = activity.getBaseFragment();
					if (fgFragmentBase != null && cs != null) {
						fgFragmentBase.handleSessionMessage(msg.what, msg, cs);
					} else {
						activity.getForegroundFragment().handleMessage2(msg.what, msg);
					}
				}
			}

		}

	}

	/**
	 * Counts sessions on whatever thread runs it, then posts setChildId through the UI handler,
	 * because the root frame view is updated there.
	 */
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			final int count = SessionDatabase.getInstance().getSessionCount();
			UiHandler.post(new Runnable() {
				@Override
				public void run() {
					rootFrame.setChildId(count);
				}
			});
		};
	};
	/**
	 * Created and registered with SessionUtil in initFragment; onDestroy unregisters it.
	 */
	private ActivityHandler handler = null;

	private SessionPrefsFragment listFragment = null;
	private SessionListFragment homeFragment = null;
	private DateTimeEditFragment editFragment = null;

	/**
	 * True between onResume and onPause; the handler forwards messages to pages only while this is
	 * set.
	 */
	private boolean resumed = false;
	private SessionWheelFragment sessionFragment = null;

	/**
	 * Opens the page that a session message implies. With arg1 9, the call goes on only when the
	 * wheel page is visible and shows this same session, for example session start 5000 against
	 * wheel id 5000; otherwise it returns. After that, arg2 991 goes home. An inactive session
	 * with a start time is shown as a spawned copy, an inactive one with start time -1 is left
	 * alone, and an active one is shown as is.
	 */
	public static void handleSessionMessage(Message msg, TsNowActivity activity, SessionWrapper session) {

		DebugUtils.assertWithMessage(session != null, "must pass a sw here");
		if (session.isActive()) DebugUtils.assertWithMessage(session.getStartTime() != -1, "%s", session);

		switch (msg.arg1) { //type
			case 9:
				SessionWheelFragment sessionFragment = activity.getSessionFragment();
				if (sessionFragment.isVisible() && session.getStartTime() == sessionFragment.getSessionId()) {
					break;
				} else
					return;
			default:
		}

		if (msg.arg2 > 0 && msg.arg2 == 991) {
			activity.showHome();
		} else if (session.isInactive()) {
			if (session.getStartTime() != -1) {
				DebugUtils.assertWithMessage(session.getPbKey() > 0, "snooze session not supposed to reach here.. %s", session);
				activity.showSession(session.spawnCopy());
			}
		} else {
			activity.showSession(session);
		}

	}

	/**
	 * Creates and registers the message handler, then takes the page class saved under "frag", or
	 * the wheel page when nothing was saved. A fragment already restored under that tag becomes
	 * the foreground page and receives pendingSession. If none exists, the wheel case shows
	 * pendingSession or, for a SET_ALARM intent, sends a UX call. Any other class is built by
	 * reflection, cached in its matching field and shown.
	 */
	private void initFragment(Bundle savedInstanceState) {
		handler = new ActivityHandler(this);
		SessionUtil.registerAlertHandler(handler);
		String fragClass;

		if (savedInstanceState != null) {
			fragClass = savedInstanceState.getString("frag");
		} else {
			fragClass = null;
		}
		if (fragClass == null) {
			fragClass = SessionWheelFragment.class.getName();
		}

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragClass);
		if (fragment == null) {

			try {
				if (SessionWheelFragment.class.getName().equals(fragClass)) {
					if (pendingSession != null) {
						showSession(pendingSession);
						pendingSession = null;
					} else if ("android.intent.action.SET_ALARM".equals(getIntent().getAction())) {

						PBL.UxCall uac = PBL.UxCall.newBuilder().setUserAction(15).setSessionId(-1)
								.setSessionCapsule(PBL.SessionCapsule.newBuilder().setCycleNumber(1).setDueTime(0))
								.setBaseSessionPbKey(2L).setEventType(1).build();

						UXReceiver.sendUxCall(this, uac);
					}
				} else {
					// Reflection needs a public no-argument constructor; if lookup or construction
					// fails, the stack trace is printed and no page is shown.
					PageHost newFragment = (PageHost) Class.forName(
							fragClass).newInstance();
					if (newFragment instanceof SessionListFragment)
						this.homeFragment = (SessionListFragment) newFragment;
					else if (newFragment instanceof SessionWheelFragment)
						this.sessionFragment = (SessionWheelFragment) newFragment;
					else if (newFragment instanceof SessionPrefsFragment)
						this.listFragment = (SessionPrefsFragment) newFragment;
					else if (newFragment instanceof DateTimeEditFragment)
						this.editFragment = (DateTimeEditFragment) newFragment;
					showFragment(newFragment, pendingSession, false);
					pendingSession = null;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} else {
			SessionPage sp = fragment instanceof SessionPage ? (SessionPage) fragment : null;
			if (sp != null && TsNowActivity.pendingSession != null) {
				sp.setSession(pendingSession);
			}
			mFgFragment = (PageHost) fragment;
		}
		// The window background is dropped and the volume keys are bound to the alarm stream.
		this.getWindow().setBackgroundDrawable(null);
		this.setVolumeControlStream(AudioManager.STREAM_ALARM);
	}

	protected void openHelp() {
		Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
		intent.addFlags(524288);
		this.startActivity(intent);
		AnalyticsLogger.logGenericEvent(null, "help", null, 0);

	}

	/**
	 * Each page getter tries the cached field, then a fragment-manager lookup by the class-name
	 * tag, then a new instance. A new instance is only cached here; showFragment or showHome later
	 * puts it in the container.
	 */
	private DateTimeEditFragment getEditFragment() {
		DateTimeEditFragment frag = this.editFragment;
		if (frag != null) {
			return frag;
		} else {
			frag = (DateTimeEditFragment) getSupportFragmentManager()
					.findFragmentByTag(DateTimeEditFragment.class.getName());

			if (frag != null) {
				this.editFragment = frag;
			} else {
				frag = new DateTimeEditFragment();
				this.editFragment = frag;
			}

			return frag;
		}
	}

	/**
	 * Returns the SessionPrefsFragment, looked up in the same order: field, then tag, then new
	 * instance.
	 */
	public SessionPage getListFragment() {
		if (listFragment == null) {
			listFragment = (SessionPrefsFragment) getSupportFragmentManager().findFragmentByTag(
					SessionPrefsFragment.class.getName());
			if (listFragment == null) {
				listFragment = new SessionPrefsFragment();
			}
		}
		return listFragment;
	}

	private SessionWheelFragment getSessionFragment() {
		SessionWheelFragment kit = this.sessionFragment;
		if (kit != null) {
			return kit;
		} else {
			kit = (SessionWheelFragment) getSupportFragmentManager().findFragmentByTag(SessionWheelFragment.class.getName());
			if (kit != null) {
				this.sessionFragment = kit;
			} else {
				kit = new SessionWheelFragment();
				this.sessionFragment = kit;
			}
			return kit;
		}
	}

	private SessionListFragment getHomeFragment() {
		SessionListFragment kit = this.homeFragment;
		if (kit != null) {
			return kit;
		} else {
			kit = (SessionListFragment) getSupportFragmentManager().findFragmentByTag(SessionListFragment.class.getName());
			if (kit != null) {
				this.homeFragment = kit;
			} else {
				kit = new SessionListFragment();
				this.homeFragment = kit;
			}
			return kit;
		}
	}

	/**
	 * The preferences fragment is added rather than replaced, so the current page stays in the
	 * container beneath it.
	 */
	private void showPreferences() {

		CdPreferenceFrag prefsFrag = CdPreferenceFrag.newInstance(null);
		getSupportFragmentManager().beginTransaction().add(R.id.root_fragment_placeholder, prefsFrag).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back from the home list closes the activity. From the preferences page it returns to the
	 * wheel when the session's alternate theme is registered, and goes home otherwise. From any
	 * other page it goes home, and with no page the default behavior runs.
	 */
	@Override
	public void onBackPressed() {
		PageHost listFragmentHost = (PageHost) getSupportFragmentManager()
				.findFragmentById(R.id.root_fragment_placeholder);
		if (listFragmentHost == null) {
			super.onBackPressed();
		} else if (listFragmentHost instanceof SessionListFragment) {
			finish();
		} else if (listFragmentHost instanceof SessionPrefsFragment) {
			SessionWrapper sw = ((SessionPage) listFragmentHost).getSession();
			if (ThemeLoader.isRegistered(sw.getThemeAlt()))
				showFragment(getSessionFragment(), ((SessionPage) listFragmentHost).getSession(), false);
			else
				showHome();
		} else {
			showHome();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TsNowActivity.destroyed = false;
		super.onCreate(savedInstanceState);
		SessionUtil.finishIfUnavailable(this);
		setContentView(R.layout.root);
		rootFrame = (RootFrame) findViewById(R.id.root);

		// rootFrame must be set before this call, because showFragment asserts it and handler
		// cases call into it.
		initFragment(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the handler and calls releaseAll on the wake locks before marking the
		// activity destroyed.
		SessionUtil.unregisterSessionHandler(handler);
		WakeLocks.releaseAll();
		TsNowActivity.destroyed = true;
	}

	@Override
	protected void onPause() {

		// Pending UI posts are removed and resumed is cleared, which stops the handler from
		// forwarding messages to pages.
		UiHandler.removeAll();
		super.onPause();
		resumed = false;

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A rollback extra is only logged; a uxc byte array is rebroadcast under the
		// com.melretia.UX action.
		if (intent.hasExtra("rollback")) {
			String rollback0 = intent.getStringExtra("rollback");
			Log.e(LOG_TAG, "BIG TODO: rewrite rollback to use history Session");
			if (rollback0 != null && !"".equals(rollback0)) {
				DebugUtils.logCrashFormat("disabled, move to Ux");
			}
		}
		if (intent.hasExtra("uxc")) {
			Intent i = new Intent("com.melretia.UX");
			i.putExtra("uxc", intent.getByteArrayExtra("uxc"));
			sendBroadcast(i);
		}
	}

	@Override
	protected void onResume() {
		// hasFocus is cleared here and in onStart, and set in onStop.
		DebugUtils.hasFocus = false;
		resumed = true;
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	// refreshes the foreground page unless it is a session page
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (mFgFragment != null && !(mFgFragment instanceof SessionPage)) {
			mFgFragment.refreshPage();
		} else {
			DebugUtils.assertWithMessage(mFgFragment != null, "mFgFragBase is null");
		}
	}

	/*the purpose of this is , for when rebuilding the activity, to keep the previous fragment*/
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Saves the page class under "frag", the only key initFragment reads back. Wheel and edit
		// pages also save their session id under "sid". Those two pages and the preferences page
		// park their session in pendingSession. Any other page records under "sfrag" whether it is
		// the home list.
		super.onSaveInstanceState(bundle);
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
		Log.i(LOG_TAG, "SAVE: " + (currentFrag != null ? currentFrag.getClass().getSimpleName() : null));

		if (currentFrag != null) {

			if (currentFrag instanceof SessionWheelFragment) {
				bundle.putLong("sid", ((SessionWheelFragment) currentFrag).getSessionId());
				pendingSession = ((SessionWheelFragment) currentFrag).getSession();
			} else if (currentFrag instanceof DateTimeEditFragment) {

				long value = ((DateTimeEditFragment) currentFrag).getSession().getStartTime();
				DebugUtils.assertWithMessage(value == -1, "is it ever not -1? %d", value);
				bundle.putLong("sid", value);
				pendingSession = ((DateTimeEditFragment) currentFrag).getSession();
			} else if (currentFrag instanceof SessionPrefsFragment) {
				pendingSession = ((SessionPrefsFragment) currentFrag).getSession();
			} else {
				bundle.putBoolean("sfrag", currentFrag instanceof SessionListFragment);
			}

			bundle.putString("frag", currentFrag.getClass().getName());
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		boolean screenOn = CompatHelper.isScreenOn(this);

		AnalyticsLogger.logViewItem("google_now");
		// DebugUtils.screenOn is a process-wide flag; the screen-on message is sent only on the first start
		// with the screen on, and is always 259 here.
		if (!DebugUtils.screenOn) {
			if (!screenOn) {
				return;
			}
			DebugUtils.screenOn = screenOn;
			DebugUtils.screenOn = true;
			CrashlyticsWrapper.setBoolean("screen_on", true);
			SessionUtil.checkThread(true);
			DebugUtils.assertWithMessage(DebugUtils.screenOn, "just making sure I didn't remove the 'if' above");
			UiHandler.post(new Runnable() {
				public void run() {
					SessionUtil.sendSessionMessage(DebugUtils.screenOn ? 259 : 258, null, 0);

				}
			});
		} else {
			DebugUtils.assertWithMessage(screenOn, "screen is off but static marked as on");
		}
		DebugUtils.hasFocus = false;
		CrashlyticsWrapper.setBoolean("activity_stopped", false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugUtils.hasFocus = true;
		CrashlyticsWrapper.setBoolean("activity_stopped", true);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(LOG_TAG, "UX onKeyDown: " + keyCode + " " + event);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MENU opens the preferences and is consumed. For every other key, HOME finishes the activity
	 * and ENTER flips centerKeyPressed, false to true on the first press and back to false on the
	 * next. The return value then comes from super.onKeyUp, replacing the consume value set above.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(LOG_TAG, "UX onKeyUp: " + keyCode + " " + event);

		boolean consume = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showPreferences();
		} else {

			if (keyCode == KeyEvent.KEYCODE_HOME) {
				finish();
			}

			if (keyCode == KeyEvent.KEYCODE_ENTER) {

				if (centerKeyPressed) {
					consume = false;
				}
				centerKeyPressed = consume;
			}

			consume = super.onKeyUp(keyCode, event);
		}
		return consume;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// the handler opens the preferences instead of a menu
		SessionUtil.sendSessionMessage(15, null, 0);
		// Returning false keeps the system from showing an options menu.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Replaces the container with the home list, tagged by its class name. commitAllowingStateLoss
	 * lets this run even after state was saved, and executing pending transactions attaches the
	 * page before refreshPage runs.
	 */
	private void showHome() {

		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right_500, R.anim.stay)
				.replace(
						R.id.root_fragment_placeholder,
						getHomeFragment(),
						SessionListFragment.class
								.getName())
				.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		getHomeFragment().refreshPage();
	}

	/**
	 * The session is set on the new page before the swap. The container is replaced only when the
	 * page id differs from the current page's, so asking again for the page already showing keeps
	 * that instance. Leaving the home list slides it out; any other outgoing page uses the fade
	 * transition.
	 */
	private void showFragment(PageHost newFragment, SessionWrapper sw, boolean fullRefresh) {

		PageHost session = (PageHost) getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
		SessionPage sp = newFragment instanceof SessionPage ? (SessionPage) newFragment : null;
		if (sp != null && sw != null) {
			sp.setSession(sw);
		}

		DebugUtils.assertCondition(rootFrame != null);
		if (session == null || newFragment.getPageId() != session.getPageId()) {

			android.support.v4.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			if (session instanceof SessionListFragment) {
				trans.setCustomAnimations(R.anim.stay, R.anim.slide_out_left_500);
			} else {
				// fade transition
				trans.setTransition(4099);
			}
			trans.replace(R.id.root_fragment_placeholder, newFragment.getFragment(),
					newFragment.getClass().getName()).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
			DebugUtils.assertCondition(getSupportFragmentManager().findFragmentByTag(newFragment.getClass().getName()) != null);
			DebugUtils.assertCondition(getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder) != null);
		}
		// Only a session page that was given a session is refreshed, while mFgFragment is updated
		// whatever was shown.
		if (sp != null && sw != null) {
			sp.refreshPage();
		}

		mFgFragment = newFragment;

	}

	/**
	 * A null session falls back to the latest active one, and with none the home list is shown.
	 * Inactive sessions in states 31 or 41 also go home. Otherwise the session's fragment type
	 * picks the page, and 991 and 995 only log.
	 */
	private void showSession(SessionWrapper session) {

		if (session == null) {
			session = SessionCache.latestActiveSession();
			if (session == null) {
				showHome();
				return;
			}
		}
		DebugUtils.assertCondition(session != null);

		if (session.getState() == 31 && session.isInactive()
				|| session.getState() == 41 && session.isInactive()) {
			DebugUtils.assertWithMessage(session.getState() == 31, "%s", session);
			DebugUtils.logCrashFormat("stam checking");
			showHome();
		} else {
			switch (session.getFragmentType()) {
				case 991:
					DebugUtils.logCrashFormat("?");
					break;
				case 992: {
					SessionWheelFragment viewById = this.getSessionFragment();
					// When the wheel is already visible on this same session, matched by start
					// time, it is refreshed in place instead of being shown again.
					if (viewById.hasSession()) {
						SessionWrapper wasSw = viewById.getSession();
						if (viewById.isVisible() && session.getStartTime() == wasSw.getStartTime()) {
							viewById.refreshPage();
							break;
						}
					}
					showFragment((PageHost) viewById, session, true);
					break;
				}

				case 993:
					showFragment((PageHost) getEditFragment(), session, true);
					break;
				case 995:
					DebugUtils.logCrashFormat("?");
				default:
			}
		}
	}

	/**
	 * Maps the session's fragment type to a page: 993 gives the editor, 995 the preferences page,
	 * and 992 or any other value the wheel.
	 */
	private SessionPage fragmentFor(SessionWrapper newSessionWrapper) {
		SessionPage newFragment;
		DebugUtils.assertWithMessage(newSessionWrapper.getFragmentType() != 991, "ever happens? %s  %s", newSessionWrapper, newSessionWrapper.getFragmentType());
		switch (newSessionWrapper.getFragmentType()) {
			case 993:
				newFragment = this.getEditFragment();
				break;
			case 995:
				newFragment = this.getListFragment();
				break;
			case 992:
			default:
				newFragment = this.getSessionFragment();
				break;
		}
		return newFragment;
	}

	private SessionPage getBaseFragment() {
		// may return null when the foreground fragment is not a session page

		if (mFgFragmentBase == null || !mFgFragmentBase.isVisible()) {
			Fragment page = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
			if (page instanceof SessionPage) {
				mFgFragmentBase = (SessionPage) page;
			} else {
				mFgFragmentBase = null;
			}
			mFgFragment = (PageHost) page;
		}

		return mFgFragmentBase;

	}
	/**
	 * Returns the cached page while it is visible. Otherwise it reads the container, refreshes
	 * both cached fields from it, and asserts that a page was found.
	 */
	private PageHost getForegroundFragment() {
		PageHost mFgFragment = null;
		
		if (this.mFgFragment != null && this.mFgFragment.isVisible()) {
			mFgFragment = this.mFgFragment;
			if (mFgFragment != null) return mFgFragment;
		}
		
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
		if (page instanceof SessionPage) {
			mFgFragmentBase = (SessionPage) page;
		} else {
			mFgFragmentBase = null;
		}
		this.mFgFragment = (PageHost) page;
		DebugUtils.assertCondition(this.mFgFragment != null);
		mFgFragment = this.mFgFragment;
		return mFgFragment;
	}

}
