/*
 * Builds the button row for a page that has no bottom bar and is never a root. The row is one Back
 * action button, plus a settings label button when no session is attached. The Back view is
 * created once and cached, so later fills reuse it and only rebind it to the current session.
 */
package com.melretia;

import com.evvivio.svg.SvgButton;
import com.evvivio.svg.SvgLabelButton;
import com.melretia.pb.PB;
import com.melretia.ui.ActionButtonFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class BackPage extends BaseDashChild {

    /**
     * Looked up on the first fillButtons call and then kept, so the lookup by name runs once.
     */
    PB.ActionButton backButton = null;

    /**
     * Keyed by the Back definition, so it holds at most one view.
     */
    HashMap<PB.ActionButton,SvgButton> buttonCache = new HashMap<PB.ActionButton, SvgButton>();
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasBottomBar() {
        return false;
    }

    @Override
    public void fillButtons(ArrayList<SvgButton> holderChilds) {
        if (backButton == null) {
            backButton = ActionButtonFactory.getButton("Back");
        }
        SvgButton view1 = null;
        if (buttonCache.containsKey(backButton)) {
            view1 = buttonCache.get(backButton);
            view1.setSession(session);
        } else {
            view1 = BaseDashChild.createActionButton(session, backButton);
            buttonCache.put(backButton, view1);
        }
        holderChilds.add(view1);
        // Without a session, also offer a settings label
        if (session == null) {
            holderChilds.add(new SvgLabelButton(ActionButtonFactory.buildLabelButton(2, "settings")));
        }
    }


    @Override
    public boolean isRoot() {
        return false;
    }
}
