/*
 * Holds four preference flags read from XML and exposes them through getters; only the selectable
 * flag acts on a view, in onBindViewHolder. initAttributes should run before any getter or
 * binding, otherwise callers see the field defaults.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;

/**
 * Keeps the icon space, selectable, persistent and disable-dependents flags read from XML, and
 * applies the selectable flag to the bound item view.
 */
public class DialogHelper {
    /**
     * The defaults match the ones passed to getBoolean in initAttributes, so an uninitialized
     * instance reports the same values as XML that lacks these attributes.
     */
    private boolean iconSpaceReserved = false;
    private boolean selectable = true;
    private boolean persistent = true;
    private boolean disableDependents = false;

    public DialogHelper() {
    }

    public void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference, defStyleAttr, defStyleRes);
        iconSpaceReserved = TypedArrayUtils.getBoolean(a, R.styleable.Preference_iconSpaceReserved, R.styleable.Preference_android_iconSpaceReserved, false);
        selectable = TypedArrayUtils.getBoolean(a, R.styleable.Preference_selectable, R.styleable.Preference_android_selectable, true);
        persistent = TypedArrayUtils.getBoolean(a, R.styleable.Preference_persistent, R.styleable.Preference_android_persistent, true);
        a.recycle();
        // disableDependentsState is read through its own one-entry array, so its value sits at
        // index 0.
        TypedArray d = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.disableDependentsState}, defStyleAttr, defStyleRes);
        disableDependents = d.getBoolean(0, false);
        d.recycle();
    }

    /**
     * Non-selectable rows become neither focusable nor clickable, so they can't be tapped or
     * reached by keyboard focus.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        holder.itemView.setFocusable(selectable);
        holder.itemView.setClickable(selectable);
    }

    public boolean isIconSpaceReserved() {
        return iconSpaceReserved;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean shouldDisableDependents() {
        return disableDependents;
    }

    public boolean isPersistentValue() {
        return persistent;
    }
}
