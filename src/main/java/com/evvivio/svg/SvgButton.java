/*
 * Draws one action-bar button as a Drawable: the SVG icon of the selected mode of a
 * PB.ActionButton, plus an optional label, label icon, rotating badge and press glow. The
 * constructor or updateMode picks the mode from the session state and preferences, and selectMode
 * loads that mode's icon from SvgCache. measureLayout sizes the label, and animateTo places and
 * animates the bounds through the @Keep property setters. Touches go through handleTouch, and
 * click or longClick send the mode's action or alt action to the session. Every animation frame
 * posts an invalidate to the host view stored by setViewCallback, so that callback is set before
 * any animator starts.
 */
package com.evvivio.svg;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.text.StaticLayout;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.evvivio.util.AppPreferences;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.pb.PB;
import com.melretia.ui.ClockDrawer;
import com.melretia.ui.DashHorizontalActionbar;

import java.lang.ref.WeakReference;

/**
 * Screen Button using an SVG
 */
public class SvgButton extends Drawable
{
    /**
     * Position in the host view's coordinates, kept apart from Drawable.getBounds(); drawing, hit
     * testing and the posted invalidates all use this rectangle.
     */
    protected final Rect bounds = new Rect();
    protected static final String TAG = SvgButton.class.getSimpleName();
    /**
     * Layout size from measureLayout; draw uses these values rather than the bounds size, so the
     * label and icon keep their measured size while the bounds animate.
     */
    protected int height = 5;
    protected int width = 5;
    /**
     * Starts negative so the assertion in draw fires until animateTo or measureLayout has set a
     * real padding.
     */
    protected float padding = -0.05f;
    PB.ActionButton button = null;
    protected Icon icon;
    boolean pressed = false;
    /**
     * Holds the host view weakly below Honeycomb, where the Drawable's own callback is not used
     * (see getViewCallback).
     */
    WeakReference<Callback> callbackRef = null;
    protected Paint paint;
    Icon labelIcon = null;
    /**
     * Horizontal shift of the label icon, taken from scaleToAspect in measureLayout; zero when
     * there is no label icon.
     */
    float labelOffset = 0;
    String labelText = null;
    float labelWidth = 0;
    String badgeText = null;
    StaticLayout labelLayout = null;
    private float lineSpacing;
    /**
     * Index into the button's mode list; every action, icon and name lookup reads the mode at this
     * index.
     */
    protected int modeIndex;
    /**
     * False when the button has no modes or its first mode has no action; such a button never
     * takes touches.
     */
    private boolean hasAction = true;
    /**
     * Split from labelText in measureLayout, so draw depends on measureLayout having run after the
     * last non-null setLabelText.
     */
    private String[] labelLines = null;
    protected SessionWrapper session;
    private boolean visible = true;
    /**
     * Pulse value in 0..1 driven by appear; draw enlarges the icon by up to 40 percent with it.
     */
    protected float tickle;
    /**
     * Static, so the 500 ms click throttle in performClick is shared by every button.
     */
    static long lastClickTime = 0;



    public SvgButton(PB.ActionButton actionButton, @Deprecated SessionWrapper session, int modeIndex)
    {
        // The paint is a copy of the theme paint, so the alpha animations change only this button.
        super();
        this.session = session;
        this.paint = new Paint(ThemeLoader.textPaint);
        button = actionButton;
        //a negative index picks the mode from the session state
        if(modeIndex >= 0) selectMode(modeIndex);
        else updateMode();

        if (actionButton.getShowLabel())
        setLabelText(ResStrings.getStringByIndex(actionButton.getLabelCode()));

        // hasAction is judged from mode 0 only, whatever mode was just selected.
        if(actionButton.getButtonModeCount()>0){
            if(!actionButton.getButtonMode(0).hasAction())
                hasAction = false;
        }
        else hasAction = false;
    }




    public void setLabelText(String labelText) {
        // Spaces become line breaks so each word gets its own line, e.g. "Start Timer" becomes two
        // lines; the split into labelLines waits for measureLayout, while null clears both at
        // once.
        if (labelText == null){
            this.labelText = null;
            labelLines = null;
        }else
            this.labelText = labelText.replace(' ', '\n');
    }


    public void setLabelIcon(String labelIconName) {
        // A null name removes the label icon; otherwise the SVG comes from SvgCache by key.
        if (labelIconName == null){
            labelIcon = null;
        }else
            this.labelIcon = SvgCache.getSvgByKey(labelIconName);
    }

