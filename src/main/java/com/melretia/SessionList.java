/*
 * Holds sessions in an ArrayList that is re-sorted with a SortOrder comparator whenever the
 * requested order changes or an element is added. getFirst applies the requested order on demand
 * and returns the head, checking that the first two entries are in that order. The chosen order is
 * remembered, so later adds keep the list sorted. Only add and remove are synchronized; reads and
 * getFirst's sort are not.
 */
package com.melretia;

import com.melretia.model.SessionWrapper;

import java.util.ArrayList;
import java.util.Comparator;

/** List of sessions, kept sorted by the last requested sort order.
 */
public class SessionList {
    private final ArrayList<SessionWrapper> sessions;
    private SortOrder sortOrder = null;
    private static final String TAG = SessionList.class.getSimpleName();
    /**
     * Only shown by toString; nothing in this class changes it.
     */
    private int version = 1;
    /**
     * Set at construction and not updated afterwards.
     */
    private long lastModified = 0L;

    public SessionList() {
        super();
        this.sessions = new ArrayList<SessionWrapper>();
        lastModified = System.currentTimeMillis();
    }

    /**
     * Sorting happens only with two or more entries. The assertions before and after check that
     * the first two entries do not share a start time.
     */
    private void applySortOrder(SortOrder sortOrder) {
        if (sessions.size() > 1)
            DebugUtils.assertWithMessage(sessions.get(0).getStartTime() != sessions.get(1).getStartTime(), "Duplicate entry! %s", sessions);
        if (sessions.size() > 1)
            java.util.Collections.sort(this.sessions, sortOrder);
        if (sessions.size() > 1)
            DebugUtils.assertWithMessage(sessions.get(0).getStartTime() != sessions.get(1).getStartTime(), "Duplicate entry! %s", sessions);

        this.sortOrder = sortOrder;
    }

    /**
     * Throws IndexOutOfBoundsException when fewer than two sessions are held, and gives the second
     * entry under whatever order was last applied.
     */
    public SessionWrapper getSecondSession() {
        return sessions.get(1);
    }

    /**
     * Re-sorts only when the order differs from the last one applied, then returns null for an
     * empty list. Example: with due times 5 and 3, BY_DUE_ASC returns the session due at 3 and
     * BY_MOST_RECENT_DUE_FIRST the one due at 5.
     */
    public SessionWrapper getFirst(SortOrder sortOrder) {
        if (this.sortOrder == null || !this.sortOrder.equals(sortOrder)) {
            this.applySortOrder(sortOrder);
        }
        if (sessions.size() == 0) {
            return null;
        }
        if (sessions.size() > 0) {
            DebugUtils.assertWithMessage(this.sortOrder != null, "sort not called before getFirst");
            if (sessions.size() > 1) {
                switch (this.sortOrder) {
                    case BY_TITLE_ASC:
                        DebugUtils.assertCondition(sessions.get(0).getLabel().compareTo(sessions.get(1).getLabel()) <= 0);
                        break;
                    case BY_DUE_ASC:
                        DebugUtils.assertWithMessage(sessions.get(0).getDueTime() <= sessions.get(1).getDueTime(), "suppose to return the first. not sorted %s", sessions);
                        break;
                    case BY_MOST_RECENT_DUE_FIRST:
                        DebugUtils.assertWithMessage(sessions.get(0).getStartTime() != sessions.get(1).getStartTime(), "Duplicate entry!");
                        DebugUtils.assertWithMessage(sessions.get(0).getDueTime() >= sessions.get(1).getDueTime(), "suppose to return the first. not sorted: [%s,%s,...?]", sessions.get(0), sessions.get(1));
                        break;
                }
            }
            DebugUtils.assertWithMessage(sessions.get(0) != null, "null sched in list!");
            return sessions.get(0);
        } else {
            DebugUtils.assertWithMessage(sessions.size() == 0, "wft?");
            return null;
        }
    }

    public int size() {
        return sessions.size();
    }

    public synchronized void remove(SessionWrapper s) {
        sessions.remove(s);
    }

    /**
     * An entry already present by equals is ignored. A new entry triggers a full re-sort when an
     * order has been set, and otherwise stays at the end.
     */
    public synchronized void add(SessionWrapper sw23) {
        if (!sessions.contains(sw23)) {
            sessions.add(sw23);
            if (sortOrder != null) {
                java.util.Collections.sort(this.sessions, sortOrder);
            }
            if (sessions.size() > 1) {
                SessionWrapper sw1 = sessions.get(0);
                SessionWrapper sw2 = sessions.get(1);
                DebugUtils.assertWithMessage(!sw1.equals(sw2), "%s ==? %s", sw1, sw2);
            }
        }
    }

    public String toString() {
        return "list " + version;
    }

    public SessionWrapper get(int i) {
        return sessions.get(i);
    }

    /**
     * Shallow clone: the returned list is new but holds the same session objects, so changes to
     * them show in both.
     */
    public ArrayList<SessionWrapper> copy() {
        return (ArrayList<SessionWrapper>) sessions.clone();
    }

    /**
     * Widens the int hash code to long.
     */
    public long hashAt(int i) {
        return sessions.get(i).hashCode();
    }

    public boolean contains(SessionWrapper sw) {
        return sessions.contains(sw);
    }

    /**
     * Each constant is its own comparator, so an order can be passed straight to Collections.sort
     * and compared by identity in getFirst.
     */
    public enum SortOrder implements Comparator<SessionWrapper> {
        BY_TITLE_ASC() {
            public int compare(SessionWrapper sw1, SessionWrapper sw2) {
                // Natural String order, which is case-sensitive; a null label throws.
                return sw1.getLabel().compareTo(sw2.getLabel());
            }
        },
        BY_DUE_ASC() {
            public int compare(SessionWrapper sw1, SessionWrapper sw2) {
                return sw1.getDueTime() < sw2.getDueTime() ? -1 : sw1.getDueTime() == sw2.getDueTime() ? 0 : 1;
            }

        },
        BY_MOST_RECENT_DUE_FIRST() {
            public int compare(SessionWrapper sw1, SessionWrapper sw2) {
                // Arguments are swapped relative to BY_DUE_ASC, which gives descending due time.
                // Equal due times compare as 0 and keep their relative order, since the sort is
                // stable.
                return sw2.getDueTime() < sw1.getDueTime() ? -1 : sw2.getDueTime() == sw1.getDueTime() ? 0 : 1;
            }

        };
    }

}
