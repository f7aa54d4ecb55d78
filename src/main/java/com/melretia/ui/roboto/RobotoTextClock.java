package com.melretia.ui.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * Text clock drawn in Roboto.
 */
public class RobotoTextClock extends TextClock {

    public RobotoTextClock(Context context) {
        super(context);
        setTypeface(RobotoFonts.getTypeface(context, Typeface.NORMAL));
    }

    public RobotoTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(RobotoFonts.getTypeface(context, Typeface.NORMAL));
    }

    public RobotoTextClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(RobotoFonts.getTypeface(context, Typeface.NORMAL));
    }
}
