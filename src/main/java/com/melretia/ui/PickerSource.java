/*
 * Contract for a value picker: its type, integer range, and accepting new values.
 */
package com.melretia.ui;

public interface PickerSource {

	int getPickerType();

	void setPickerValue(int type, Object newValue);

	int getMinValue();

	int getMaxValue();

}
