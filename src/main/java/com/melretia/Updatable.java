/*
 * Declares a single no-argument update() method for implementers to supply.
 */
package com.melretia;

public interface Updatable {

	void update();
}
