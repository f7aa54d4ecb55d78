/*
 * Fragment page that shows one session: it inflates layout_flexi_fragment, lists the session
 * model's flexi fields in a read-only RecyclerView and lets the user edit the label. A ConfigPage
 * presenter receives the session and the root view; it is attached in onActivityCreated and
 * detached in onDestroyView. The session is restored from SessionCache when missing and saved in
 * onSaveInstanceState. handleSessionMessage maps message codes to presenter refreshes, page
 * refreshes or due-time recalculation.
 */
package com.melretia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivio.util.SessionUtil;
import com.melretia.model.EventNames;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionPbBase_DateTime;
import com.melretia.model.SessionWrapper;
import com.melretia.model.YearlySessionPb;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.ui.ChildFieldAdapter;

import java.text.ParseException;
import java.util.ArrayList;

public class SessionFragment extends Fragment implements SessionPage {
	private static final String TAG = SessionFragment.class.getSimpleName();
	ChildFieldAdapter adapter;
	ConfigPage presenter = new ConfigPage();
	private View adPlaceholder              = null;
	private ViewGroup rootView              = null;
	private SessionWrapper session          = null;
	private EditText labelField             = null;

	private RecyclerView recyclerView;

	/**
	 * Codes 12 and 22 act on the fragment's own session, 14 on the wrapper passed in; unknown
	 * codes are ignored.
	 */
	@Override
	public void handleSessionMessage(final int code, final Message msg, final SessionWrapper sessionWrapper) {
		switch (code) {
		case 12:
			// 993 is the same action code that label edits pass to setLabel.
			SessionUtil.sendSessionAction(session, 993);
			return;

		case 14:
			sessionWrapper.reloadPb();
			return;

		case 22:
			// Uses the passed wrapper's click time in both model calls to build the UxCall, then
			// refreshes the layout before sending it.
			final PBL.UxCall uxCall = session.getPb().onActivate_SetLeftoversToCachedTimeDef(sessionWrapper, sessionWrapper.getClickTs())
					.onActivate_GenerateUxCall(sessionWrapper, sessionWrapper.getClickTs());
			presenter.refreshLayout();
			UXReceiver.sendUxCall(getActivity(), uxCall);
			return;

		case 25:
			presenter.refreshDashMain();
			return;

		case 267:
			refreshDue(false);
			return;

		case 255:
		case 266:
			refreshPage();
			return;

		case 247:
			presenter.refreshLayout();
			return;
		}
	}

	@Override
	public void setSession(final SessionWrapper sessionWrapper) {
		session = sessionWrapper;
		presenter.setSession(session);
	}

	@Override
	public SessionWrapper getSession() {
		return session;
	}

	/**
	 * True once onCreateView has inflated the root view.
	 */
	@Override
	public boolean isSessionActive() {
		return this.rootView != null;
	}

	@Override
	public int getPageId() {
		return R.layout.layout_flexi_fragment;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	/**
	 * Only logs the event name and the message; no state changes.
	 */
	@Override
	public void handleMessage2(int what, Message msg) {
		DebugUtils.logCrashFormat("%s, %s", EventNames.eventName(what), msg);
	}


	@Override
	public void refreshPage() {
		// Only yearly sessions are accepted: any other model fails this cast before the assertion
		// runs.
		final YearlySessionPb pbw = (YearlySessionPb)session.getPb();
		DebugUtils.assertWithMessage(pbw.getSessionType().equals("st_yearly"), "not TT or TF?");
		labelField.setText(pbw.getLabel());
		refreshDue(true);
	}


	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
	}


