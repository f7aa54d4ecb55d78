/*
 * A seek bar that keeps the last drawable given to setThumb so that getThumbCompat can return it.
 */
package com.melretia.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

public class SeekBarCompat extends AppCompatSeekBar {

  /**
   * Null until setThumb has been called.
   */
  Drawable thumb;

  public SeekBarCompat(Context context) {
    super(context);
  }

  public SeekBarCompat(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SeekBarCompat(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setThumb(Drawable drawable) {
    super.setThumb(drawable);
    // Recorded after super.setThumb, so it matches the drawable the parent was given.
    thumb = drawable;
  }

  public Drawable getThumbCompat(){
      return thumb;

  }
}
