/*
 * Wraps a data-bound alert row in a FrameLayout, so one RecyclerView item can switch between the
 * single and in-list layouts. onAlert() stores the alert screen, the event and the popup options.
 * bindSchedItem() inflates a layout when needed, binds the session and its theme, and then applies
 * the popup options to the buttons. The event stored here is what getSchedItem() hands back to the
 * button listeners.
 */
package com.melretia.ui;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melretia.CdAlert;
import com.melretia.SessionEvent;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.BR;
import com.melretia.presenter.R;

/**
 * One row of the alert screen. The top alert uses the single-alert layout and the others the
 * in-list layout; the dismiss, snooze and repeat buttons carry this row as their tag, which the
 * CdAlert listeners read.
 */
public class SessionRowLayout extends FrameLayout {
	private static final String TAG = SessionRowLayout.class.getSimpleName();

	/**
	 * Null until the first bindSchedItem(). Together with top, it decides whether a new layout
	 * must be inflated.
	 */
	private ViewDataBinding binding = null;
	private boolean top = false;
	private CdAlert alert = null;
	private PB.AlertPopup alertPopup = null;
	private SessionEvent schedItem = null;

	/**
	 * Gives itself full-width, wrap-content RecyclerView layout params, so it can serve directly
	 * as a RecyclerView item view.
	 */
	public SessionRowLayout(ViewGroup parent) {
		super(parent.getContext());
		setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Takes the alert screen, whose repeat long-press listener the row uses, and the popup
	 * options of the operation that fired.
	 */
	public void onAlert(CdAlert alert, SessionWrapper session, SessionEvent event, PB.AlertPopup alertPopup) {
		// onAlert() must run before the first bindSchedItem(). bindButtons() attaches the repeat
		// long-press listener only when alert is set, and it runs only when a layout is inflated.
		this.alert = alert;
		this.alertPopup = alertPopup;
		this.schedItem = event;
	}

	public void bindSchedItem(SessionWrapper session, SessionEvent event, boolean isTop) {
		schedItem = event;
		// A row first bound as top and later bound lower in the list is rebuilt with the in-list
		// layout. Binding again with the same top value keeps the existing views.
		if (binding == null || top != isTop) {
			// The old views are removed first because the new binding attaches itself to this
			// FrameLayout.
			removeAllViews();
			top = isTop;
			binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()),
					isTop ? R.layout.layout_row_alert_single : R.layout.layout_row_alert_in_multi, this, true);
			bindButtons();
		}
		binding.setVariable(BR.session, session);
		binding.setVariable(BR.theme, session.getTheme());
		binding.executePendingBindings();
		showButtons();
	}

	public SessionEvent getSchedItem() {
		return schedItem;
	}

	/**
	 * Called once an action was taken on the row; the pressed look is dropped.
	 */
	public void clearState() {
		setPressed(false);
		setSelected(false);
	}

	private void bindButtons() {
		final View dismiss = findViewById(R.id.alerter_dismiss_w);
		if (dismiss != null) {
			dismiss.setTag(this);
			dismiss.setOnClickListener(CdAlert.dismissClickListener);
			dismiss.setOnLongClickListener(CdAlert.dismissLongClickListener);
		}
		final View snooze = findViewById(R.id.alerter_snooze_w);
		if (snooze != null) {
			snooze.setTag(this);
			snooze.setOnClickListener(CdAlert.snoozeClickListener);
		}
		final View repeat = findViewById(R.id.alerter_repeat_w);
		if (repeat != null) {
			repeat.setTag(this);
			repeat.setOnClickListener(CdAlert.clickRepeatListener);
			if (alert != null) {
				repeat.setOnLongClickListener(alert.repeatLongClickListener);
			}
		}
	}

	/**
	 * The popup options hide the snooze and repeat buttons and show the past-due note; snooze is
	 * hidden too when the operation's snooze time is 0.
	 */
	private void showButtons() {
		// Without popup options, the buttons keep the visibility their layout gives them.
		if (alertPopup == null) {
			return;
		}
		final View snooze = findViewById(R.id.alerter_snooze_w);
		if (snooze != null) {
			// Example: an operation whose snooze duration is 0 hides snooze even when the popup
			// allows it, while repeat still shows. schedItem must be set here because it is
			// dereferenced.
			snooze.setVisibility(alertPopup.getButtonSnoozeDisabled()
					|| schedItem.getOperation().getSnoozeDuration() == 0 ? View.GONE : View.VISIBLE);
		}
		final View repeat = findViewById(R.id.alerter_repeat_w);
		if (repeat != null) {
			repeat.setVisibility(alertPopup.getButtonRepeatDisabled() ? View.GONE : View.VISIBLE);
		}
		final View pastDue = findViewById(R.id.past_due);
		if (pastDue != null) {
			pastDue.setVisibility(alertPopup.getHasPastDue() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public String toString() {
		return TAG + ": " + schedItem;
	}
}
