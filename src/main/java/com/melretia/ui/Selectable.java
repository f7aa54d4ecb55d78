/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.melretia.ui;

public interface Selectable {
}
