package com.evvivio.android.support.preference;

import android.support.v7.preference.Preference;
import android.view.View;

/**
 * Called when the item view of a preference is long-clicked.
 */
public interface LongClickHandler {

    /**
     * @return true when the long click was consumed
     */
    boolean onLongClick(Preference preference, View view);
}
