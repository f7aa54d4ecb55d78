/*
 * Runnable subtype that redeclares run() and adds no other members.
 */
package com.melretia;

public interface RunnableTask extends Runnable {

	@Override
	void run();
}
