/*
 * Callers pass these values as bare numbers instead of through the names, so each value must stay
 * fixed.
 */
package com.melretia.presenter;

/**
 * Bindable property ids, as a data-binding build generates them. The code uses 0 (any property),
 * 1 (the repeat text), 2 (the session) and 4 (SessionWrapper.getDetailText) as numbers.
 */
public class BR {
    public static final int _all = 0;
    public static final int repeatText = 1;
    public static final int session = 2;
    public static final int theme = 3;
    public static final int detailText = 4;
}
