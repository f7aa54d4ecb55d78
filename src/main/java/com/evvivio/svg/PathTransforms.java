/*
 * Two helpers return a transformed copy of a path, leaving the input unchanged, so that its bounds
 * land centred in a target rectangle. The uniform variant keeps aspect by using the smaller scale,
 * and the stretched one scales each axis separately.
 */
package com.evvivio.svg;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.evvivio.util.IdentityRectF;

public class PathTransforms {
  private static final String TAG = PathTransforms.class.getSimpleName();
  public static Path fitPathUniform(IdentityRectF bounds, RectF pathBounds, Path path) {
    final float scale = Math.min(bounds.width() / pathBounds.width(), bounds.height() / pathBounds.height());
    Matrix mat = new Matrix();
    // A point p maps to (p - path centre) * scale + target centre; a path centre of 5, scale 2 and
    // target centre 10 send 10 to 20.
    mat.preTranslate(-pathBounds.centerX(), -pathBounds.centerY());
    mat.postScale(scale, scale);
    mat.postTranslate(bounds.centerX(), bounds.centerY());
    Path fittedPath = new Path(path);
    fittedPath.transform(mat);
    return fittedPath;
  }
  public static Path fitPathStretched(IdentityRectF bounds, RectF pathBounds, Path path) {
    final float scaleX = bounds.width() / pathBounds.width();
    final float scaleY = bounds.height() / pathBounds.height();
    Matrix mat = new Matrix();
    mat.preTranslate(-pathBounds.centerX(), -pathBounds.centerY());
    mat.postScale(scaleX, scaleY);
    mat.postTranslate(bounds.centerX(), bounds.centerY());
    Path fittedPath = new Path(path);
    fittedPath.transform(mat);
    return fittedPath;
  }
}
