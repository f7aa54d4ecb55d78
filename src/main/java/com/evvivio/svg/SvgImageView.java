/*
 * A view that draws one Icon, fitted inside its bounds less size on every side and filled with
 * transientColor. A glow circle is drawn under the icon while touched and over it while pressed. A
 * TsIcon describes the icon, and its type decides how the shape is obtained: by cache key, parsed
 * from inline path data, or as a bitmap file decoded into the shape's cachedBitmap. An override
 * colour in the TsIcon wins over any colour passed in, and touch feedback starts only after
 * setOnClickListener.
 */
package com.evvivio.svg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melretia.Attrs;
import com.melretia.DebugUtils;
import com.melretia.model.AppDefaults;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.ClockDrawer;

public class SvgImageView extends View {

  protected static final String TAG = SvgImageView.class.getSimpleName();

  private boolean touched;
  boolean clickable = false;
  boolean pressed = false;

  private PB.TsIconOrBuilder tsIcon = null;
  private int transientColor = 0x22FFFFFF;
  private Icon shape = null;
  private float size;


  public SvgImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.SvgImageView, defStyle, 0);

    // The value read at index 2 becomes the fill colour through initIcon, and size, read at index
    // 1, is the inset kept on each side.
    final String iconKey = a.getString(0);
    final boolean highRes = a.getBoolean(5, false);
    //Allow either a resource or color to be used.. prefer integer (resource id)
    final int inset = a.getInteger(2,
        a.getColor(2, ContextCompat.getColor(getContext(), R.color.material_blue_grey_800)));

    float size = a.getDimension(1, 1f);

    a.recycle();

    initIcon(iconKey, inset, size, highRes);
  }


  public SvgImageView(Context context, PB.TsIcon icon, int color, int pad) {
    super(context);
    tsIcon = icon;
    setTransientColor(color);
    DebugUtils.assertCondition(icon != null);
    DebugUtils.assertCondition(icon.hasKey());
    this.size = pad;
    switch (icon.getIconType()) {
      case 1:
        shape = SvgCache.getSvgByKey(icon.getKey());
        break;
      default: {
        DebugUtils.logCrashFormat("todo %s", icon);
        shape = SvgCache.getSvgByKey("op_problem");
        break;
      }
    }
    if (DebugUtils.debugEnabled) {
      ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, shape.paint);
    }
    // In the layout editor the shape is replaced by one parsed from the inline path data below.
    if (isInEditMode()) {
      shape = SvgCache.loadSvg("err", "m 323.467,386.15913 -128.29394,34.39914 81.32519,46.95313 46.96875,-81.35227 z m 6.11631,3.53125 -46.96875,81.35226 81.35226,46.96875 -34.38351,-128.32101 z m -137.9842,36.99563 34.38351,128.32102 46.96876,-81.35226 -81.35227,-46.96876 z m 87.46857,50.5 -46.96875,81.35226 128.34808,-34.36788 -81.37933,-46.98438 z");
    }

  }

  public SvgImageView(Context context, String iconKey, int inset, float size, boolean highRes) {
    super(context);
    initIcon(iconKey, inset, size, highRes);
  }

  public SvgImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void initIcon(String iconKey, int inset, float size, boolean highRes) {

    PB.TsIcon.Builder tsIcon = PB.TsIcon.newBuilder().setIconType(1);

    // A null key still records the error key in tsIcon, but a shape is loaded and the colour set
    // only when a real key was given.
    if (iconKey == null) {
      tsIcon.setKey("op_problem");
    } else {
      tsIcon.setKey(iconKey);
    }
    if (iconKey != null) {
      shape = SvgCache.getSvgByKey(tsIcon.getKey());
      setTransientColor(inset);
    }
    this.tsIcon = tsIcon;
    this.size = size;
    if (DebugUtils.debugEnabled && shape != null) {
      ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, shape.paint);
    }
  }


  public void setIconKey(String iconKey, int inset) {
    DebugUtils.assertCondition(iconKey != null);
    // The shape is refetched only when none is loaded or the key differs; otherwise only the
    // colour changes.
    if (shape == null || tsIcon == null || !iconKey.equals(tsIcon.getKey())) {
      PB.TsIcon.Builder tsIcon =
          PB.TsIcon.newBuilder().setIconType(1);
      tsIcon.setKey(iconKey);
      this.tsIcon = tsIcon;
      shape = SvgCache.getSvgByKey(iconKey);
      setTransientColor(inset);

      if (DebugUtils.debugEnabled) {
        ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, shape.paint);
      }
    } else {
      //only need to update color as key has not changed
      setTransientColor(inset);
    }
  }

  @Override
  public void setOnClickListener(OnClickListener l) {
    super.setOnClickListener(l);
    clickable = true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (clickable) {
      // Every action except UP and CANCEL counts as pressed, so DOWN and MOVE keep the glow and
      // lifting or cancelling clears it. The event still goes on to the default handling.
      pressed = event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL ? false : true;
      invalidate();
    }
    return super.onTouchEvent(event);
  }

  /**
   * A measured height of 40 gives a baseline of 34.
   */
  @Override
  public int getBaseline() {
    // baseline sits at 85% of the measured height
    return (int) (getMeasuredHeight() * 0.85f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (touched) {
      // The clip is widened by 2 pixels around the view before drawing the glow, whose radius is
      // three quarters of the width.
      canvas.clipRect(-2, -2, getWidth() + 2, getHeight() + 2);
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() * .75f, ClockDrawer.glowPaint);
    }
    // Colour and fill style are reapplied on every draw, which replaces whatever setLineColor or
    // other callers last put on the Icon's paint.
    shape.setFillColor(transientColor);
    shape.drawInset(canvas, 0, 0, getWidth(), getHeight(), size, true);
    if (pressed) {
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() * .75f, ClockDrawer.glowPaint);
    }
  }

  public void setImageBitmap(Bitmap bitmap) {
    DebugUtils.assertWithMessage(false, "needs testing");
    if (shape != null) {
      // A non-null cachedBitmap makes Icon.drawFitted draw this bitmap instead of the path.
      shape.cachedBitmap = bitmap;
    }
  }

  public void setTouched(boolean touched) {
    this.touched = touched;
    invalidate();
  }

  public void setTransientColor(int inset) {

    if (tsIcon != null && tsIcon.hasOverrideColor()) {
      transientColor = tsIcon.getOverrideColor();
    } else {
      transientColor = inset;
    }
    if (shape != null) {
      shape.setFillColor(transientColor);
    }
    // The redraw is scheduled for the next animation frame, not done at once.
    postInvalidateOnAnimation();
  }

  public void setLineColor(int color) {
    shape.setStrokeColor(color);
  }


  public void setTsIcon(PB.TsIconOrBuilder tsIcon) {
    this.tsIcon = tsIcon;

    switch (tsIcon.getIconType()) {
      case 1: {
        String iconKey = "op_problem";
        // If reading the key throws IllegalArgumentException, the error icon key is used.
        try {
          iconKey = tsIcon.getKey();
        } catch (IllegalArgumentException ex) {
        }
        shape = SvgCache.getSvgByKey(iconKey);
        setTransientColor(resolveColor(tsIcon, AppDefaults.colorSecondary));
        break;
      }
      case 2: {
        shape = SvgCache.loadSvg(tsIcon.getKey(), tsIcon.getData());
        setTransientColor(resolveColor(tsIcon, AppDefaults.colorSecondary));
        break;
      }
      case 3: {
        // For this type the data field is a file path, and the decoded bitmap is attached to the
        // current shape. decodeFile returns null when it can't decode the file, and that clears
        // any bitmap on the shape.
        String iconData = tsIcon.getData();
        setImageBitmap(BitmapFactory.decodeFile(iconData));
        break;
      }
      // Unknown types fall back to the error icon in the default secondary colour.
      default: {
        DebugUtils.logCrashFormat("todo %s", tsIcon);
        shape = SvgCache.getSvgByKey("op_problem");
        shape.setFillColor(AppDefaults.colorSecondary);
        transientColor = AppDefaults.colorSecondary;
        break;
      }
    }
    invalidate();
  }

  private int resolveColor(PB.TsIconOrBuilder tsIcon, int defaultColor) {
    if (tsIcon.hasOverrideColor()) {
      return tsIcon.getOverrideColor();
    } else {
      return defaultColor;
    }
  }
}
