/*
 * Adds a contrast change to an existing ColorMatrix by post-concatenating a matrix that scales and
 * offsets the RGB channels and leaves alpha as it is.
 */
package com.evvivio.util;

import android.graphics.ColorMatrix;

public class ColorFilters {

    /**
     * Scales the color channels by the contrast, clamped to -1..1, and offsets them by the rest up to 255.
     */
    public static void applyContrast(ColorMatrix colorMatrix, float contrast) {
        // Zero contrast leaves the matrix unchanged.
        if (contrast == 0)
            return;

        float deltaContrast = clamp(contrast, 1.0f);

        // Contrast 0.5 gives scale 0.5 and offset 127.5; a negative contrast such as -0.5 uses
        // offset 255, which inverts the channels.
        float dim = deltaContrast < 0.0 ? 255f : (255f * (1 - deltaContrast));


        float[] array = new float[]{
                deltaContrast, 0.0f, 0.0f, 0.0f, dim,
                0.0f, deltaContrast, 0.0f, 0.0f, dim,
                0.0f, 0.0f, deltaContrast, 0.0f, dim,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };

        ColorMatrix saturationMatrix = new ColorMatrix(array);
        colorMatrix.postConcat(saturationMatrix);
    }

    /**
     * Limits c to the range from -limit to limit.
     */
    protected static float clamp(float c, float limit) {
        return Math.min(limit, Math.max(-limit, c));
    }
}
