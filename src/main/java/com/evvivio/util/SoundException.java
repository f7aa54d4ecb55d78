/*
 * Checked exception subclass that adds no fields, constructors or methods of its own.
 */
package com.evvivio.util;

public class SoundException extends Exception {
}
