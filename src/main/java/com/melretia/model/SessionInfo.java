/*
 * Read-only view of a session: code, start time, key, title, color, theme and icon resource.
 */
package com.melretia.model;

public interface SessionInfo {
    public int getCode();

    public long getStartTime();

    public long getPbKey();

    public String getTitle();

    public int getColor();

    public ThemeWrapper getTheme();

    public int getIconRes();

}
