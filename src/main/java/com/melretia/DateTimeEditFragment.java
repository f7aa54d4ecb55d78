/*
 * Editor page for a date/time session. setSession makes sure the page holds a DateTimeSession in
 * sessionTime and a matching wrapper in sessionWrapper. onCreateView binds the views, and
 * onActivityCreated attaches adController and, after recreation, restores the session from
 * SessionCache. The hour, minute and AM/PM buttons and the time, date and recurrence pickers each
 * write into sessionTime's user-selected fields or its cached rule, then call refreshDisplay.
 * refreshDisplay recomputes the next occurrence in updateSession and repaints the texts and the
 * clock. TimePickerState holds the displayed hour and minute and forwards button changes to
 * timeSetListener.
 */
package com.melretia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.codetroopers.betterpickers.recurrencepicker.RecurrencePickerDialogFragment;
import com.evvivio.util.CrashlyticsWrapper;
import com.evvivio.util.ProgressTimer;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.TimeFormatter;
import com.evvivio.util.UiHandler;
import com.melretia.model.FromTimeSession;
import com.melretia.model.DateTimeSession;
import com.melretia.model.EventNames;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionPbBase_DateTime;
import com.melretia.model.SessionWrapper;
import com.melretia.model.TimedSession;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.WidgetAnalogClock;
import com.melretia.ui.WidgetAnalogClockOverlay;

import java.text.ParseException;
import java.util.TimeZone;

/**
 * Editor page for a date/time session; it also acts as the listener for the calendar date picker
 * and the recurrence picker, so it owns the onDateSet and onRecurrenceSet callbacks below.
 */
