/*
 * Turns off the lock screen while holding a wake lock, then restores both. A lazily created shared
 * instance keeps the KeyguardLock between the two calls, so reenableKeyguard must run on the same
 * instance after disableKeyguard.
 */
package com.evvivio.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

import com.evvivio.util.WakeLocks;

public class KeyguardBypass {
    private static KeyguardBypass instance = null;
    private final String label = "SOME_SAMPLE_TEXT";
    KeyguardManager.KeyguardLock keyguardLock;

    public KeyguardBypass()
    {
        this.keyguardLock = null;
    }

    public static KeyguardBypass getInstance(){
        if(instance == null){
            instance = new KeyguardBypass();


        }
        return instance;
    }
	
    void disableKeyguard(Context context) {
        // Wake lock id 12 has to match the id released in reenableKeyguard.
        WakeLocks.acquireWakeLock(context, 12);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A KeyguardLock is only made when the screen is locked; otherwise keyguardLock stays as
        // it was and reenableKeyguard only re-enables a lock that exists.
        if (km.inKeyguardRestrictedInputMode()) {
            Log.v("V9MinusCompat", "screen is locked");
            this.keyguardLock = km.newKeyguardLock("V9MinusCompat");
            this.keyguardLock.disableKeyguard();
            return;
        }

    }

    void reenableKeyguard() {
        if (this.keyguardLock != null) {
            this.keyguardLock.reenableKeyguard();
        }
        // The wake lock is released whether or not a keyguard lock was taken.
        WakeLocks.releaseWakeLock(12);
    }

}
