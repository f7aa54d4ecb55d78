/*
 * Holds a count, read through getCount, that SvgUnderlineButton checks before drawing its
 * underline.
 */
package com.evvivio.svg;

public class SvgCounter {

    int count = 0;

    public int getCount() {
        return count;
    }
}
