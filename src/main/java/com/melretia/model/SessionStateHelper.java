/*
 * Delegates the state check to SessionWrapper.isActiveState, so the two always agree.
 */
package com.melretia.model;

/**
 * State predicates for the session rows.
 */
public class SessionStateHelper {

	/**
	 * True for the running states, the ones that count towards a due time.
	 */
	public static boolean hasDueTime(int state) {
		return SessionWrapper.isActiveState(state);
	}
}
