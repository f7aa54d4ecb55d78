/*
 * Contract for a page that has an id, a Fragment, refresh, visibility and message handling.
 */
package com.melretia;

import android.os.Message;
import android.support.v4.app.Fragment;

public interface PageHost {
    int getPageId();
    Fragment getFragment();
    void refreshPage();
    boolean isVisible();
    void handleMessage2(int msg, Message message);
}
