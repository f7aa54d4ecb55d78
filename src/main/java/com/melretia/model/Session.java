/*
 * Holds the fields of one session as plain mutable state. Most fields are exposed through getters
 * and setters that only read or write the field, with no validation. The object is not
 * synchronized.
 */
package com.melretia.model;

public class Session {

    private String summary = null;

    private long timestamp;
    private long lastModified;

    private String name;

    private String label;
    private String description;
    private int priority;
    private int repeatCount;
    /**
     * startTime, endTime and snoozeUntil start at -1, and duration starts at 0.
     */
    private long startTime = -1;
    private long endTime = -1;
    private long duration = 0;
    /**
     * A new session takes its initial state from AppDefaults.defaultMode, not 0.
     */
    private int state = AppDefaults.defaultMode;
    private long snoozeUntil = -1;
    private String category;
    private String themeName;

    @Override public String toString() {
        // Returns the label unchanged, so it is null until setLabel is called.
        return label;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long v) {
        lastModified = v;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * timestamp has no setter here, so it stays 0 unless assigned elsewhere in this class.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

}
