package com.melretia.ui;

import com.melretia.model.OperationWrapper;

public interface OperationsPickListener {
    /**
     * Receives the array of operations picked.
     */
    void onOperationsPicked(OperationWrapper[] operations);
}
