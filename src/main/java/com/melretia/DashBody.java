/*
 * Lays out the dashboard body around a wheel view and builds its action button row for the current
 * session. layoutChild splits the area into a part above the wheel, a part below it and a label
 * strip just under it. setSession must run before fillButtons: it stores the session and prebuilds
 * a cached view for each configured button id. fillButtons filters each button by its visibility
 * flags, an optional named rule and its mode state lists. It refreshes the mode of each kept view
 * and appends SessionConfig and Info last.
 */
package com.melretia;

import android.graphics.Rect;
import android.graphics.RectF;

import com.evvivio.svg.SvgButton;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.ActionButtonFactory;
import com.melretia.ui.RootFrame;
import com.melretia.ui.WheelView;

import java.util.ArrayList;
import java.util.HashMap;

public class DashBody extends BaseDashChild {

    protected final static String tag = DashBody.class.getSimpleName();

    /**
     * Keyed by uid string, so views prebuilt in loadButtons are found again by fillButtons for the
     * same uid.
     */
    private final HashMap<String,SvgButton> buttonCache = new HashMap<String, SvgButton>();

    Rect bodyRect = new Rect();
    /**
     * Starts one pixel wide; the check after layout needs a width above 1.
     */
    Rect labelRect = new Rect(1, 1, 2, 2);

    SvgButton wheelButton = null;

    Rect wheelRect = new Rect();

