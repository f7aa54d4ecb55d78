package com.melretia.ui;

import android.support.v4.app.FragmentManager;

import com.google.protobuf.Descriptors;
import com.melretia.model.FieldNumberMapper;
import com.melretia.model.PbFieldRow;
import com.melretia.model.SessionModel;

/**
 * A row view that edits one field of a session pb; the field adapters inflate it, clear it once
 * and then bind it to a field.
 */
public interface FieldEditListener {

	/**
	 * Called once on a freshly inflated row, before the first bind.
	 */
	void clear();

	/**
	 * Binds the row to one field; row may be null when the field has no holder.
	 */
	void onFieldEdited(FragmentManager fragmentManager, SessionModel model, FieldNumberMapper mapper,
					   PbFieldRow row, Descriptors.FieldDescriptor field, Object value);

}
