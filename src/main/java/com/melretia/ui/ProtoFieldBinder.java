/*
 * Declares binding one protobuf field and its message part into the session's UI, with style and
 * edit flags, plus a refresh call.
 */
package com.melretia.ui;

import com.google.protobuf.Descriptors;
import com.melretia.model.AlertOperation;
import com.melretia.model.SessionModel;

public interface ProtoFieldBinder {
	void bindField(SessionModel sessionModel, AlertOperation opWrapper, Descriptors.FieldDescriptor field,
			Object msgPart, int styleRef, boolean multipleFields, boolean isPrimaryEdit);

	void refresh();
}
