package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivio.util.SessionUtil;
import com.melretia.model.SessionModel;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListJobsTest {

    /** Starts the preset countdown with the given length, as the wheel's start button does (UA 7). */
    static SessionWrapper startCountdown(android.content.Context ctx, long millis) {
        SessionModel preset = SessionCache.getPbSessionForKey(1);
        SessionWrapper sw = new SessionWrapper(preset);
        sw.setInterval(millis);
        long now = System.currentTimeMillis();
        sw.setClickTs(now);
        int before = SessionCache.countActive();
        UXReceiver.sendUxCall(ctx, preset.onActivate_GenerateUxCall(sw, now));
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals(before + 1, SessionCache.countActive());
        return SessionCache.latestActiveSession();
    }

    static CdActivity startApp() {
        AppRun.settle();
        CdActivity main = Robolectric.buildActivity(CdActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        return main;
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    static String visibleItems() {
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) return "none";
        ListView items = findList(popup.getContentView());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            sb.append(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()).append(", ");
        }
        popup.dismiss();
        return sb.toString();
    }

    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void homeListShowsSessions() throws Exception {
        CdActivity main = startApp();
        SessionWrapper running = startCountdown(main, 5 * 60000L);
        SessionWrapper stopped = startCountdown(main, 10 * 60000L);
        UXReceiver.sendUxCall(main, PBL.UxCall.newBuilder().setUserAction(9)
                .setSessionId(stopped.getStartTime()).setTimestamp(System.currentTimeMillis()).build());
        AppRun.pass(Duration.ofSeconds(1));
        System.out.println("STATES " + running.getState() + " " + stopped.getState() + " act " + SessionCache.getActiveSessions() + " inact " + SessionCache.getInactiveSessions());

        SessionUtil.sendSessionMessage(14, null, 0); // the Main button
        AppRun.pass(Duration.ofSeconds(2));
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        assertEquals(SessionListFragment.class, page.getClass());
        ListView list = (ListView) main.findViewById(R.id.list_timers);
        Screens.save(main, "home-list");
        dump(list, "");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.performClick();
            System.out.println("MENU click " + row.getClass().getSimpleName() + " " + visibleItems());
            if (row.isLongClickable()) {
                row.performLongClick();
                System.out.println("MENU long " + row.getClass().getSimpleName() + " " + visibleItems());
            }
        }
    }
}