public class DateTimeEditFragment extends Fragment implements com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment.OnDateSetListener,
		RecurrencePickerDialogFragment.OnRecurrenceSetListener, SessionPage {

	/**
	 * Besides tagging log output, this string serves as the lock object for the synchronized
	 * blocks in the click handlers.
	 */
	private static final String TAG = DateTimeEditFragment.class.getSimpleName();

	/**
	 * The view is handed over in onCreateView, the helper is attached in onActivityCreated and
	 * detached in onDestroyView, and it receives every new sessionWrapper.
	 */
	ConfigPage adController = new ConfigPage();
	private View adPlaceholder = null;
	private WidgetAnalogClock clockView = null;
	private ViewGroup rootView = null;
	/**
	 * Kept paired with sessionTime. updateSession may replace this object with a new wrapper class
	 * whenever sessionTime changes type.
	 */
	private SessionWrapper sessionWrapper = null;
	private TextView dueTextView = null;
	private EditText labelEdit = null;
	private TextView repetitionTextView = null;
	private TextView timePointTextView = null;
	private TextView timeTextView;
	private TimePickerState timeState = new TimePickerState();
	private SessionPbBase_DateTime sessionTime = null;
	private View amPlusView;
	private View amMinusView;
	private View hourPlusView;
	private View hourMinusView;
	private View minutePlusView;
	private View minuteMinusView;

	/**
	 * Routes message codes to actions; codes not listed are ignored. For code 22 the label is
	 * saved first, so the model built for activation carries the typed text. A null result from
	 * onActivate_SetLeftoversToCachedTimeDef shows an error toast instead of sending a UX call.
	 */
	@Override
	public void handleSessionMessage(int message, Message msg, SessionWrapper sw) {
		switch (message) {
		case 12:
			SessionUtil.sendSessionAction(sw, 993);
			break;
		case 14:
			sw.commitPb();
			break;
		case 22:
			DebugUtils.assertWithMessage(sw.getPb().isEditable(), "not editable?? %s", sw.getPb());
			saveLabel();
			SessionModel newPb = sessionTime.onActivate_SetLeftoversToCachedTimeDef(sw, sw.getClickTs());
			if (newPb != null) {
				DebugUtils.assertWithMessage(sessionWrapper == sw, "%s !=\n %s", sessionWrapper, sw);
				PBL.UxCall uxCall = newPb.onActivate_GenerateUxCall(sw, sw.getClickTs());
				UXReceiver.sendUxCall(getActivity(), uxCall);
			} else {
				CrashlyticsWrapper.log("error_312");
				SessionUtil.showToast(getContext(), "Error calculating session");
			}
			break;
		case 267:
			refreshDisplay(false);
			break;
		case 255:
		case 266:
			refreshPage();
			break;
		case 247:
			adController.invalidateView();
			break;
		case 25:
			adController.refreshDashMain();
			break;
		case 52:
			showRecurrencePicker();
			break;
		default:
			break;
		}
	}

	/**
	 * Computes the time to the next occurrence, lets the model convert its own type, and re-wraps
	 * it when needed. It then fills the wrapper and repaints. On ParseException it only logs, so
	 * the views keep their previous content.
	 */
	private void updateSession(final boolean isOnSessionUpdate, final long timeNow) {
		try {
			sessionTime.calcTimeTo(sessionTime.getCachedMutableIteration(), timeNow, -2L);

			// The conversion can return a different object, so sessionTime is reassigned before
			// the wrapper type is checked against it.
			sessionTime = SessionPbBase_DateTime.convertPbWTypeIfNeeded(sessionTime, timeNow, null);
			// A FromTimeSession gets a TimedSession wrapper. A DateTimeSession held in a
			// TimedSession goes back to a plain SessionWrapper.
			if (sessionTime instanceof FromTimeSession && !(sessionWrapper instanceof TimedSession)) {
				sessionWrapper = new TimedSession(sessionTime);
			} else if (sessionTime instanceof DateTimeSession && sessionWrapper instanceof TimedSession) {
				sessionWrapper = new SessionWrapper(sessionTime);
			}

			sessionTime.fillSw(sessionWrapper, timeNow, timeNow);
			refreshViews(sessionTime.getCachedMutableIteration(), timeNow);
		} catch (ParseException e) {
			e.printStackTrace();
			DebugUtils.logCrashFormat("error calculating due in editor");
		}

	}

	/**
	 * All displayed values come from the timer's elapsed date-time. In 24-hour mode "H:mm" shows
	 * 14:05 as "14:05" and the AM/PM buttons are hidden. In 12-hour mode "h:mm a" shows it as
	 * "2:05 PM" with the buttons visible.
	 */
	private void refreshViews(ProgressTimer timer, long timeNow) {
		// update timeTextView
		org.joda.time.ReadableDateTime mutableIteration = timer.getElapsed();
		String timeText;
		if (timeState.isUse24Hour()) {
			timeText = mutableIteration.toString("H:mm");
			amPlusView.setVisibility(View.GONE);
			amMinusView.setVisibility(View.GONE);
		} else {
			timeText = mutableIteration.toString("h:mm a");
			amPlusView.setVisibility(View.VISIBLE);
			amMinusView.setVisibility(View.VISIBLE);
		}
		timeTextView.setText(timeText);
		// update timeWidget
		clockView.setAlarmTime(mutableIteration.toDateTime());

		// update due
		long displayMutable = mutableIteration.getMillis();
		String formatAlarmTime = TimeFormatter.formatAlarmTime(displayMutable, false);
		dueTextView.setText(formatAlarmTime);
		// update repetition
		StringBuilder builder = DebugUtils.obtainBuilder();
		long displayMutable2 = mutableIteration.getMillis();
		// The repetition line is "#", then the timer position, then the rule text; position 3
		// gives "#3 " followed by the rule.
		builder.append("#").append(timer.getPosition()).append(" ");
		TimeFormatter.appendRRule(sessionTime.getCachedRRule(), builder);
		repetitionTextView.setText(builder);

		// Negative once the occurrence has passed; formatApproxDuration receives it as is.
		long timeLeft = displayMutable2 - timeNow;
		timePointTextView.setText(TimeFormatter.formatApproxDuration(timeLeft, true));
		DebugUtils.releaseBuilder(builder);

		// Syncs the +/- buttons and the radial picker with the shown time. setHourMinute does not
		// notify the listener, so this does not loop back into onTimeSet.
		timeState.setHourMinute(mutableIteration.getHourOfDay(), mutableIteration.getMinuteOfHour());
		adController.setSession(sessionWrapper);
		// Reads adController.dashMain directly, so it needs adController to be attached;
		// onActivityCreated does that.
		adController.dashMain.invalidate();
	}

	/**
	 * Looks up the time controls and wires them. The six +/- views share one listener that
	 * dispatches on the view tag, the time text opens a radial picker, and the clock overlay
	 * reports to timeState.
	 */
	private void bindViews() {
		timeTextView = (TextView) rootView.findViewById(R.id.tt_time);
		amPlusView = rootView.findViewById(R.id.tt_am_plus);
		amMinusView = rootView.findViewById(R.id.tt_am_minus);
		hourPlusView = rootView.findViewById(R.id.tt_h_plus);
		hourMinusView = rootView.findViewById(R.id.tt_h_minus);
		minutePlusView = rootView.findViewById(R.id.tt_m_plus);
		minuteMinusView = rootView.findViewById(R.id.tt_m_minus);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTimeButtonClick(v);
			}
		};

		timeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				synchronized (TAG) {
					// The picker starts at timeState's hour and minute and reports to
					// timeState.listener, which onCreateView sets to timeSetListener.
					new com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment()
							.setOnTimeSetListener(timeState.listener)
							.setStartTime(timeState.hour, timeState.minute)
							.setDoneText(ResStrings.getString(R.string.set))
							.setCancelText(ResStrings.getString(R.string.cancel))
							.setThemeDark()
							.show(getChildFragmentManager(), "time_picker");
				}
			}
		});

		amPlusView.setOnClickListener(clickListener);
		amMinusView.setOnClickListener(clickListener);
		hourPlusView.setOnClickListener(clickListener);
		hourMinusView.setOnClickListener(clickListener);
		minutePlusView.setOnClickListener(clickListener);
		minuteMinusView.setOnClickListener(clickListener);

		clockView = (WidgetAnalogClock) rootView.findViewById(R.id.clock);
		clockView.requestFocus();
		WidgetAnalogClockOverlay overlay = (WidgetAnalogClockOverlay) rootView.findViewById(R.id.clock_overlay);
		clockView.setOverlay(overlay);
		// The overlay is optional; without it the clock still works but nothing reports to
		// timeState.
		if (overlay != null) {
			overlay.setListener(timeState);
		}
		DebugUtils.assertCondition(clockView != null);
	}

	@Override
	public void setSession(SessionWrapper sessionWrapper) {
		// A DateTimeSession model is used directly. A non-editable one is first prepared through
		// getBuilder and setPbKey_NoSideEffects with key 0 and the wrapper's key. Any other model
		// is converted with createFromSession and given a new SessionWrapper, so the caller's
		// wrapper is not kept.
		SessionModel pb = sessionWrapper.getPb();
		if (pb instanceof DateTimeSession) {
			if (!pb.isEditable()) {
				pb.getBuilder();
				long key = 0;
				pb.setPbKey_NoSideEffects(key, sessionWrapper.getPbKey());
			}
			this.sessionTime = (DateTimeSession) pb;
			this.sessionWrapper = sessionWrapper;
		} else {
			long key = 0;
			this.sessionTime = DateTimeSession.createFromSession(key, pb, sessionWrapper);
			this.sessionWrapper = new SessionWrapper(sessionTime);
		}

		adController.setSession(this.sessionWrapper);

	}

	@Override
	public boolean isSessionActive() {
		// True once onCreateView has inflated rootView.
		return rootView != null;
	}

	private void saveLabel() {
		String label = labelEdit.getText().toString();
		// Uses flag false and code 990, unlike the editor-action and focus paths, which pass true
		// and 993. With empty text it asserts that the wrapper then has no second label.
		sessionWrapper.setLabel(label, false, 990);
		String text = labelEdit.getText().toString();
		if (text == null || text.isEmpty()) {
			DebugUtils.assertWithMessage(!sessionWrapper.hasLabel2(), "[%s]", sessionWrapper.getLabel());
		}
		SessionUtil.hideKeyboard(labelEdit);
	}

	private static final String FRAG_TAG_RRULE_PICKER = "recurrencePickerDialogFragment";

	/**
	 * Hands the picker the next occurrence in milliseconds, the default time-zone id and the
	 * cached rule without a one-shot count. "FREQ=DAILY;COUNT=1" ends with ";COUNT=1", so the last
	 * 8 characters are cut, giving "FREQ=DAILY". "COUNT=1;FREQ=DAILY" loses the "COUNT=1;" part
	 * instead. "FREQ=DAILY;COUNT=10" matches neither test and is passed unchanged.
	 */
	private void showRecurrencePicker() {
		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();

		Bundle b = new Bundle();
		org.joda.time.ReadableDateTime timer = sessionTime.getCachedMutableIteration().getElapsed();
		long time = timer.getMillis();
		b.putLong("bundle_event_start_time", time);

		b.putString("bundle_event_time_zone", TimeZone.getDefault().getID());

		// drop the COUNT=1 part of the cached rule
		String cachedRRuleNoCount = sessionTime.getCachedRRule();
		if (cachedRRuleNoCount.endsWith(";COUNT=1")) {
			cachedRRuleNoCount = cachedRRuleNoCount.substring(0, cachedRRuleNoCount.length() - 8);
		} else if (cachedRRuleNoCount.contains("COUNT=1;")) {
			cachedRRuleNoCount = cachedRRuleNoCount.replace("COUNT=1;", "");
		}
		b.putString("bundle_event_rrule", cachedRRuleNoCount);

		RecurrencePickerDialogFragment eventRecurrenceDialogFragment = (RecurrencePickerDialogFragment) fm.findFragmentByTag(FRAG_TAG_RRULE_PICKER);
		// An existing picker under the same tag is dismissed first, so only one is shown.
		if (eventRecurrenceDialogFragment != null) {
			eventRecurrenceDialogFragment.dismiss();
		}
		// Create and show the dialog.
		RecurrencePickerDialogFragment fragment = new RecurrencePickerDialogFragment();

		// Passing the argument bundle created earlier
		fragment.setArguments(b);
		fragment.setOnRecurrenceSetListener(this);
		fragment.show(fm, FRAG_TAG_RRULE_PICKER);
	}

	/**
	 * Dispatches on the view's tag string; "t" and unknown tags do nothing. Each change notifies
	 * timeState's listener, which writes the time into the session and refreshes the display.
	 */
	public void onTimeButtonClick(View view) {
		String tag = String.valueOf(view.getTag());
		switch (tag) {
		case "t":
			break;
		case "am+":
		case "am-":
			timeState.toggleAmPm();
			break;
		case "h+":
			timeState.adjustHour(true);
			break;
		case "h-":
			timeState.adjustHour(false);
			break;
		case "m+":
			timeState.adjustMinute(true);
			break;
		case "m-":
			timeState.adjustMinute(false);
			break;
		}
	}

	@Override
	public int getPageId() {
		return R.layout.layout_fragment_date_time_edit;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public SessionWrapper getSession() {
		return sessionWrapper;
	}

	@Override
	public void handleMessage2(int message, Message msg) {
		DebugUtils.logCrashFormat("%s, %s", EventNames.eventName(message), msg);
	}

	@Override
	public void refreshPage() {
		// The cast throws ClassCastException for any model that is not a DateTimeSession. If a
		// time definition exists, its builder is cached as the user's choice. Otherwise an empty
		// definition is cached with a default hour and minute and the one-shot rule
		// "FREQ=DAILY;COUNT=1", which showRecurrencePicker later shows as "FREQ=DAILY".
		SessionModel pb = sessionWrapper.getPb();
		DateTimeSession timeSessionPb = (DateTimeSession) pb;
		DebugUtils.assertWithMessage(timeSessionPb.getSessionType().equals("st_to_time") || timeSessionPb.getSessionType().equals("st_from_time"),
				"not TT or TF?");
		if (timeSessionPb.hasSessionTimeDef()) {
			PB.TimeDef.Builder durationTimeDefBuilder = timeSessionPb.getOrCreateSessionTimeDefBuilder();
			timeSessionPb.cacheUserSelectedTimeDef(durationTimeDefBuilder);
		} else {
			PB.TimeDef.Builder durationTimeDefBuilder = PB.TimeDef.newBuilder();
			timeSessionPb.cacheUserSelectedTimeDef(durationTimeDefBuilder);

			timeSessionPb.restoreOrSetDefaultHM_setCache(1L);
			timeSessionPb.cacheRRule("FREQ=DAILY;COUNT=1");
		}
		refreshDisplay(true);

		labelEdit.setText(timeSessionPb.getLabel());

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so that it exists before onCreateView hands it to timeState. From
		// the +/- buttons dialog is null and timeState already holds the values, so only a real
		// picker result updates timeState here.
		timeSetListener = new com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment.OnTimeSetListener() {

			@Override
			public void onTimeSet(com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
				if (dialog != null) {
					timeState.setHourMinute(hourOfDay, minute);
				}
				sessionTime.getUserSelectedDateTimeBuilder().setHourOfDay(hourOfDay).setMinuteOfHour(minute);
				refreshDisplay(true);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.layout_fragment_date_time_edit, container, false);
		adController.setView(rootView);
		adPlaceholder = rootView.findViewById(R.id.ad_placeholder);
		repetitionTextView = (TextView) rootView.findViewById(R.id.tv_session_repetition);
		labelEdit = (EditText) rootView.findViewById(R.id.tv7_session_label);
		dueTextView = (TextView) rootView.findViewById(R.id.session_due);
		timePointTextView = (TextView) rootView.findViewById(R.id.session_time_point);
		timePointTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Acts only for an inactive, non-disposed session: it switches the column to
				// "st_interval" and asks the CdActivity to show the session.
				if (sessionWrapper.isInactive() && !sessionWrapper.isDisposed()) {
					sessionWrapper.onColumnChanged("st_interval");
					CdActivity activity = (CdActivity) getActivity();
					activity.showSession(sessionWrapper);
				}
			}
		});
		dueTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DebugUtils.logMessage((String) null);
				synchronized (TAG) {
					showStartTypeDialog();
				}
			}
		});
		bindViews();

		// After a restore the session may not be set yet; onActivityCreated sets it later.
		if (sessionWrapper != null) {
			SessionModel pb = sessionWrapper.getPb();
			// The cast throws ClassCastException for any model that is not a DateTimeSession; the
			// assertion then limits the type to to-time or from-time.
			DateTimeSession timeSession = (DateTimeSession) pb;
			DebugUtils.assertCondition(timeSession.getSessionType().equals("st_to_time") || timeSession.getSessionType().equals("st_from_time"));
		}

		// Relies on onCreate having run first, so timeSetListener is set by now.
		timeState.setListener(timeSetListener);
		labelEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				DebugUtils.logMessage(actionId + " " + event);
				// Done and Search both commit the label and move focus to the clock; returning
				// true consumes the event. Any other action returns false so the default handling
				// runs.
				boolean actionOk = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE;
				if (actionOk) {
					sessionWrapper.setLabel(v.getText().toString(), true, 993);
					clockView.requestFocus();
					SessionUtil.hideKeyboard(v);
					return true;
				}
				return false;
			}
		});

		labelEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				DebugUtils.logMessage("onFocusChange to " + hasFocus);
				// Losing focus also commits the label, so a label typed without pressing Done is
				// still saved.
				if (!hasFocus) {
					sessionWrapper.setLabel(labelEdit.getText().toString(), true, 993);
					SessionUtil.hideKeyboard(v);
					labelEdit.clearFocus();
					labelEdit.clearComposingText();
				}
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adController.attach(getActivity(), savedInstanceState);

		if (savedInstanceState != null) {
			Log.v(TAG, "onActivityCreated.. (TODO: get saved stuff from bundle) " + sessionWrapper);
			// Runs 50 ms later. Without a session, one is looked up in SessionCache, whose
			// callback calls setSession. Both branches then seed timeState from the user-selected
			// time. setHour with 24-hour input stores the hour without notifying, and setMinute
			// with true notifies once with both values, which writes them back and refreshes the
			// display.
			UiHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (sessionWrapper == null) {
						SessionCache.restoreSession(savedInstanceState, new SessionCache.SessionCallback() {
							@Override
							public void onFound(SessionWrapper sw) {
								setSession(sw);
								PB.DateTimePartial.Builder builder = sessionTime.getUserSelectedDateTimeBuilder();
								timeState.setHour(builder.getHourOfDay(), true, false);
								timeState.setMinute(builder.getMinuteOfHour(), true);
							}
							@Override
							public void onNotFound(long key) {
								DebugUtils.logCrashFormat("%s", key);
							}
						});
					} else {
						PB.DateTimePartial.Builder builder = sessionTime.getUserSelectedDateTimeBuilder();
						timeState.setHour(builder.getHourOfDay(), true, false);
						timeState.setMinute(builder.getMinuteOfHour(), true);
					}

				}
			}, 50L);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only saved when a session exists; the delayed task in onActivityCreated restores it.
		if (sessionWrapper != null) {
			SessionCache.saveSession(outState, sessionWrapper);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the helper from its root frame together with the view.
		adController.detach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timeState.clearPicker();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private static final String FREQ_WEEKLY = "FREQ=WEEKLY";

	/**
	 * The choice edits the TimeToDef of the session's editable model. Options 0 and 1 set
	 * advanceStart and fall through to the date picker. Option 2 clears year, month and day and
	 * recalculates at once. Option 3 switches to a weekly rule with no fixed date unless the rule
	 * already mentions WEEKLY, then sends code 52, which handleSessionMessage maps to
	 * showRecurrencePicker.
	 */
	private void showStartTypeDialog() {
		CharSequence[] items = new CharSequence[] { "Date with year", "Date (auto advance years)", "Clear Date", "Days of the week" };
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());

		builder.setTitle(R.string.select_start_type);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				PB.TimeToDef.Builder timeToDefBuilder = getSession().getEditablePb().getOrCreateSessionTimeDefBuilder().getTimeToDefBuilder();
				switch (which) {
				case 0: {
					timeToDefBuilder.setAdvanceStart(false);
					break;
				}
				case 1: {
					timeToDefBuilder.setAdvanceStart(true);
					break;
				}
				case 2: {
					timeToDefBuilder.getDateTimePartialOfStartBuilder().clearYear().clearMonthOfYear().clearDayOfMonth();
					updateSession(true, System.currentTimeMillis());
					return;
				}
				case 3: {
					if (!timeToDefBuilder.getRRule().contains("WEEKLY")) {
						timeToDefBuilder.getDateTimePartialOfStartBuilder().clearYear().clearMonthOfYear().clearDayOfMonth();
						timeToDefBuilder.setRRule(FREQ_WEEKLY);
					}
					SessionUtil.sendSessionMessage(52, sessionTime, 0L);
					return;
				}
				default: {
					return;
				}
				}
				showDatePicker();
			}
		});
		builder.show();
	}

	/**
	 * Preselects the stored date when it has a year, otherwise the date of the computed next
	 * occurrence. The picker counts months from 0, so March (3) is passed as 2 and onDateSet adds
	 * 1 back.
	 */
	private void showDatePicker() {
		PB.DateTimePartial.Builder dateTimePartialBuilder = sessionTime.getUserSelectedDateTimeBuilder();
		android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment newDatePicker = new com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment();
		newDatePicker.setOnDateSetListener(this);

		int year;
		int month;
		int day;
		if (dateTimePartialBuilder.hasYear()) {
			year = dateTimePartialBuilder.getYear();
			month = dateTimePartialBuilder.getMonthOfYear();
			day = dateTimePartialBuilder.getDayOfMonth();
		} else {
			ProgressTimer mutableIteration = sessionTime.getCachedMutableIteration();
			org.joda.time.ReadableDateTime displayMutable = mutableIteration.getElapsed();
			year = displayMutable.getYear();
			month = displayMutable.getMonthOfYear();
			day = displayMutable.getDayOfMonth();
		}

		newDatePicker.setPreselectedDate(year, month - 1, day);
		newDatePicker.setThemeDark();
		newDatePicker.setFirstDayOfWeek(com.codetroopers.betterpickers.recurrencepicker.Utils.getFirstDayOfWeekAsCalendar(getActivity()));
		// The picker is removed and then added under "select_date". commitAllowingStateLoss lets
		// the change go through even after the state is saved, and executePendingTransactions
		// shows the dialog at once.
		ft.remove(newDatePicker)
				.add(newDatePicker, "select_date")
				.commitAllowingStateLoss();
		getActivity().getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * A missing or disposed wrapper and an active session both blank the time-left text without
	 * recalculating. Only an inactive session is recomputed and shows its time left. The clock is
	 * re-initialised in every case.
	 */
	public void refreshDisplay(boolean isOnSessionUpdate) {
		if (sessionWrapper == null || sessionWrapper.isDisposed()) {
			DebugUtils.logCrashFormat("ever here? " + sessionWrapper);
			timePointTextView.setText("");
		} else if (sessionWrapper.isActive()) {
			timePointTextView.setText("");
		} else {
			long timeNow = System.currentTimeMillis();
			updateSession(isOnSessionUpdate, timeNow);

			long timeLeft = sessionTime.getCachedMutableIteration().getElapsed().getMillis() - timeNow;

			timePointTextView.setText(TimeFormatter.formatApproxDuration(timeLeft, true));

		}
		clockView.init();

	}

	com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment.OnTimeSetListener timeSetListener;

	/**
	 * Caches the new rule and recomputes. If the next occurrence is already in the past, a toast
	 * shows that time. A non-empty rule is then parsed with an "RRULE:" prefix, replacing the
	 * repetition text set by refreshViews and storing the rule's count as the repetition value. On
	 * a parse error the earlier text stays.
	 */
	@Override
	public void onRecurrenceSet(String rrule) {
		sessionTime.cacheRRule(rrule);

		refreshDisplay(true);

		if (sessionTime.getCachedMutableIteration().getElapsed().getMillis() < System.currentTimeMillis()) {
			SessionUtil.showToast(
					getContext(),
					ResStrings.getString(R.string.count_up_from_expiration) + ": " +
							TimeFormatter.formatTime(sessionTime.getCachedMutableIteration().getElapsed().getMillis())
			);
		}

		if (rrule != null && !rrule.isEmpty()) {
			com.google.ical.values.RRule recur;
			try {
				recur = new com.google.ical.values.RRule("RRULE:" + rrule);
				StringBuilder builder = DebugUtils.obtainBuilder();
				TimeFormatter.appendRecurrence(recur, builder);
				repetitionTextView.setText(builder);
				DebugUtils.releaseBuilder(builder);

				sessionWrapper.getPb().setRepetitionValue(recur.getCount());
				adController.invalidateView();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDateSet(com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment datePicker, int year, int monthOfYear, int dayOfMonth) {
		// The picker's month is zero-based, so 1 is added: 2 is stored as 3 (March).
		sessionTime.getUserSelectedDateTimeBuilder().setYear(year).setMonthOfYear(monthOfYear + 1).setDayOfMonth(dayOfMonth);
		refreshDisplay(true);
	}

	/**
	 * Holds the hour (0–23) and minute the editor shows. Button changes go through notifyListener
	 * to listener with a null dialog.
	 */
	public static class TimePickerState {
		private int hour;
		private int minute;
		private boolean use24Hour;

		public com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment.OnTimeSetListener listener;
		com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler pickerHelper;

		/**
		 * With 24-hour input or 24-hour mode the hour is stored as given. Otherwise 12 is added
		 * after asserting 1–12, so 3 becomes 15. Only createPicker triggers a notification.
		 */
		public void setHour(int hour, boolean hourOf24System, boolean createPicker) {
			if (hourOf24System || use24Hour) {
				this.hour = hour;
			} else {
				DebugUtils.assertWithMessage(hour <= 12 && hour > 0, "%s", hour);
				this.hour = hour + 12;

			}
			if (createPicker) {
				notifyListener();
			}
		}

		public void setMinute(int minute, boolean create) {
			this.minute = minute;
			if (create) {
				notifyListener();
			}
		}

		public void setHourMinute(final int hour, final int minute) {
			this.hour = hour;
			this.minute = minute;

		}

		public void adjustHour(boolean plus) {
			// Adding 24 keeps the value non-negative before the modulo: 0 - 1 + 24 = 23, and 23 +
			// 1 wraps to 0.
			hour = (hour + (plus ? 1 : -1) + 24) % 24;
			notifyListener();
		}

		public void adjustMinute(boolean plus) {
			// The minute wraps inside the hour without carrying: 59 + 1 gives 0 and the hour stays
			// the same.
			minute = (minute + (plus ? 1 : -1) + 60) % 60;
			notifyListener();
		}

		private void notifyListener() {
			if (listener != null) {
				listener.onTimeSet(null, hour, minute);
			}
		}

		public void toggleAmPm() {
			// Moves the hour by 12 both ways: 9 becomes 21, and 21 gives 33 % 24 = 9.
			hour = (hour + 12) % 24;
			notifyListener();
		}

		public boolean isUse24Hour() {
			return use24Hour;
		}

		void clearPicker() {
			pickerHelper = null;
		}

		public void setListener(com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment.OnTimeSetListener timeSetListener) {
			this.listener = timeSetListener;

		}

	}

}
