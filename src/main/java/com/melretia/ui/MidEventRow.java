/*
 * A row view built in code: a checkbox, a signed offset text that takes the free width, and a
 * panel of operation icons. bind fills the row for one EventActionsWrapper and keeps the model and
 * listener. A click toggles that event in the model's builder and reads the state back to set the
 * check.
 */
package com.melretia.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivio.util.TimeFormatter;
import com.google.protobuf.Descriptors;
import com.melretia.DebugUtils;
import com.melretia.model.EventActionsWrapper;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionModel;

/**
 * One offered mid event in the event adder: its offset from the anchor, the icons of its
 * operation, and a check that shows whether the session holds it. A tap adds the event to the
 * session, or removes it, and reports result 0.
 */
public class MidEventRow extends LinearLayout implements View.OnClickListener {
	protected static final String logTag = MidEventRow.class.getSimpleName();

	private final CheckBox checkView;
	private final TextView deltaView;
	private final LinearLayout opsPanel;

	/**
	 * These stay null until bind runs; onClick returns early while model or event is null.
	 */
	private SessionModel model;
	private EventActionsWrapper event;
	private EditResultListener resultListener;

	public MidEventRow(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		checkView = new CheckBox(context);
		// The checkbox takes no clicks or focus of its own, so every tap lands on the row and goes
		// through onClick.
		checkView.setClickable(false);
		checkView.setFocusable(false);
		addView(checkView);
		deltaView = new TextView(context);
		// Width 0 with weight 1 gives the offset text all the space left between the check and the
		// icons.
		addView(deltaView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		opsPanel = new LinearLayout(context);
		opsPanel.setOrientation(HORIZONTAL);
		addView(opsPanel);
		setOnClickListener(this);
	}

	public void bind(SessionModel model, Descriptors.FieldDescriptor groupField, EventActionsWrapper event, int groupIndex, EditResultListener resultListener) {
		this.model = model;
		this.event = event;
		this.resultListener = resultListener;

		final long delta = event.getDeltaFromAnchor();
		final StringBuilder sb = DebugUtils.obtainBuilder();
		// A zero delta shows '+'. For example, -90000 ms gives '-' followed by the 90 s duration.
		sb.append(delta < 0 ? "-" : "+");
		TimeFormatter.appendDuration(sb, Math.abs(delta), true, 1);
		deltaView.setText(sb.toString());
		DebugUtils.releaseBuilder(sb);

		// Membership is read from getPbOrBuilder, while onClick writes its changes through
		// getBuilder.
		checkView.setChecked(event.isInSession(model.getPbOrBuilder()));
		// Old icons are removed first, so a rebound row does not keep icons from its previous
		// event.
		opsPanel.removeAllViews();
		OperationsHelper.showOperationIcons(event.getOpId(), opsPanel);
	}

	@Override
	public void onClick(View v) {
		DebugUtils.logMessage("row clicked " + event);
		if (model == null || event == null) {
			return;
		}
		if (event.isInSession(model.getPbOrBuilder())) {
			event.removeFromSession(model.getBuilder());
		} else {
			event.addToSession(model.getBuilder());
		}
		// The check is set from the model after the change instead of being flipped, so it matches
		// even if add or remove changed nothing.
		checkView.setChecked(event.isInSession(model.getPbOrBuilder()));
		// The listener is optional. When set, it receives result 0 after every toggle.
		if (resultListener != null) {
			resultListener.onResult(0);
		}
	}
}
