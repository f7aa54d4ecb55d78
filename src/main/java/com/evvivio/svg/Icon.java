/*
 * Wraps one Path as an Android Shape, measuring its bounds once at construction and drawing it
 * scaled into any target rectangle. drawInset, drawScaled, draw and renderToBitmap all end in
 * drawFitted, which draws cachedBitmap instead of the path whenever one is set. The paint built by
 * setFillColor or setStrokeColor, or handed to draw, is kept and reused by drawInset.
 * getCachedPath keeps up to two stretched copies of the path, each keyed by a hash of its target
 * bounds.
 */
package com.evvivio.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

import com.evvivio.util.IdentityRectF;
import com.melretia.DebugUtils;

public class Icon extends Shape {

  protected static final String TAG = Icon.class.getSimpleName();
  Bitmap cachedBitmap = null;
  Path path;
  Paint paint;
  RectF bounds = new IdentityRectF();
  /**
   * Parallel arrays indexed by slot for getCachedPath; a key of 0 counts as no entry.
   */
  int[] cacheKeys = new int[2];
  Path[] cachedPaths = new Path[2];
  private String label = null;
  public Icon(Path path) {
    this.path = path;
    this.path.computeBounds(bounds, false);
  }

  /**
   * Returns the width that keeps the path's aspect for a given height; bounds of 100x50 and a
   * scale of 10 give 20.
   */
  public float scaleToAspect(float scale) {
    return bounds.width() / bounds.height() * scale;
  }




  /**
   * Produces a (w+2*pad) by (h+2*pad) bitmap, so 48, 48 with pad 4 gives 56x56, with the icon
   * fitted and centred inside the padding. With cache set, a bitmap of exactly that size is
   * returned as is, and one of any other size is recycled first so the new bitmap is drawn from
   * the path. Without cache, an existing cachedBitmap is what gets drawn into the new bitmap.
   */
  public Bitmap renderToBitmap(int w, int h, int pad, boolean retain, Paint paint, boolean cache) {
    Bitmap resultBitmap;
    if (cache) {
      if (cachedBitmap != null && cachedBitmap.getWidth() == w + pad * 2 && cachedBitmap.getHeight() == h + pad * 2) {
        return cachedBitmap;
      }
      if (cachedBitmap != null) {
        cachedBitmap.recycle();
        cachedBitmap = null;
      }
    }

    resultBitmap = Bitmap.createBitmap(w + pad * 2, h + pad * 2, Bitmap.Config.ARGB_8888);

    Canvas tempCanvas = new Canvas();
    tempCanvas.setBitmap(resultBitmap);
    drawFitted(tempCanvas, pad, pad, w, h, true, true, paint);

    if (cache) {
      cachedBitmap = resultBitmap;
    }
    return resultBitmap;
  }
  /**
   * x, y, width and height are fractions of textureSize; width 0.5 on a texture 512 wide becomes
   * 256 pixels.
   */
  public void drawScaled(Canvas canvas, float x, float y, float width, float height, boolean fit, final Paint paint, Point textureSize) {
    drawFitted(canvas, x * textureSize.x, y * textureSize.y,
        (width * textureSize.x), (height * textureSize.y),
        fit, true, paint);
  }
  /**
   * The canvas is saved and restored around the work, so callers' transforms are untouched. With
   * scale the factor is the smaller axis ratio, which keeps aspect; otherwise each axis stretches.
   * Insets are divided by the factor because they apply after scaling: bounds 100x50 into 200x200
   * give factor 2 and a vertical inset of 25 path units, which is 50 pixels.
   */
  public void drawFitted(Canvas c, float x, float y, float w, float h, boolean scale, boolean center, Paint p) {
    int saveCount = c.save();
    c.translate(x, y);
    if (cachedBitmap != null) {
      DebugUtils.logCrash();
      if (scale) {
        final float scaler = Math.min(w / cachedBitmap.getWidth(), h / cachedBitmap.getHeight() );
        c.scale(scaler, scaler);
        if (center) {
          float hInset = (w - cachedBitmap.getWidth() * scaler) / 2 / scaler;
          float vInset = (h - cachedBitmap.getHeight() * scaler) / 2 / scaler;
          c.translate(hInset, vInset);
        }
      } else {
        c.scale(w / cachedBitmap.getWidth(), h / cachedBitmap.getHeight());
      }
      c.drawBitmap(cachedBitmap, 0, 0, null);

    } else {
      if (scale) {
        final float scaler = Math.min(w / bounds.width(), h / bounds.height());
        c.scale(scaler, scaler, 0, 0);
        if (center) {
          float hInset = (w - bounds.width() * scaler) / 2 / scaler;
          float vInset = (h - bounds.height() * scaler) / 2 / scaler;
          c.translate(hInset, vInset);
        }
      } else {
        c.scale(w / bounds.width(), h / bounds.height());
      }
      // Canvas transforms act on drawn content in reverse order, so this moves the path's top-left
      // to the origin before the scale above takes effect.
      c.translate(-bounds.left, -bounds.top);
      c.drawPath(path, p);
    }
    c.restoreToCount(saveCount);
  }




  public void drawInset(Canvas canvas, float x, float y, float w, float h, float inset, boolean uniform) {
    DebugUtils.assertWithMessage(paint != null, "null paint");
    drawFitted(canvas, x + inset, y + inset, w - 2 * inset, h - 2 * inset, uniform, true, paint);
  }

  public void setStrokeColor(int color) {
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(color);
  }

  public void setFillColor(int color) {
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
  }




  // keeps the given paint for later draws
  @Override
  public void draw(Canvas canvas, Paint paint) {
    this.paint = paint;
    drawInset(canvas, 0f, 0f, getWidth(), getHeight(), 0, true);
  }

  public Path getCachedPath(IdentityRectF bounds, int slot) {
    Path path;
    DebugUtils.assertWithMessage(slot < 2, "need to increase the cache size.. %s", slot);
    // The parameter bounds is the target rectangle, and this.bounds is the path's own. A changed
    // hash rebuilds the stretched copy and replaces that slot.
    if (cacheKeys[slot] != 0 && cachedPaths[slot] != null && cacheKeys[slot] == bounds.computeFieldHash()) {
      path = cachedPaths[slot];
    } else {
      path = PathTransforms.fitPathStretched(bounds, this.bounds, this.path);
      cachedPaths[slot] = path;
    }
    cacheKeys[slot] = bounds.computeFieldHash();
    return path;
  }

  @Override
  public String toString() {
    return label;
  }
}
