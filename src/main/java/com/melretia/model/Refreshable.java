/*
 * Declares a single no-argument refresh call for an implementer.
 */
package com.melretia.model;

public interface Refreshable
{
    public void refresh();
}
