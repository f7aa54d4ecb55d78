/*
 * EventEditorDialog and EventTimeEditorDialog post this through UiHandler after saving, passing 0.
 */
package com.melretia.ui;

public interface EditResultListener {
    void onResult(int resultDesc);
}
