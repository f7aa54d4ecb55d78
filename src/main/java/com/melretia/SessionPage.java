/*
 * Extends the page contract with a current session that can be set, read, checked for activity and
 * sent session messages.
 */
package com.melretia;

import android.os.Message;

import com.melretia.model.SessionWrapper;

public interface SessionPage extends PageHost {
    void setSession(SessionWrapper menuItem);
    SessionWrapper getSession();
    boolean isSessionActive();
    void handleSessionMessage(int msg, Message message, SessionWrapper session);
}
