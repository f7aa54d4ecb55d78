// Stand-in for the Firebase InstanceId service, which is not served to this build. There is no
// instance to register, so it answers with a fixed token (the app stores the token once and
// checks it against later reads, and shows its first 8 characters) and with the time it was
// first asked for in this process as the creation time. Each call is written to the log.
// Only the members the app calls are here (AnalyticsLogger, LogDb, CdApplication, SessionUtil).
package com.google.firebase.iid;

import android.util.Log;

public final class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId(stand-in)";
    private static final String TOKEN = "standin-local-instance-token";

    private static FirebaseInstanceId instance;

    private final long creationTime = System.currentTimeMillis();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public long getCreationTime() {
        Log.d(TAG, "getCreationTime() = " + creationTime);
        return creationTime;
    }

    /**
     * Never null here, whereas the real getToken returns null while no token has been generated
     * yet.
     */
    public String getToken() {
        Log.d(TAG, "getToken() = " + TOKEN);
        return TOKEN;
    }
}
