/*
 * Each constant ties an OperationPb field number to a row layout and a modal flag. The static
 * block gives each constant an index per distinct layout, resolves its field descriptor and counts
 * the distinct layouts.
 */
package com.melretia.ui;

import com.google.protobuf.Descriptors;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
enum OperationEditorType {
    ALERT_VIEW_MODAL(16, R.layout.row_opb_editor_alertpopup, true),
    EVENT_VISUALS(17, R.layout.row_opb_editor_event_visuals, true),
    RINGTONE(5, R.layout.row_opb_editor_ringtone, true),
    ;

    /**
     * Declared after the constants but before the static block, so both are ready when the block
     * runs.
     */
    static ArrayList<Integer> uniqueIds = new ArrayList<>();
    static OperationEditorType[] VALUES = OperationEditorType.values();

    // types sharing a layout share its index
    static {
        int uniqueIndex = 0;
        for (OperationEditorType editor : VALUES) {
            if (!uniqueIds.contains(editor.layoutRes)) {
                uniqueIds.add(editor.layoutRes);
                editor.uniqueIndex = uniqueIndex;
            } else {
                editor.uniqueIndex = uniqueIds.indexOf(editor.layoutRes);
            }
            // Counts every constant, so a new layout gets its constant's position; with three
            // distinct layouts here, the indexes are 0, 1 and 2.
            uniqueIndex++;
            editor.descriptor = PB.OperationPb.getDescriptor().findFieldByNumber(editor.fieldNumber);
        }
        uniqueCount = uniqueIds.size();
    }

    /**
     * Has no initializer, so the value set by the static block above stays; adding one would reset
     * it to that value after the block.
     */
    private static int uniqueCount;
    private Descriptors.FieldDescriptor descriptor = null;
    private int uniqueIndex = -1;
    private boolean modal = false;
    private int fieldNumber = -1;
    private Integer layoutRes = null;

    OperationEditorType(int fieldNumber, Integer layoutRes, boolean modal) {
        this.fieldNumber = fieldNumber;
        this.layoutRes = layoutRes;
        this.modal = modal;
    }


    public Integer getLayoutRes() {
        return layoutRes;
    }

    public int getUniqueIndex() {
        return uniqueIndex;
    }

    public int getFieldNumber() {
        return fieldNumber;
    }

    public Descriptors.FieldDescriptor getDescriptor() {
        return descriptor;
    }

    public boolean isModal() {
        return modal;
    }
}
