/*
 * Callback that receives one AlertOperation when it is picked.
 */
package com.melretia.ui;

import com.melretia.model.AlertOperation;

public interface OperationPickListener {
    void onOperationPicked(AlertOperation operation);
}
