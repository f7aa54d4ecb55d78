/*
 * Creates and caches one sans-serif Typeface per style, so each style is built only once per
 * process.
 */
package com.melretia.ui.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Roboto typefaces, which are the platform's sans-serif family. The style is a Typeface style;
 * bits above BOLD_ITALIC are ignored.
 */
public class RobotoFonts {
    /**
     * Keyed by the masked style, so it holds at most four entries, 0 to 3.
     */
    private static final SparseArray<Typeface> cache = new SparseArray<Typeface>();

    public static Typeface getTypeface(Context context, int style) {
        // Example: a style of 7 is masked to 3 and shares the BOLD_ITALIC entry.
        final int typefaceStyle = style & Typeface.BOLD_ITALIC;
        synchronized (cache) {
            Typeface typeface = cache.get(typefaceStyle);
            if (typeface == null) {
                typeface = Typeface.create("sans-serif", typefaceStyle);
                cache.put(typefaceStyle, typeface);
            }
            return typeface;
        }
    }
}
