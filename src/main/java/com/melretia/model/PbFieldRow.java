/*
 * Describes one row of a protobuf field editor: a field descriptor or a plain action, a label, a
 * value, the session being edited, and the layout resource used to draw it. When no layout is
 * given, one is chosen from the field's containing message type and field number. For SessionPb,
 * TimeDef and TimeToDef fields, an unmapped number throws. setLongValue writes straight into the
 * target session through the row's descriptor.
 */
package com.melretia.model;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import java.util.NoSuchElementException;

public class PbFieldRow {
    private Descriptors.FieldDescriptor fieldDescriptor;
    private SessionWrapper sessionWrapper;
    private String label = null;
    private String action;
    private int fieldNumber;
    private Object value;
    /**
     * Either the layout passed in or the one resolveLayout chose when that was null.
     */
    private Integer layoutId;
    private SessionModel target;

    PbFieldRow(SessionModel target,
                      SessionWrapper sessionWrapper,
                      FieldDescriptor fieldDescriptor,
                      Integer layoutId,
                      String action,
                      int fieldNumber,
                      String label,
                      Object value){
        this.target = target;
        this.sessionWrapper = sessionWrapper;
        this.fieldDescriptor = fieldDescriptor;
        this.action = action;
        this.fieldNumber = fieldNumber;
        this.label = label;
        this.value = value;
        // Resolution happens here, during construction, so an unmapped field number makes the
        // constructor throw NoSuchElementException.
        if (layoutId == null) this.layoutId = resolveLayout(fieldDescriptor, action);
            else this.layoutId = layoutId;
    }

    /**
     * Maps SessionPb fields 10, 12, 13 and 14; 12 and 14 are logged before returning the date-time
     * layout.
     */
    private static Integer layoutForField(FieldDescriptor fi) {
        DebugUtils.assertNotNull(fi);
        final Integer p;
        switch (fi.getNumber()) {
            case 10:
                p =  R.layout.row_repetitions;
                break;
            case 12:
            case 14:
                DebugUtils.logCrashFormat("here? " + fi.getFullName());
                p = R.layout.row_pb_editor_date_time;
                break;
            case 13:
                p =  R.layout.row_pb_one_event;
                break;
            default:
                throw new NoSuchElementException(fi.getFullName());
        }
        return p;
    }

    /**
     * Both mapped TimeDef numbers, 2 and 4, are logged; 2 gets the string editor and 4 the
     * date-time editor.
     */
    private static Integer layoutForTimeDef(FieldDescriptor fi) {
        final Integer p;
        switch (fi.getNumber()) {
            case 2:
                DebugUtils.logCrashFormat("todo");
                p =  R.layout.row_pb_editor_string;
                break;
            case 4:
                DebugUtils.logCrashFormat("todo");
                p = R.layout.row_pb_editor_date_time;
                break;
            default:
                throw new NoSuchElementException(fi.getFullName());
        }
        return p;
    }

    /**
     * TimeToDef 2 gets the date-time editor and 3 the integer editor, without logging; 1 and 4
     * fall back to the string editor after a log.
     */
    private static Integer layoutForTimeToDef(FieldDescriptor fi) {
        final Integer p;
        switch (fi.getNumber()) {
            case 1:
                DebugUtils.logCrashFormat("todo");
                p =  R.layout.row_pb_editor_string;
                break;
            case 2:
                p =  R.layout.row_pb_editor_date_time;
                break;
            case 3:
                p =  R.layout.row_pb_editor_integer;
                break;
            case 4:
                DebugUtils.logCrashFormat("todo");
                p = R.layout.row_pb_editor_string;
                break;
            default:
                throw new NoSuchElementException(fi.getFullName());
        }
        return p;
    }

    /**
     * Checks run in a fixed order: with no descriptor, the action decides; next, a containing type
     * of SessionPb, TimeDef or TimeToDef picks its own mapping; anything else gets the string
     * editor. For example, an int field of another message type reaches the string editor without
     * any logging.
     */
    private Integer resolveLayout(FieldDescriptor fi, String mAction) {
        final Integer p;
        if (fi == null) {
            DebugUtils.assertNotNull(mAction);
            return layoutForAction(mAction);
        } else if (fi.getContainingType().equals(PB.SessionPb.getDescriptor())) {
            return layoutForField(fi);
        } else if (fi.getContainingType().equals(PB.TimeDef.getDescriptor())) {
            return layoutForTimeDef(fi);
        } else if (fi.getContainingType().equals(PB.TimeToDef.getDescriptor())) {
            return layoutForTimeToDef(fi);
        } else {
            switch (fi.getJavaType()) {
                case MESSAGE:
                    // A message field whose name is also a SessionPb field uses the layout of that
                    // SessionPb field, which throws when its number has no entry.
                    FieldDescriptor sessionField = PB.SessionPb.getDescriptor().findFieldByName(fi.getName());
                    if (sessionField != null) return layoutForField(sessionField);
                    // fields of TimeDef and DurationByFields are edited as plain strings without a warning
                    if (PB.TimeDef.getDescriptor().findFieldByName(fi.getName()) == null
                            && PB.DurationByFields.getDescriptor().findFieldByName(fi.getName()) == null) {
                        if (PB.TimeToDef.getDescriptor().findFieldByName(fi.getName()) != null) {
                            DebugUtils.logCrashFormat("todo: %s", fi.getName());
                        } else {
                            DebugUtils.logCrashFormat("unknown field: %s ", fi);
                        }
                    }
                    break;
            }
            // Message fields with no SessionPb namesake end here as well, after any logging above.
            p =  R.layout.row_pb_editor_string;
        }
        return p;
    }

    /**
     * Only "INFO" is expected; any other action fails the assertion, but is still given
     * row_just_text.
     */
    private Integer layoutForAction(String mAction) {
        DebugUtils.assertWithMessage("INFO".equals(mAction), "todo other action: %s", mAction);
        return R.layout.row_just_text;
    }

    public Descriptors.FieldDescriptor getFieldDescriptor() {
        return fieldDescriptor;
    }

    public Integer getLayoutId() {
        return layoutId;
    }

    public int getFieldNumber() {
        return fieldNumber;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only the target session changes; value keeps what was passed to the constructor, so getValue
     * does not reflect this write.
     */
    public void setLongValue(long value) {
        target.setField(fieldDescriptor, value);
    }

    public SessionWrapper getSessionWrapper() {
        return sessionWrapper;
    }
}