    public boolean longClick() {
        DebugUtils.logMessage("actioncar button '" + button.getButtonMode(modeIndex).getSvgName() +"' long clicked.");
      // Returns handleLongClick's result, which is always false.
      return handleLongClick(this);
    }

    public void click() {
        DebugUtils.logMessage("actioncar button '" + button.getButtonMode(modeIndex).getSvgName() +"' clicked.");
        // Passes itself as the clicked button with a count of one; the 500 ms throttle in
        // performClick can still drop it.
        performClick(this, 1);
    }

        //Place bounds
    public void animateTo(int newLeft, int newTop, int newRight, int newBottom, float paddingInPixels, final View view) {
        // Padding is stored here as in measureLayout, and the view callback is set before any
        // animator starts because every frame invalidates through it.
        DebugUtils.assertWithMessage(paddingInPixels >= 0, "%s", paddingInPixels);
        padding = paddingInPixels;
        setViewCallback(view);
        // An empty rectangle means the button was never placed, so it jumps straight to the target
        // and only fades in from the current alpha to fully opaque over 800 ms.
        if (bounds.isEmpty()) {
            bounds.set(newLeft, newTop, newRight, newBottom);
            lastWidth = bounds.width();
            // Fade in animation
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(SvgButton.this, "alpha", getAlpha(), 255);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(objectAnimator);
            animatorSet.setDuration(800);
            // The interpolator doubles as a per-frame hook: each call posts an invalidate over the
            // bounds grown by 2 pixels on every side, so the whole moving button, glow included,
            // is redrawn.
            animatorSet.setInterpolator(new DecelerateInterpolator(){
                @Override
                public float getInterpolation(float input) {
                    Callback callback = getViewCallback();
                    if(callback!=null)ViewCompat.postInvalidateOnAnimation((View)callback, bounds.left-2, bounds.top-2, bounds.right+2, bounds.bottom+2);
                    else DebugUtils.logCrashFormat("missing view callback");
                    return super.getInterpolation(input);
                }
            });
            animatorSet.start();
        } else if (bounds.left != newLeft || getAlpha() != 255 || bounds.top != newTop || bounds.right != newRight || bounds.bottom != newBottom) {
            // Move or resize animation
            AnimatorSet animatorSet = new AnimatorSet();
            // Left, top, width, height and alpha run together through the @Keep setters; setWidth
            // and setHeight measure from the current left and top, so the far edges follow the
            // moving corner. When nothing changed and alpha is already 255, no animator runs.
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(SvgButton.this, "left", bounds.left, newLeft);
            ObjectAnimator y = ObjectAnimator.ofInt(SvgButton.this, "top", bounds.top, newTop);
            ObjectAnimator alpha = ObjectAnimator.ofInt(SvgButton.this, "alpha", getAlpha(), 255);
            ObjectAnimator width = ObjectAnimator.ofInt(SvgButton.this, "width", bounds.width(), newRight - newLeft);
            ObjectAnimator height = ObjectAnimator.ofInt(SvgButton.this, "height", bounds.height(), newBottom - newTop);
            animatorSet.play(objectAnimator).with(y).with(alpha).with(width).with(height);
            animatorSet.setDuration(800);
            animatorSet.setInterpolator(new DecelerateInterpolator(){
                @Override
                public float getInterpolation(float input) {
                    Callback callback = getViewCallback();
                    if(callback!=null)ViewCompat.postInvalidateOnAnimation((View)callback, bounds.left-2, bounds.top-2, bounds.right+2, bounds.bottom+2);
                    else DebugUtils.logCrashFormat("missing view callback");
                    return super.getInterpolation(input);
                }
            });
            animatorSet.start();

        }
    }
    protected int lastWidth;

    /**
     * for the equivalent of onTouchEvent
     * @param event the touch event
     * @return true if the touch hit this button
     */
    public boolean handleTouch(MotionEvent event) {
        // Buttons without an action never intercept and never show pressed. A hit keeps the button
        // pressed for down and move events and releases it on up or cancel; a touch outside always
        // clears pressed.
        boolean intercept= false;
        if(hasAction) {
            if(hitTest(event, bounds)){
                pressed = event.getAction() != MotionEvent.ACTION_CANCEL && event.getAction() != MotionEvent.ACTION_UP ;
                intercept=true;
            }
            else {
                pressed = false;
            }
        }
        return intercept;
    }

