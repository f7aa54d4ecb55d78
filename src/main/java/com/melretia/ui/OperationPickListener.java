package com.melretia.ui;

import com.melretia.model.OperationWrapper;

public interface OperationPickListener {
    /**
     * Receives the single operation picked.
     */
    void onOperationPicked(OperationWrapper operation);
}
