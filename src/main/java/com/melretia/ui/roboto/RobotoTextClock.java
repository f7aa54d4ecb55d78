/*
 * A TextClock that applies the cached normal-style typeface from RobotoFonts when it is built.
 */
package com.melretia.ui.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * Text clock drawn in Roboto.
 */
public class RobotoTextClock extends TextClock {

    /**
     * Only the two-argument constructor exists, which is the one layout inflation uses.
     */
    public RobotoTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(RobotoFonts.getTypeface(context, Typeface.NORMAL));
    }
}
