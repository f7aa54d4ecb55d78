/*
 * A custom View that lays out, draws and routes touches for a row of SvgButton objects and an
 * optional SvgFab along its top or bottom edge. onLayout places the fab first, then packs
 * left-group buttons from the left end and right-group buttons from the right end, jumping over
 * the fab's span. onDraw paints the fab, the visible buttons, then the fading buttons, and reposts
 * itself every 30 ms while any button is fading. A press recorded on ACTION_DOWN is clicked on
 * ACTION_UP or long-clicked through onLongClick. fadeOutAll moves every button into fadingButtons,
 * and addButton takes a button back out of it.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvivio.svg.SvgButton;
import com.evvivio.svg.SvgFab;
import com.melretia.DebugUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Uses {@link SvgButton} instances to draw itself.
 */
public class DashHorizontalActionbar extends View implements View.OnLongClickListener {
    protected static final String TAG = DashHorizontalActionbar.class.getSimpleName();
    /**
     * Its colour is set to 0 in the constructor and in onLayout; onDraw clears with it, and it is
     * the layer paint in verbose mode.
     */
    final Paint fillPaint = new Paint();
    final ArrayList<SvgButton> buttons = new ArrayList<>();
    Rect bounds = new Rect();
    /**
     * Buttons that fadeOutAll removed; onDraw still draws them, and onLayout calls fadeOut on
     * them, until removeFadingButton takes them out.
     */
    ArrayList<SvgButton> fadingButtons = new ArrayList<>();
    private SvgFab fab;
    private Rect layoutRect = new Rect();
    /**
     * Set on ACTION_DOWN to the fab or button under the finger, then consumed by ACTION_UP or
     * onLongClick, which both reset it to null.
     */
    private SvgButton pressedButton = null;
    /**
     * Whether the last ACTION_MOVE lay inside pressedButton, so a redraw happens only when this
     * changes.
     */
    private boolean hovered = false;
    private boolean topAligned;

