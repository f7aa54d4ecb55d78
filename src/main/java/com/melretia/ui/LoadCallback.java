package com.melretia.ui;

import android.os.Looper;

import com.evvivio.util.UiHandler;

// runs the background part off the main thread, then posts itself to finish on the main thread
public abstract class LoadCallback implements Runnable {

    @Override
    public void run() {

        // The second run, after the repost, lands here. A first run started on the main thread
        // skips runOnBackground() entirely.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {

            runOnMainThread();

        } else {

            runOnBackground();

            // The post happens after runOnBackground() returns, so runOnMainThread() sees its
            // results.
            UiHandler.post(this);
        }

    }

    public abstract void runOnBackground();
    public abstract void runOnMainThread();

}
