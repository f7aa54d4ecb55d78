/*
 * Callback that receives an array of AlertOperations picked together.
 */
package com.melretia.ui;

import com.melretia.model.AlertOperation;

public interface OperationsPickListener {
    void onOperationsPicked(AlertOperation[] operations);
}
