package com.melretia.ui;

import android.widget.BaseAdapter;

import com.melretia.RunnableTask;

/**
 * Base adapter that also accepts queued tasks.
 */
public abstract class SessionListAdapter2 extends BaseAdapter {
    public abstract void reload(RunnableTask task);
}
