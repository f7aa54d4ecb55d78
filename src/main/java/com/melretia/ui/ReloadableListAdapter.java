/*
 * Abstract list adapter base that adds a reload entry point taking a task.
 */
package com.melretia.ui;

import android.widget.BaseAdapter;

import com.melretia.RunnableTask;

/**
 * Base adapter that also accepts queued tasks.
 */
public abstract class ReloadableListAdapter extends BaseAdapter {
    public abstract void reload(RunnableTask task);
}
