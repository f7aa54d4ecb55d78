/*
 * Callback handed the list of EventActionsWrapper items once loaded.
 */
package com.melretia.ui;

import java.util.List;

import com.melretia.model.EventActionsWrapper;

public interface OpsLoadedListener {
    void onOpsLoaded(List<EventActionsWrapper> pendingOps);
}
