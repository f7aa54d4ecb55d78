/*
 * Renders an activity's decor view at an exact 720 by 1280 size, or any view at the given measure
 * specs. The view is measured, laid out, drawn into an ARGB_8888 bitmap and written as a lossless
 * PNG under target/screens. The path is relative to the working directory, and an existing file
 * with the same name is replaced.
 */
package com.melretia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws an activity's window, or a view, into a PNG under target/screens/, the way a screen is looked at here. */
public final class Screens {

    private Screens() {
    }

    public static File save(Activity activity, String name) throws IOException {
        return save(activity.getWindow().getDecorView(), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), name);
    }

    /** Draws a view, measured with the given specs, into target/screens/<name>.png. */
    public static File save(View view, int widthSpec, int heightSpec, String name) throws IOException {
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // A failure to create the directory shows up as the IOException from FileOutputStream.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
