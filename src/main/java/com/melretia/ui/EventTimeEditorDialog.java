/*
 * Edits when an event action fires relative to an anchor, working on the EventActionsPb builder
 * that newInstance stores in a static field. Anchors 1 and 9 take a distance in hours, minutes and
 * seconds from the HmsPicker; anchor 5 takes a percentage from the seek bar. Tapping an icon or
 * its label switches the builder's anchor and calls updateAnchor, which recolors the icons and
 * shows the matching input. The seek bar writes the percentage into the builder as it moves, while
 * the picker value is converted only on OK. Pending state is cleared on cancel, after OK, or 1000
 * ms after a detach unless the dialog is attached again.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.codetroopers.betterpickers.hmspicker.HmsPicker;
import com.google.protobuf.Descriptors;
import com.evvivio.svg.SvgImageView;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.DebugUtils;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

public class EventTimeEditorDialog extends DialogFragment {
    private static final String TAG = EventTimeEditorDialog.class.getSimpleName();
    private static Descriptors.FieldDescriptor pendingField = null;
    private static SessionModel pendingEvent = null;
    private static PB.EventActionsPb.Builder pendingBuilder = null;
    /**
     * View references bound in onCreateView; updateAnchor and the listeners need them to be set.
     */
    SvgImageView byTimeIcon;
    SvgImageView fromStartIcon;
    SvgImageView percentIcon;
    SvgImageView fromEndIcon;
    TextView timeOfDayText;
    TextView deltaText;
    TextView fromStartText;
    TextView percentText;
    TextView fromEndText;
    HmsPicker picker;
    private EditResultListener listener = null;

    private static final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPending();
        }
    };
    SeekBar seekBar;

    private static void clearPending() {
        pendingEvent = null;
        pendingField = null;
        pendingBuilder = null;
    }

    public static EventTimeEditorDialog newInstance(SessionModel event, Descriptors.FieldDescriptor field, PB.EventActionsPb.Builder builder) {
        pendingEvent = event;
        pendingField = field;
        pendingBuilder = builder;
        return new EventTimeEditorDialog();
    }

    public EventTimeEditorDialog() {
        super();
    }


    /**
     * Reads the delta from pendingBuilder, not from its parameter. Anchor 1 or 9 shows the picker
     * and prefills it from the stored delta only while it reads zero, so a value already typed
     * survives switching between them; anchor 5 shows the seek bar instead.
     */
    public void updateAnchor(PB.EventActionsPbOrBuilder anchorToTime) {
        long pickerTime = picker.getTime();
        long anchorDelta = pendingBuilder.getDeltaFromAnchor();
        switch (anchorToTime.getAnchor()) {
            case 1:
                fromStartIcon.setTransientColor(Color.GREEN);
                fromEndIcon.setTransientColor(0xffdddddd);
                percentIcon.setTransientColor(0xffdddddd);
                picker.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.GONE);
                deltaText.setText(R.string.distance_from_anchor);
                if (pickerTime == 0) {
                    // Anchor 9 stores the delta negated, so its magnitude is used. Example:
                    // -5400000 gives a Period of 1 h 30 min 0 s, and the picker shows 1:30:00.
                    if (anchorDelta < 0) anchorDelta = -anchorDelta;
                    org.joda.time.Period timeSpan = new org.joda.time.Period(anchorDelta);
                    picker.setTime(timeSpan.getHours(), timeSpan.getMinutes(), timeSpan.getSeconds());
                }
                break;
            case 9:
                fromEndIcon.setTransientColor(Color.GREEN);
                fromStartIcon.setTransientColor(0xffdddddd);
                percentIcon.setTransientColor(0xffdddddd);
                picker.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.GONE);
                deltaText.setText(R.string.distance_from_anchor);
                if (pickerTime == 0) {
                    if (anchorDelta < 0) anchorDelta = -anchorDelta;
                    org.joda.time.Period timeSpan = new org.joda.time.Period(anchorDelta);
                    picker.setTime(timeSpan.getHours(), timeSpan.getMinutes(), timeSpan.getSeconds());
                }
                break;
            case 5:
                percentIcon.setTransientColor(Color.GREEN);
                fromEndIcon.setTransientColor(0xffdddddd);
                fromStartIcon.setTransientColor(0xffdddddd);
                // A millisecond delta from another anchor is out of range here; for example,
                // -5400000 falls back to 50.
                if (anchorDelta < 0 || anchorDelta > 100) anchorDelta = 50;
                deltaText.setText(anchorDelta + "%");
                picker.setVisibility(View.GONE);
                seekBar.setVisibility(View.VISIBLE);
                // When the value changes, the seek bar listener writes it back into the builder.
                seekBar.setProgress((int) anchorDelta);
                break;
            default:
                // Other anchors leave the icons and inputs as they are.
                DebugUtils.logCrashFormat("anchor not supported: %s", anchorToTime);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the pending builder if the dialog is attached again before the delayed clear runs.
        BackgroundHandler.cancel(clearRunnable);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_event_time_editor, container, false);
        deltaText = (TextView) view.findViewById(R.id.tv_delta_time);
        fromStartText = (TextView) view.findViewById(R.id.tv_from_start);
        percentText = (TextView) view.findViewById(R.id.tv_percent);
        fromEndText = (TextView) view.findViewById(R.id.tv_from_end);
        timeOfDayText = (TextView) view.findViewById(R.id.tv_time_of_day);
        fromStartIcon = (SvgImageView) view.findViewById(R.id.from_start);
        percentIcon = (SvgImageView) view.findViewById(R.id.percent);
        fromEndIcon = (SvgImageView) view.findViewById(R.id.from_end);
        byTimeIcon = (SvgImageView) view.findViewById(R.id.by_time);
        picker = (HmsPicker) view.findViewById(R.id.hms_picker);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // Each progress change, whether from the user or from setProgress, goes straight into the
        // builder, so OK needs no conversion for anchor 5.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                deltaText.setText(progress + "%");
                pendingBuilder.setDeltaFromAnchor(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final View.OnClickListener percentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A millisecond delta would fall outside the 0 to 100 range, so switching to
                // percent resets it to 50.
                if (pendingBuilder.getAnchor() != 5) {
                    pendingBuilder.setAnchor(5);
                    pendingBuilder.setDeltaFromAnchor(50);
                    updateAnchor(pendingBuilder);
                }
            }
        };
        percentIcon.setOnClickListener(percentListener);
        final View.OnClickListener fromStartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delta is kept; coming from percent 50 it reads as 50 ms, so a picker that
                // still reads zero is prefilled with 0:00:00.
                if (pendingBuilder.getAnchor() != 1) {
                    pendingBuilder.setAnchor(1);
                    updateAnchor(pendingBuilder);
                }
            }
        };
        fromStartIcon.setOnClickListener(fromStartListener);
        final View.OnClickListener fromEndListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pendingBuilder.getAnchor() != 9) {
                    pendingBuilder.setAnchor(9);
                    updateAnchor(pendingBuilder);
                }
            }
        };
        fromEndIcon.setOnClickListener(fromEndListener);
        // The labels share the icons' listeners, so tapping either one switches the anchor.
        fromStartText.setOnClickListener(fromStartListener);
        percentText.setOnClickListener(percentListener);
        fromEndText.setOnClickListener(fromEndListener);

        // Direction comes from the anchor, positive for 1 and negative for 9, so the picker's own
        // sign control is hidden.
        picker.setPlusMinusVisibility(View.INVISIBLE);

        // Must follow the view lookups above, since updateAnchor touches every widget.
        updateAnchor(pendingBuilder);

        view.findViewById(R.id.edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPending();
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.edit_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancel or the delayed clear may have run before this posted task.
                        if (pendingBuilder == null) return;
                        DebugUtils.assertWithMessage(pendingBuilder instanceof PB.EventActionsPb.Builder, "%s", pendingBuilder);
                        // Scaled by 1000 to match the milliseconds that updateAnchor reads back
                        // through Period, and negated for anchor 9; anchor 5 keeps the seek bar
                        // value.
                        if (pendingBuilder.getAnchor() == 1)
                            pendingBuilder.setDeltaFromAnchor(1000 * picker.getTime());
                        else if (pendingBuilder.getAnchor() == 9) {
                            pendingBuilder.setDeltaFromAnchor(-1000 * picker.getTime());
                        }
                        // buildPartial skips the required-field check.
                        SessionDatabase.getInstance().saveEventActions(null, pendingBuilder.buildPartial());
                        dismissAllowingStateLoss();
                        clearPending();
                        // Message 254 is queued through the delayed variant before the 255
                        // message, which EventEditorDialog also sends.
                        SessionUtil.sendSessionMessageDelayed(254, 1, 1, null, -3, null, 0, true);
                        SessionUtil.sendSessionMessage(255, null, 50);
                        if (listener != null) {
                            UiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResult(0);
                                }
                            });
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only an edit neither confirmed nor cancelled still holds a builder, so only then is a
        // clear scheduled.
        if (pendingBuilder != null) {
            BackgroundHandler.postCheckedWithDelay(clearRunnable, 1000, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.popup_frag);
    }


    public void setListener(final EditResultListener listener) {
        this.listener = listener;
    }
}
