/*
 * Builds a configuration page's button row from the session's list of button ids, then appends the
 * SessionConfig and Info buttons. Each id is resolved to a definition and kept only if its
 * zero-interval and running flags match the session. Its view then comes from a cache, or is
 * created once and stored there. Without a session the row is left unchanged. Whether the page
 * counts as root depends on the index range kept in DebugUtils.
 */
package com.melretia;

import com.evvivio.svg.SvgButton;
import com.melretia.pb.PB;
import com.melretia.ui.ActionButtonFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigPage extends BaseDashChild {

    /**
     * Keyed by the resolved definition, so a view is reused only when a lookup returns a key equal
     * to the stored one.
     */
    HashMap<PB.ActionButtonOrBuilder,SvgButton> buttonCache = new HashMap<PB.ActionButtonOrBuilder, SvgButton>();

    @Override
    public void layoutChild(boolean first, int left, int top, int right, int bottom)
    {
        super.layoutChild(first,left,top,right,bottom);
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
        if (session != null) {
            for(String buttonId : session.getPb().getButtonUids()) {
                PB.ActionButton uid = ActionButtonFactory.getButton(buttonId);
                // An unknown id is reported and skipped, so one bad id does not empty the row.
                if (uid == null) {
                    DebugUtils.logCrashFormat("", session.getPb().getButtonUids());
                    continue;
                }if ((!uid.hasVisibilityWhenZero() || uid.getVisibilityWhenZero() == session.hasNoInterval()) && (!uid.hasVisibilityWhenRunning() || uid.getVisibilityWhenRunning() == session.isActive())) {
                    SvgButton view1 = null;
                    if (buttonCache.containsKey(uid)) {
                        view1 = buttonCache.get(uid);
                        view1.setSession(session);
                    } else {
                        view1 = BaseDashChild.createActionButton(session, uid);
                        buttonCache.put(uid, view1);
                    }
                    holderChilds.add(view1);
                }
            }
            // These two buttons skip the visibility checks, so they always end the row when a
            // session exists.
            PB.ActionButton uid = ActionButtonFactory.getButton("SessionConfig");
            SvgButton view2 = null;
            if (buttonCache.containsKey(uid)) {
                view2 = buttonCache.get(uid);
                view2.setSession(session);
            } else {
                view2 = BaseDashChild.createActionButton(session, uid);
                buttonCache.put(uid, view2);
            }
            holderChilds.add(view2);

            uid = ActionButtonFactory.getButton("Info");
            view2 = null;
            if (buttonCache.containsKey(uid)) {
                view2 = buttonCache.get(uid);
                view2.setSession(session);
            } else {
                view2 = BaseDashChild.createActionButton(session, uid);
                buttonCache.put(uid, view2);
            }
            holderChilds.add(view2);
        }
    }

    @Override
    public boolean isRoot() {
        // Root only when maxIndex is not greater than minIndex.
        return !DebugUtils.hasMoreItems();
    }
}