    private boolean hitTest(MotionEvent event, Rect bounds) {
        // Coordinates are truncated to int and tested against the view-space bounds; Rect.contains
        // excludes the right and bottom edges.
        int x= (int)event.getX();
        int y= (int) event.getY();
        return bounds.contains(x,y);
    }

    /**
     * Set the number badge
     * @param badgeCount >= 1 for display, 0 for no display
     */
    public void setBadgeCount(int badgeCount) {
        // Counts above 9 collapse to "9+", 1 to 9 show the digit, and zero or negative remove the
        // badge; e.g. 12 gives "9+".
        if(badgeCount>9) this.badgeText ="9+";
        else if (badgeCount>=1) this.badgeText = ""+badgeCount;
        else this.badgeText =null;
    }

    /**
     * Draws in stacked coordinate spaces: the glow in view space, the label after translating to
     * the bounds corner, then the icon after the optional tickle scale and badge rotation, all
     * undone by restoreToCount.
     */
    @Override
    public void draw(Canvas canvas) {
        if(pressed){
            // Glow radius is half the bounds width, centred on the bounds.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2, ClockDrawer.glowPaint);
        }
        int i = canvas.save();
        DebugUtils.assertWithMessage(padding >=0f,"location not set to button: %s, #%s, mPaddingInPixels=%s", button, hashCode(), padding);
        canvas.translate(bounds.left,bounds.top);
        if(labelIcon != null) labelIcon.drawFitted(canvas, -1, padding, padding+labelOffset, height - padding * 2, true, false, paint);
        if(labelText != null){
            // Text x sits half a padding inside the measured width; lines stack upward so the last
            // baseline lands at height - padding, e.g. height 100, padding 10, lineSpacing 20 and
            // two lines give baselines 70 and 90.
            float centX = width - padding / 2;
            float centY = height - padding - (labelLines.length-1) * lineSpacing;
            for(String line : labelLines){
                canvas.drawText(line, centX, centY, paint);
                centY += lineSpacing;
            }
        };
        // At tickle 1 everything after this is drawn 1.4 times larger about the button centre.
        if(tickle>0) canvas.scale(1 + tickle * 0.4f, 1 + tickle * 0.4f, getWidth() / 2, getHeight() / 2);
        if (badgeText != null){
            // Badge text is centred in a square of the button height at the button's top-left
            // corner.
            int xy= getHeight()/2;

            ClockDrawer.drawCenteredText(canvas, ClockDrawer.smallLabelPaint,xy, xy, badgeText);
            //animate rotation
            float angle = 360*(SystemClock.elapsedRealtime() % 60000) / 60000.0f;
            canvas.rotate(angle, xy, xy);

            Callback callback = getViewCallback();
            if(callback != null)ViewCompat.postInvalidateOnAnimation((View)callback, bounds.left - 2, bounds.top - 2, bounds.right + 2, bounds.bottom + 2);
        }

        // The icon fills the padded measured box and must already be set by selectMode or a
        // subclass.
        icon.drawFitted(canvas, padding, padding, width -  padding * 2, height -  padding * 2, true, true, paint);

        // A small glyph in the bottom-left corner marks a mode with a long-press alt action.
        if(hasAltAction2())canvas.drawText("\u235d", 4, height - 4, ClockDrawer.captionPaint);
        canvas.restoreToCount(i);
    }


    protected void selectMode(int modeIndex) {
        // modeIndex is stored first because getIdentifier, the cache key for raw SVG, reads it.
        // With neither an SVG name nor raw SVG only a log is written and the previous icon stays,
        // which in the constructor leaves icon null.
        this.modeIndex = modeIndex;
        DebugUtils.assertWithMessage(button.getButtonModeCount()>=modeIndex+1, "no mode for index(%s). %s, %s",
                modeIndex, this.button, this);
        PB.ButtonMode buttonMode = this.button.getButtonMode(modeIndex);
        if(buttonMode.hasSvgName()) this.icon = SvgCache.getSvgByKey(buttonMode.getSvgName());
        else if(buttonMode.hasRawSvg()) this.icon = SvgCache.getSvg(getIdentifier(), buttonMode.getRawSvg());
        else DebugUtils.logCrashFormat("%s [%d]", button, modeIndex);
        invalidateSelf();
    }




