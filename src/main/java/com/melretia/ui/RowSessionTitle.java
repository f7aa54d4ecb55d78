/*
 * Shows one session's title row. bindSession looks up the child views and calls showSession.
 * showSession tags the row with the SessionInfo, stores its key and asks SessionCache for the
 * session data, with this row as the callback. When the data arrives, onSessionUpdate waits for
 * the model's theme load, then writes the category and icon on the UI thread. A tap sends a UxCall
 * built from the stored key through UXReceiver.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evvivio.svg.SvgImageView;
import com.evvivio.util.UiHandler;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionCallback;
import com.melretia.UXReceiver;
import com.melretia.Updatable;
import com.melretia.model.SessionInfo;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

public class RowSessionTitle extends ConstraintLayout implements SessionCallback {

    private static final String TAG = RowSessionTitle.class.getSimpleName();

    TextView labelView;
    TextView descriptionView;
    SvgImageView sessionIcon;
    SvgImageView addButton;

    /**
     * Key of the session this row shows. It is 0 until showSession stores one, and both the click
     * handler and onSessionUpdate assert that it is nonzero.
     */
    private long sessionPbKey = 0L;

    public RowSessionTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run once before showSession or any update callback, because both use the views looked
     * up here.
     */
    public void bindSession(SessionInfo info) {
        sessionIcon = (SvgImageView) findViewById(R.id.svg_session_icon);
        addButton = (SvgImageView) findViewById(R.id.session_add);

        setOnClickListener(clickListener); // the main view
        labelView = (TextView) findViewById(R.id.tv7_session_label);
        descriptionView = (TextView) findViewById(R.id.session_description);
        showSession(info);
    }

    public void showSession(SessionInfo info) {
        setTag(info);
        sessionPbKey = info.getPbKey();
        labelView.setVisibility(VISIBLE);
        descriptionView.setVisibility(GONE);
        // The label text does not come from this call; it arrives later through onSessionUpdate,
        // because this row is passed as the callback.
        SessionCache.requestPb(sessionPbKey, this);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugUtils.logMessage("onClick(" + v.getTag() + ") '+' for "+sessionPbKey);
            DebugUtils.assertCondition(sessionPbKey!=0L);
            DebugUtils.assertCondition(v.getTag()!=null);
            // The listener is set on this row, so v's tag is the SessionInfo from showSession, and
            // its key must match the stored one.
            DebugUtils.assertCondition(((SessionInfo) v.getTag()).getPbKey() == sessionPbKey);
            UXReceiver.sendUxCall(getContext(), PBL.UxCall.newBuilder()
                    .setUserAction(15)
                    .setSessionId(-1)
                    .setSessionCapsule(PBL.SessionCapsule.newBuilder().setCycleNumber(1).setDueTime(0))
                    .setBaseSessionPbKey(sessionPbKey)
                    .setEventType(1)
                    .setTimestamp(System.currentTimeMillis()).build());
        }
    };


    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onSessionUpdate(long key, final PB.SessionPb pb, SessionModel model) {
        model.loadThemeIfNotLoaded(new Updatable() {
            @Override
            public void update() {
                UiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The key is taken from the callback argument rather than from
                        // showSession, and it is written only here on the UI thread after the
                        // theme load.
                        sessionPbKey = key;
                        DebugUtils.assertWithMessage(sessionPbKey != 0L, "%s", sessionPbKey);
                        labelView.setText(pb.getCategory());
                        // When the data has no icon, the icon view keeps whatever visibility and
                        // icon it had before.
                        if(pb.hasTsIcon())
                        {
                            PB.TsIcon tsIcon = pb.getTsIcon();
                            sessionIcon.setVisibility(VISIBLE);
                            sessionIcon.setTsIcon(tsIcon);
                            sessionIcon.invalidate();
                        }

                        descriptionView.setVisibility(GONE);
                    }
                    });
            }
        });
    }

    @Override
    public void onTimeout(long during) {
        DebugUtils.logCrash();
    }


}
