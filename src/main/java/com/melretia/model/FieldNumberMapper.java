/*
 * Declares two lookups from an int: one to an int, one to a string key.
 */
package com.melretia.model;

public interface FieldNumberMapper {

    public int fieldNumberToStringRes(int eventVersion);

    public String fieldNumberToSvgKey(int cd_fieldnumber);

}