    /**
     *
     * @return button location for current orientation
     */
    public int locationForOrientation() {
        return DebugUtils.hasMoreItems() ? button.getLocationLand() : button.getLocationPort();
    }


    public SessionWrapper getSession() {
        return session;
    }

    public void setSession(SessionWrapper session) {
        this.session = session;
    }

    @Keep
    public int getTop() {
        return bounds.top;
    }

    @Keep
    public void setTop(int top) {
        bounds.top = top;
    }

    @Keep
    public int getLeft() {
        return bounds.left;
    }

    @Keep
    public void setLeft(int left) {
        // Moving left alone leaves right in place, so the width changes until setWidth runs again.
        bounds.left = left;
    }

    @Keep
    public int getWidth() {
        return bounds.width();
    }

    @Keep
    public void setWidth(int width) {
        // Right is recomputed from the current left; a later setLeft changes the width again.
        bounds.right = bounds.left + width;
        lastWidth = width;
    }

    @Keep
    public int getHeight() {
        return bounds.height();
    }

    @Keep
    public void setHeight(int height) {
        // Bottom is recomputed from the current top, as in setWidth.
        bounds.bottom = bounds.top + height;
    }

    public void appear(final DashHorizontalActionbar actionbar) {
        // Tickle rises from 0 to 1 and back each second; a repeat count of 2 plays the pulse three
        // times, about 3 seconds in all. The host is set as callback first so each frame's
        // invalidate reaches it.
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(SvgButton.this, "tickle", 0, 1, 0);
        valueAnimator.setRepeatCount(2);
        valueAnimator.setDuration(1000);
        setViewCallback(actionbar);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator(){
            @Override
            public float getInterpolation(float input) {
                Callback callback = getViewCallback();
                if(callback!=null)ViewCompat.postInvalidateOnAnimation((View)callback, bounds.left-2, bounds.top-2, bounds.right+2, bounds.bottom+2);
                else DebugUtils.logCrashFormat("missing view callback");
                return super.getInterpolation(input);
            }
        });
        valueAnimator.start();
    }


    public void fadeOut(final DashHorizontalActionbar actionbar) {
        // Fade out animation
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(SvgButton.this, "alpha", getAlpha(), 0);
        // Fades from the current alpha to 0 over 800 ms; here each frame invalidates through
        // callback.invalidateDrawable rather than a posted rectangle.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        setViewCallback(actionbar);
        animatorSet.setDuration(800);
        animatorSet.setInterpolator(new DecelerateInterpolator()  {
            @Override
            public float getInterpolation(float input) {
                Callback callback = getViewCallback();
                if (callback != null) {
                    callback.invalidateDrawable(getCurrent());
                } else DebugUtils.logCrashFormat("missing view callback");
                return super.getInterpolation(input);
            }
        });
        // Whether the fade ends or is cancelled, the button is removed from the action bar.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                removeFrom(actionbar);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                removeFrom(actionbar);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    };

    protected void removeFrom(DashHorizontalActionbar actionbar) {
        // Subclasses can override removeFrom to change how a faded button leaves the bar.
        actionbar.removeFadingButton(this);
    }

    @Override
    public int hashCode() {
        // The hash comes from the button's uid, so two SvgButtons built from the same ActionButton
        // hash alike.
        return button.getUid().hashCode();
    }

    @Override
    public String toString() {
        return super.toString();
    }


    @Keep
    public float getTickle() {
        return tickle;
    }

    @Keep
    public void setTickle(float tickle) {
        this.tickle = tickle;
    }

    /**
     *
     * @param width forced width of button
     * @param height forced height of button
     * @param paddingInPixels padding
     * @return the button width including the label
     */
    public int measureLayout(int width, int height, float paddingInPixels) {
        DebugUtils.assertWithMessage(paddingInPixels >= 0, "%s", paddingInPixels);
        // Stores the forced size and padding for draw, then sizes the text so all lines fit the
        // padded width: width 100, padding 10 and two lines give a text size of 80 * 0.9 / 2 = 36.
        this.width = width;
        this.height = height;
        padding = paddingInPixels;
        if (labelText == null) {
            labelWidth = 0;
            labelLayout = null;
        } else {
            labelLines = labelText.split("\n");
            paint.setTextSize((width - padding * 2) * 0.9f / labelLines.length);
            // Label width is the widest line plus one padding; lineSpacing is 1.05 times the
            // font's ascent-to-descent height.
            labelWidth = 0;
            for(String line : labelLines){
                labelWidth=Math.max(labelWidth, paint.measureText(line));
            }
            labelWidth += padding;
            lineSpacing = 1.05f * (paint.descent() - paint.ascent());
        }
        // The label icon is scaled to the height minus one padding.
        if(labelIcon==null)labelOffset =0;
        else labelOffset = labelIcon.scaleToAspect(height - padding);
        // Fractional label widths are truncated, e.g. 48 + 30.7 returns 78.
        return (int) (width + labelWidth);
    }

    /**
     *
     * @return true if this button has alt action
     */
    public boolean hasAltAction2() {
        // Reads the currently selected mode, so the marker in draw follows mode changes.
        return button.getButtonMode(modeIndex).hasAltAction();
    }

    /**
     * called from onBoundsChanged
     * <p>resize the icon and redraw</p>
     */
    private void refreshLayout() {
        // The local bounds here is the Drawable's own bounds from setBounds, which the icon is
        // resized to; the invalidate below uses the field instead.
        if(icon!=null){
            Rect bounds = getBounds();
            int w= bounds.width();
            int h= bounds.height();
            icon.resize(w,h);
        }
        Callback viewCallback = getViewCallback();
        if(viewCallback!=null)ViewCompat.postInvalidateOnAnimation((View)viewCallback, bounds.left-2, bounds.top-2, bounds.right+2, bounds.bottom+2);
        else {
            // Without a host view it falls back to invalidateSelf.
            DebugUtils.logCrashFormat("huh?");
            invalidateSelf();
        }
    }

    public Callback getViewCallback(){
        // Below Honeycomb the host is kept in callbackRef, from Honeycomb on in the Drawable's own
        // callback; getViewCallback and setViewCallback make the same choice so they agree.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            return callbackRef != null ? callbackRef.get() : null;
        } else return super.getCallback();
    }

    public void setViewCallback(Callback viewCallback){
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            callbackRef = new WeakReference<Callback>(viewCallback);
        } else super.setCallback(viewCallback);
    }



    /**
     * Called when the actionbar is clicked
     */
    public void performClick(SvgButton button, int clickCount) {
        // The parameter button shadows the field, so the field is reached as this.button.
        DebugUtils.logMessage("actionbar click " + button.getDisplayName() + " " + clickCount);
        //We are throttling clicks 500ms apart
        long now = System.currentTimeMillis();
        long pauseTime = now - lastClickTime;

        // A click under 500 ms after the previous one is dropped but still resets lastClickTime,
        // so steady rapid tapping stays throttled: with clicks at 0, 300 and 700 ms only the first
        // is sent, as 700 is just 400 ms after 300.
        if( pauseTime< 500)lastClickTime= now;
        else{
            lastClickTime= now;
            //noinspection ConstantConditions
            if(this.button.getButtonMode(modeIndex).hasAction()){
                // The click time is stored on the session, and the mode's action is sent with the
                // same timestamp.
                if(session!=null) session.setClickTs(now);
                SessionUtil.sendSessionMessageDelayed(this.button.getButtonMode(modeIndex).getAction(), 0, 0, null, now, session, 0, true);
                if (button.locationForOrientation() == 11) {}
            }
            else DebugUtils.logCrashFormat("No action defined on this button! %s", this.button);
        }
    }

    public boolean handleLongClick(SvgButton button) {
        // No throttle here; the selected mode's alt action is sent if it has one, and false is
        // always returned.
        DebugUtils.logMessage("actioncar click " + button.getDisplayName());
        //noinspection ConstantConditions
        if(this.button.getButtonMode(modeIndex).hasAltAction()) {
            long now = System.currentTimeMillis();
            if(session!=null) session.setClickTs(now);
            SessionUtil.sendSessionMessageDelayed(this.button.getButtonMode(modeIndex).getAltAction(), 0, 0, null, now, session, 0, true);
        }
        return false;
    }

    public void onTimeUpdate(long millis) {
    }

    public void resetPressed() {
        pressed = false;
    }

    public int getLabelCode() {
        return button.getLabelCode();
    }

    public String getDisplayName() {
        // Prefers the mode's SVG name, then the button label, then the label code in hex, and
        // finally "B#" with the decimal label code.
        PB.ButtonMode buttonMode = this.button.getButtonMode(modeIndex);
        return buttonMode.hasSvgName() ? buttonMode.getSvgName()
        : this.button.hasLabel() ? this.button.getLabel()
        : this.button.hasLabelCode() ? Integer.toHexString(this.button.getLabelCode())
        : "B#" + getLabelCode();
    }

    public String getIdentifier() {
        // Same sources as getDisplayName but with the label code before the label, and
        // "op_problem" when nothing is set; selectMode keys raw SVG by this value.
        PB.ButtonMode buttonMode = this.button.getButtonMode(modeIndex);
        return buttonMode.hasSvgName() ? buttonMode.getSvgName()
        : this.button.hasLabelCode() ? Integer.toHexString(this.button.getLabelCode())
        : this.button.hasLabel() ? this.button.getLabel()
        : "op_problem";
    }

    public boolean isButtonVisible() {
        return visible;
    }

    public void setButtonVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Evaluate the rules to switch the appearance of the button
     */
    public void updateMode() {
        // Without a session the default mode 0 is used and visibility is left as it was.
        if(session==null)selectMode(0);
        else{

            // Visibility is reset first so that only a rule matching now can hide the button.
            setButtonVisible(true);


            // SmartReset hides when the session interval equals the progress bar total or that
            // total is 0; HideLastMin hides once one minute or less is left. A hidden button goes
            // back to mode 0 and skips the mode rules.
            if(button.hasVisibilityRule()) {
                //we have a rule for visibility, lets apply it first
                switch(button.getVisibilityRule()){
                    case "SmartReset":
                        //hide when the interval matches the progress bar total or there is no total
                        long interval = session.getInterval();
                        long pbInterval = session.getPb().getTotalInterval();
                        if (interval == pbInterval || pbInterval == 0) {
                            setButtonVisible(false);
                            selectMode(0); //make sure we are on the default mode
                            return;
                        }

                        break;
                    case "HideLastMin":
                        // Any value up to 60000 ms, including negative ones, hides the button.
                        if (session.getTimeToDue() <= DateUtils.MINUTE_IN_MILLIS) {
                            //noinspection ConstantConditions
                            setButtonVisible(false);
                            selectMode(0); //make sure we are on the default mode
                            return;
                        }
                        break;
                }
            }

            // prefValue is -1 without a pref key, which the matching below treats as no
            // preference.
            String prefKey = button.hasPrefKey() ? button.getPrefKey():null;
            //if we have a pref, get it's value
            int prefValue = prefKey==null ? -1 : AppPreferences.getButtonValue(prefKey);
            int state = session.getState();
            PB.ButtonMode buttonMode1 = null;

            // Every mode is checked and the last match wins: a stateless mode matches with no
            // pref, no pref rule or an equal pref; a mode with states also needs the current state
            // in its list. E.g. modes [default, states {2}] with state 2 select index 1, but a
            // stateless mode listed after it would win.
            for(PB.ButtonMode buttonMode : this.button.getButtonModeList()){
                if(buttonMode.getOnStatesCount() == 0){
                    //this mode has no state rules so it's the default or pref design
                    if(prefValue==-1) buttonMode1=buttonMode;
                    //with a pref, a mode without pref rule or with a matching pref applies
                    else if(!buttonMode.hasOnPref() || buttonMode.getOnPref() == prefValue) buttonMode1=buttonMode;
                }
                else {
                    if (buttonMode.getOnStatesList().contains(state)){
                        if(prefValue==-1||!buttonMode.hasOnPref() || buttonMode.getOnPref()==prefValue)
                            buttonMode1 = buttonMode;
                    }
                }
            }
            // If nothing matched, the current mode stays selected.
            if(buttonMode1!=null) selectMode(this.button.getButtonModeList().indexOf(buttonMode1));
        }
    }


    public boolean hasAction2() {
        // Judged only from the first mode, in the constructor.
        return hasAction;
    }



    @Override
    public int getAlpha() {
        // Alpha lives in the copied paint, so the fades change both the label text and the paint
        // passed to drawFitted.
        return paint.getAlpha();
    }

    @Override
    @Keep
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        DebugUtils.logCrashFormat("unimpl");
    }

    @Override
    public int getOpacity() {
       return PixelFormat.TRANSLUCENT;
    }


    /**
     * Called when the bounds have changed
     * @param bounds  the new bounds
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        // Every bounds change through setBounds resizes the icon and redraws.
        super.onBoundsChange(bounds);
        refreshLayout();
    }
}