	@Override
	public void onAttach(Activity arg0) {
		super.onAttach(arg0);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView calls session.getPb() right after this, so the session must already be set
		// or be restored here.
		if (session == null) {
			SessionCache.restoreSession(savedInstanceState, new SessionCache.SessionCallback() {
				@Override
				public void onFound(SessionWrapper sw) {
					setSession(sw);
				}
				@Override
				public void onNotFound(long sessionId) {
					DebugUtils.logCrashFormat("no sid %s", sessionId);
				}
			});
		}

		// Inflated without attaching to the container; the fragment manager adds the returned
		// view.
		rootView = (ViewGroup) inflater.inflate(R.layout.layout_flexi_fragment, container, false);
		presenter.setView(rootView);

		adPlaceholder = rootView.findViewById(R.id.ad_placeholder);

		labelField = (EditText) rootView.findViewById(R.id.tv7_session_label);

		final SessionModel pbw = session.getPb();


		recyclerView = (RecyclerView) rootView.findViewById(R.id.child_elements);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new ChildFieldAdapter(getChildFragmentManager());

		// Fields are display-only here; the model must supply the rows through getFlexiFields.
		adapter.setEditable(false);
		adapter.setControllerAndSession(pbw, session);
		ArrayList<PbFieldRow> fieldRows = pbw.getFlexiFields(session);
		DebugUtils.assertWithMessage(fieldRows != null, "pbW should override getFlexiFields() %s: %s", pbw.getClass(), pbw);
		adapter.setItems(fieldRows);
		recyclerView.setAdapter(adapter);

		labelField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				DebugUtils.logMessage(actionId + " " + event);
				boolean consumed = false;
				// Done or search on the keyboard commits the label and returns true to consume the
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					session.setLabel(v.getText().toString(), true, 993);
					recyclerView.requestFocus();
					consumed = true;
					SessionUtil.hideKeyboard(v);
				}
				return consumed;
			}
		});

		labelField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				DebugUtils.logMessage("onFocusChange to " + hasFocus);
				// Losing focus also commits, so leaving the field without pressing Done still
				// saves the label.
				if (! hasFocus) {
					session.setLabel(labelField.getText().toString(), true, 993);
					SessionUtil.hideKeyboard(v);
				}
			}
		});

		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		presenter.attach(getActivity(), savedInstanceState);
		// Second restore attempt, run only with saved state and while no session is set.
		if (savedInstanceState != null && session == null) {
			SessionCache.restoreSession(savedInstanceState, new SessionCache.SessionCallback() {
				@Override
				public void onFound(SessionWrapper sw) {
					setSession(sw);
				}
				@Override
				public void onNotFound(long sessionId) {
					DebugUtils.logCrashFormat("%s", sessionId);
				}
			});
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
		// Saves nothing when no session was ever set.
		if (session != null) {
			SessionCache.saveSession(outState, session);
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
		// Pairs with presenter.attach in onActivityCreated.
		presenter.detach();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}


	/**
	 * Recomputes the due time only for an inactive session; active ones are just redrawn. Needs
	 * the adapter, so call this only after onCreateView.
	 */
	public void refreshDue(final boolean resetCounter) {
		if (session == null || session.isDisposed()) {
			DebugUtils.logCrashFormat("ever here? " +session);
		} else if (!session.isActive()) {
			final long msNow = System.currentTimeMillis();
			SessionModel pbW = session.getPb();
			// Inactive sessions are assumed to have date-time models; other types fail this cast.
			SessionPbBase_DateTime pbWtype = (SessionPbBase_DateTime)pbW;
			calcDueTime(pbWtype, resetCounter, msNow);
		}
		// Runs on every path, including the logged and skipped ones.
		adapter.notifyDataSetChanged();
	}


	private void calcDueTime(final SessionPbBase_DateTime pbW, final boolean resetCounter, final long msNow) {
		try {
			pbW.calcTimeTo(pbW.getCachedMutableIteration(), msNow, -2L);
			// Conversion may return a different model, so the session is filled and the elapsed
			// time read from outPb, not pbW.
			final SessionPbBase_DateTime outPb = SessionPbBase_DateTime.convertPbWTypeIfNeeded(pbW, msNow, null);
			outPb.fillSw(session, msNow, msNow);
			final org.joda.time.ReadableDateTime dateTime = outPb.getCachedMutableIteration().getElapsed();
			applyTime(dateTime, msNow);

		} catch (ParseException pe) {
			// Parse errors are logged and swallowed, so refreshDue still notifies the adapter.
			pe.printStackTrace();
			DebugUtils.logCrashFormat("error calculating due in editor");
		}
	}

	private void applyTime(org.joda.time.ReadableDateTime dateTime, long msNow) {

	}
}