    @Override
    public void layoutChild(boolean first, int left, int top, int right, int bottom)
    {
        super.layoutChild(first, left, top, right, bottom);
        // Layout needs a child with id wheel; if it is missing, the method throws instead of
        // computing bounds from nothing.
        WheelView wheelView = (WheelView) view.findViewById(R.id.wheel);
        DebugUtils.assertWithMessage(wheelView != null, "null wheel view", new Object[0]);
        if (wheelView == null) {
            throw new NullPointerException("null view");
        }
        RectF wheelBounds = wheelView.getUsedArea();
        // Example: with top 0, bottom 500 and a wheel area from 100 to 300, wheelRect spans 0 to
        // 100, bodyRect 300 to 500 and labelRect 312 to 340.
        wheelRect.set(left, top, right, (int) wheelBounds.top);
        bodyRect.set(left, (int) wheelBounds.bottom, right, bottom);
        labelRect.set(left, (int) wheelBounds.bottom + 12, right, (int) (wheelBounds.bottom + 40));
        DebugUtils.assertWithMessage(labelRect.width() > 1, "label location not set: %s  >>> onLayoutDashBody() not called", labelRect);

        // offset comes from the base class; its x is expected to match the wheel's width after
        // layout.
        DebugUtils.assertWithMessage(offset.x == wheelView.getWidth(), "%d is not == %d", offset.x, wheelView.getWidth());
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void setSession(SessionWrapper session) {
        super.setSession(session);

        // getPb must be non-null, because loadButtons iterates its button ids right away.
        DebugUtils.assertWithMessage(session.getPb() != null, "", session);
        this.session = session;
        loadButtons(session);
    }

    /**
     * Creates or rebinds one cached view per known button id without adding anything to a row.
     * fillButtons later picks these views up by uid, and unknown ids are reported and skipped.
     */
    void loadButtons(SessionWrapper session){
        for(String buttonId : session.getPb().getButtonUids()) {
            PB.ActionButton uid = ActionButtonFactory.getButton(buttonId);
            if (uid == null) {
                DebugUtils.logCrashFormat("", this.session.getPb().getButtonUids());
                continue;
            }
            SvgButton view1 = null;
            if (buttonCache.containsKey(uid.getUid())) {
                view1 = buttonCache.get(uid.getUid());
                view1.setSession(session);
            } else {
                view1 = BaseDashChild.createActionButton(session, uid);
                buttonCache.put(uid.getUid(), view1);
            }
        }
    }

    public void onHidden() {
    }

    public void refreshLayout2() {
        dashMain.requestLayout();
    }

    public RootFrame getRootFrame() {
        return dashMain;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasBottomBar() {
        return true;
    }

    @Override
    public void fillButtons(ArrayList<SvgButton> holderChilds) {
        DebugUtils.assertWithMessage(session != null, "forgot to call setCurrentSession", new Object[0]);
        DebugUtils.assertWithMessage(dashMain != null, "forgot to pair dashMain", new Object[0]);
        if (session != null) {
            for(String buttonId : session.getPb().getButtonUids()) {
                PB.ActionButton uid = ActionButtonFactory.getButton(buttonId);
                if (uid == null) {
                    DebugUtils.logCrashFormat("", session.getPb().getButtonUids());
                    continue;
                }
                if ((!uid.hasVisibilityWhenZero() || uid.getVisibilityWhenZero() == session.hasNoInterval())
                        && (!uid.hasVisibilityWhenRunning() || uid.getVisibilityWhenRunning() == session.isActive())) {
                    // A named rule can only hide a button; an unrecognised rule name leaves it
                    // visible.
                    if (uid.hasVisibilityRule()) {
                        boolean visRule = false;
                        switch (uid.getVisibilityRule()) {
                            case "SmartReset":
                                // SmartReset hides the button while the interval equals the total
                                // or the total is 0. For example, a total of 300000 and an
                                // interval of 120000 shows it.
                                if (session.getInterval() == session.getPb().getTotalInterval() || session.getPb().getTotalInterval() == 0) {

                                } else {
                                    visRule = true;
                                }
                                break;

                            case "HideLastMin":
                                // HideLastMin hides the button once 60000 or less remains until
                                // due; 45000 remaining hides it, 90000 shows it.
                                if (session.getTimeToDue()> 60000) {
                                    visRule = true;
                                } else {

                                }
                                break;

                            default:
                                visRule = true;
                                break;
                        }
                        if (!visRule) {
                            continue;
                        }
                    }
                    // A button is shown when one of its modes has no state filter or lists the current state
                    boolean modeOk = false;
                    final int currentState = session.getState();
                    // Example: modes with onStates [2] and [] match any state through the second
                    // mode. A single mode with [2,3] matches only states 2 and 3, and a button
                    // with no modes is hidden.
                    for (final PB.ButtonMode mode : uid.getButtonModeList()) {
                        if (mode.getOnStatesCount() != 0) {
                            boolean match = false;
                            for (Integer st : mode.getOnStatesList()) {
                                if (currentState == st) {
                                    match = true;
                                    break;
                                }
                            }
                            if (!match) {
                                continue;
                            }
                        }
                        modeOk = true;
                        break;
                    }
                    if (modeOk) {
                        SvgButton view1 = null;
                        if (buttonCache.containsKey(uid.getUid())) {
                            view1 = buttonCache.get(uid.getUid());
                            view1.setSession(session);
                        } else {
                            view1 = BaseDashChild.createActionButton(session, uid);
                            buttonCache.put(uid.getUid(), view1);
                        }
                        // Runs on every fill, so a cached view reflects any mode change since the
                        // previous fill.
                        view1.updateMode();
                        holderChilds.add(view1);
                    }

                }
            }
            // SessionConfig and Info bypass every filter and always close the row.
            PB.ActionButton uid = ActionButtonFactory.getButton("SessionConfig");
            SvgButton view2 = null;
            if (buttonCache.containsKey(uid.getUid())) {
                view2 = buttonCache.get(uid.getUid());
                view2.setSession(session);
            } else {
                view2 = BaseDashChild.createActionButton(session, uid);
                buttonCache.put(uid.getUid(), view2);
            }
            holderChilds.add(view2);

            uid = ActionButtonFactory.getButton("Info");
            view2 = null;
            if (buttonCache.containsKey(uid.getUid())) {
                view2 = buttonCache.get(uid.getUid());
                view2.setSession(session);
            } else {
                view2 = BaseDashChild.createActionButton(session, uid);
                buttonCache.put(uid.getUid(), view2);
            }
            holderChilds.add(view2);
        }
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    public SvgButton findButton(String key) {
        // Searches the paired RootFrame's buttons, not this page's cache.
        return dashMain.findButtonByKey(key);
    }

}