    public DashHorizontalActionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0);
        // getTag() returns the tag from the inflated attributes; any value other than the string
        // "top", including null, makes the bar bottom-aligned.
        topAligned = "top".equals(getTag());
        if (DebugUtils.verbose) {
            ViewCompat.setLayerType(this, View.LAYER_TYPE_SOFTWARE, fillPaint);
        }
        // The view is its own long-click listener, so the long press reaches onLongClick with
        // pressedButton still set.
        setOnLongClickListener(this);
    }

    @Override
    public String toString() {
        // The prefix character differs for top and bottom alignment and is followed by the button
        // list.
        return topAligned ? "\u2b12 " + Arrays.toString(buttons.toArray()) : "\u2b13 " + Arrays.toString(buttons.toArray());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // With no buttons the event is refused even when a fab is set, so the fab alone is never
        // pressable.
        if (buttons == null || buttons.isEmpty()) {
            return ret;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared first so that a press left over from an earlier gesture cannot receive
                // this gesture's ACTION_UP.
                this.pressedButton = null;
                // The fab is tested before the buttons, so where the two overlap the fab wins the
                // touch.
                boolean fabHit = fab != null && fab.handleTouch(event);
                if (fabHit) {
                    // A hit on a hidden fab is passed to the base class without becoming a press,
                    // and the buttons are not tested.
                    if (!fab.isVisible()) {
                        ret = super.onTouchEvent(event);
                        break;
                    }
                    this.pressedButton = fab;
                    invalidate();
                    DebugUtils.velocity = event.getRawX();
                    DebugUtils.speed = event.getRawY();
                    ret = super.onTouchEvent(event);
                    break;
                } else {
                    // The first button whose handleTouch accepts the event ends the search. It
                    // becomes pressed only when it is visible and hasAction2 is true; otherwise
                    // the hit just returns the base class result.
                    for (SvgButton b : buttons) {
                        if (b.handleTouch(event)) {
                            if (b.hasAction2() && b.isVisible()) {
                                this.pressedButton = b;
                                invalidate();
                                DebugUtils.velocity = event.getRawX();
                                DebugUtils.speed = event.getRawY();
                            }
                            return super.onTouchEvent(event);
                        }
                    }
                }
                // When nothing was hit, ret stays false, so the view is not sent the rest of this
                // gesture.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The click fires only if the finger is released inside the pressed button.
                // Released outside, pressedButton stays set until the next ACTION_DOWN clears it.
                // After a long click it is already null, so no click follows.
                if (pressedButton != null) {
                    if (pressedButton.handleTouch(event)) {
                        pressedButton.click();
                        pressedButton.invalidateSelf();
                        pressedButton = null;
                    }
                }
                invalidate();
                ret = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedButton != null) {
                    if (pressedButton.handleTouch(event)) {
                        // Redraw only on the move that crosses the button's edge, not on every
                        // move event.
                        if (!hovered) {
                            invalidate();
                        }
                        hovered = true;
                    } else {
                        if (hovered) {
                            invalidate();
                        }
                        hovered = false;
                    }
                }
                ret = super.onTouchEvent(event);
                break;
        }
        return ret;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (buttons.isEmpty()) {
        }
        // The colour is 0 (fully transparent), so
        // this clears the view rather than painting a background.
        canvas.drawPaint(fillPaint);

        // Drawing order sets the stacking: the fab is under the buttons, and fading buttons are
        // drawn on top.
        if (fab != null) {
            fab.draw(canvas);
        }
        for (int i = 0; i < buttons.size(); i++) {
            SvgButton b = buttons.get(i);
            if (b != null && b.isButtonVisible()) {
                b.draw(canvas);
            }
        }
        if (!fadingButtons.isEmpty()) {
            final int CAP = fadingButtons.size();
            for (int i = 0; i < CAP; i++) {
                final SvgButton b = fadingButtons.get(i);
                DebugUtils.assertWithMessage(b != null, "%s", buttons);
                DebugUtils.assertCondition(b != null);
                if (b != null && b.isButtonVisible()) {
                    b.draw(canvas);
                }
            }
            // While any button is fading, redraws repeat every 30 ms. The loop ends once
            // removeFadingButton has emptied the list.
            postInvalidateDelayed(30L);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no buttons, only the fade-outs are started; layoutRect is not updated and no button
        // is placed.
        if (buttons == null || buttons.isEmpty()) {
            for (SvgButton b : fadingButtons) {
                b.fadeOut(this);
            }
            return;
        }
        layoutRect.set(left, top, right, bottom);
        fillPaint.setColor(0);
        // All sizes scale with DebugUtils.scale: at scale 2 a button is 72 px square, with 12 px
        // padding and a 12 px margin.
        final int BTN_HW = (int) (36.0f * DebugUtils.scale);

        final float BTN_PADDING = 6.0f * DebugUtils.scale;
        final int EXTRA_RIGHT_MARGIN = (int) (6.0f * DebugUtils.scale);
        // leftBound and rightBound are the next free x from each end. Left-group buttons use up
        // space rightwards, right-group buttons leftwards.
        int leftBound = 0 + EXTRA_RIGHT_MARGIN;
        int rightBound = right - EXTRA_RIGHT_MARGIN;
        // With no fab, fabLeft stays 0, which keeps both overlap tests below false.
        int fabLeft = 0;
        /** rudimentary 'absolute' support for one fab */
        if (fab != null) {
            int iconWidth, iconHeight;
            // After either case, fabLeft holds the fab's right edge and right holds its left edge.
            // Example for code 29 at scale 2, right 1080, icon 112: inset 28, fabLeft 1052, right
            // 940, the fab spans x 940 to 1052 and y 28 to 140, and rightBound becomes 912.
            switch (fab.locationForOrientation()) {
                case 29:
                    final int DIST_TO_SVG_FROM_SCREENS_LEFT_AND_RIGHT = (int) (14.0f * DebugUtils.scale);
                    iconWidth = iconHeight = fab.fabSize(1);
                    fabLeft = right - DIST_TO_SVG_FROM_SCREENS_LEFT_AND_RIGHT; // 14dp from right margin
                    right = fabLeft - iconWidth;
                    int fabTop = DIST_TO_SVG_FROM_SCREENS_LEFT_AND_RIGHT;
                    fab.measureLayout(iconWidth, iconHeight, fab.fabMargin(1));
                    fab.animateTo(right, fabTop, fabLeft, fabTop + iconHeight, fab.fabMargin(1), (View) this);
                    rightBound = right - DIST_TO_SVG_FROM_SCREENS_LEFT_AND_RIGHT;
                    break;
                // The fab is centred on 0..right, with its bottom 18 dp above the view's bottom.
                // At scale 2 with right 1080, icon 112 and height 200, fabX is 484, fabLeft 596,
                // the fab spans y 52 to 164, and right becomes 448. rightBound is left unchanged.
                case 22:
                    final int draftPadding = (int) (18.0f * DebugUtils.scale);
                    iconWidth = iconHeight = fab.fabSize(2);
                    int fabX = (right - iconWidth) / 2;
                    fabLeft = (right + iconWidth) / 2;
                    fabTop = (bottom - top) - draftPadding;
                    fab.measureLayout(iconWidth, iconHeight, fab.fabMargin(2));
                    fab.animateTo(fabX, fabTop - iconHeight, fabLeft, fabTop, fab.fabMargin(2), (View) this);
                    right = fabX - draftPadding;
                    break;
                default:
                    // Any other code leaves the fab unplaced and fabLeft at 0.
                    DebugUtils.logCrashFormat("todo: support fab at %s", fab);
            }
        }
        for (SvgButton b : buttons) {
            if (b.locationForOrientation() > 20) {
            }
            // A hidden button takes no space in the row.
            if (!b.isButtonVisible()) {
                continue;
            }
            // The width returned by measureLayout, padding included, is the button's slot width.
            final int fullPadBtnWidth = b.measureLayout(BTN_HW, BTN_HW, BTN_PADDING);
            switch (b.locationForOrientation()) {
                case 1:
                case 4:
                case 7:
                    // The asserts expect code 7 only in a top-aligned bar, and otherwise code 1
                    // only in a bottom-aligned bar.
                    if (b.locationForOrientation() == 7) {
                        DebugUtils.assertWithMessage(topAligned, "%s", b);
                    } else {
                        DebugUtils.assertWithMessage(
                                b.locationForOrientation() == 1,
                                "%s %d", b, b.locationForOrientation());
                        DebugUtils.assertWithMessage(!topAligned, "%s", b);
                    }
                    /** skip past the fab when the button would overlap it */
                    final boolean xxlip = leftBound + fullPadBtnWidth > right && leftBound < fabLeft;
                    if (xxlip) {
                        leftBound = fabLeft;
                    }
                    // A top bar puts the buttons one margin below the top; a bottom bar puts them
                    // one margin above the bottom of layoutRect.
                    int btnTop = topAligned ? EXTRA_RIGHT_MARGIN : layoutRect.height() - BTN_HW - EXTRA_RIGHT_MARGIN;
                    b.animateTo(leftBound, btnTop, leftBound + fullPadBtnWidth, btnTop + BTN_HW, BTN_PADDING, (View) this);
                    leftBound = leftBound + fullPadBtnWidth + EXTRA_RIGHT_MARGIN;
                    break;
                case 3:
                case 6:
                case 9:
                case 11:
                case 22:
                case 29:
                    if (b.locationForOrientation() == 9) {
                        DebugUtils.assertWithMessage(topAligned, "%s", b);
                    }
                    /** jump to the left of the fab when the button would overlap it */
                    if (rightBound - fullPadBtnWidth < fabLeft && rightBound > right) {
                        rightBound = right;
                    }
                    btnTop = topAligned ? EXTRA_RIGHT_MARGIN : layoutRect.height() - BTN_HW - EXTRA_RIGHT_MARGIN;
                    b.animateTo(rightBound - fullPadBtnWidth, btnTop, rightBound, btnTop + BTN_HW, BTN_PADDING, (View) this);
                    rightBound = rightBound - fullPadBtnWidth - EXTRA_RIGHT_MARGIN;
                    break;
                default:
                    // Buttons with any other code are logged and not placed.
                    DebugUtils.logCrashFormat("8.when? location=%s", b);
            }
        }
        // fadeOut is called on every fading button at each layout pass.
        for (SvgButton b : fadingButtons) {
            b.fadeOut(this);
        }
    }

    public void addButton(SvgButton b) {
        DebugUtils.assertCondition(b != null);
        // A code above 20 is only logged; the button is still added as an ordinary button.
        if (b.locationForOrientation() > 20) {
            DebugUtils.Logger.debug(TAG, "addItem: supposed to be added to the FAB: " + b);
        }
        for (final SvgButton b0 : buttons) {
            DebugUtils.assertWithMessage(!b0.equals(b), "already added! %s", b);
        }
        this.buttons.add(b);
        // This stops a button that is added back from also being drawn as a fading one.
        this.fadingButtons.remove(b);
    }

    public void fadeOutAll() {
        // Buttons still fading from an earlier call are dropped from the list and are no longer
        // drawn. The new fades start at the next onLayout.
        fadingButtons.clear();
        if (buttons != null) {
            fadingButtons.addAll(buttons);
            buttons.clear();
        }
    }

    public int[] getPositionOnScreen() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        return pos;
    }

    public void removeButtons(ArrayList<SvgButton> doomed) {
        // Iterating over a copy lets buttons be removed without breaking the loop. Removed buttons
        // do not go to fadingButtons, so they vanish at the next draw.
        final ArrayList<SvgButton> peek = new ArrayList<>(buttons);
        for (SvgButton b : peek) {
            if (doomed.contains(b)) {
                buttons.remove(b);
            }
        }
    }

    public void removeFadingButton(SvgButton pressedButton) {
        fadingButtons.remove(pressedButton);
    }

    /**
     * This is the live list, so a caller's changes affect the next layout and draw.
     */
    public ArrayList<SvgButton> getButtons() {
        return buttons;
    }

    @Override
    public boolean onLongClick(View view) {
        // Only a pressed button with hasAltAction2 acts. Clearing it keeps the following ACTION_UP
        // from also clicking it.
        if (pressedButton != null && pressedButton.hasAltAction2()) {
            pressedButton.longClick();
            pressedButton = null;
            view.invalidate();
            return true;
        }
        return false;
    }

    /**
     * No relayout is requested here; the fab is positioned at the next onLayout.
     */
    public void setFab(SvgFab fab) {
        this.fab = fab;
    }

    public boolean hasButton(SvgButton btn) {
        return buttons.contains(btn);
    }

}
