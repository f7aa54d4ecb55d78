/*
 * Declares the extra flags a preference exposes: selectable, disabling dependents, and
 * persistence.
 */
package com.evvivio.android.support.preference;

/**
 * Flags a preference reads from its XML attributes, beyond those of the support library.
 */
public interface ExtendedPreference {

    boolean isItemSelectable();

    boolean disablesDependents();

    boolean isPersistentValue();
}
