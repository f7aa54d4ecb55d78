/*
 * Decides from a row type and two int values whether a row matches.
 */
package com.melretia.ui;

public interface RowFilter {
    boolean matches(final int rowType, final int i, final int j);
}
