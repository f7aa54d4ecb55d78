/*
 * Items that expose a row id, sid and pb key and can refresh.
 */
package com.melretia.ui;

public interface Listable {
    long getListableRowId();

    long getListableSid();

    long getListablePbKey();

    void refresh();
}
