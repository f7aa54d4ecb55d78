/*
 * Hosts the dashboard's current child screen between a top and a bottom action bar, and decides
 * which action buttons go on which bar. The two bars are found once inflation finishes. A
 * ChildDash is attached with setChildDash, and rebuildButtons then sorts the frame's own buttons
 * and the child's buttons onto the bars, the overflow list or the single floating action button
 * slot, using their location values. onLayout places the child in the space the bars leave. One
 * static broadcast receiver, shared by every instance, listens for screen-off and clock changes
 * while the screen is on and turns them into session messages.
 */
package com.melretia.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.evvivio.common.CompatHelper;
import com.evvivio.svg.SvgButton;
import com.evvivio.svg.SvgCounter;
import com.evvivio.svg.SvgFab;
import com.evvivio.svg.SvgUnderlineButton;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.BaseDashChild;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.SessionWheelFragment;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

public class RootFrame extends FrameLayout implements AlarmRow {
    private static final String tag = RootFrame.class.getSimpleName();
    /**
     * Last layout rectangle in parent coordinates, refreshed on every onLayout.
     */
    private final Rect bounds = new Rect();
    /**
     * Floating action button chosen by the last rebuildButtons; it is reset to null at the start
     * of each rebuild, and the two fab setters act on whatever button that rebuild picked.
     */
    SvgFab fab = null;
    /**
     * Buttons supplied by the current child; cleared and refilled on each rebuild, and searched by
     * findButtonByKey.
     */
    ArrayList<SvgButton> childButtons = new ArrayList<>();
    SvgCounter tabGroup = new SvgCounter();
    Point size = new Point();
    boolean sizeChanged = true;
    SvgButton helpButton = null;
    SvgUnderlineButton mainButton = null;
    SvgButton overflowButton = null;
    Paint paint = new Paint();
    SvgButton settingsButton = null;
    /**
     * The frame's own buttons in the order main, overflow, settings, help; rebuildButtons walks
     * them in this order and before the child's buttons, so an earlier one wins the single fab
     * slot.
     */
    ArrayList<SvgButton> allButtons = new ArrayList<>();
    /**
     * Buttons whose location is 11; they sit on the bottom bar only while overflowShown is true.
     */
    ArrayList<SvgButton> overflowItems = new ArrayList<>();
    boolean overflowShown = false;
    private DashHorizontalActionbar bottomBar;
    private DashHorizontalActionbar topBar;
    private ChildDash childDash = null;
    private boolean landscape;
    private float actionBarHeight = 0;
    /**
     * Static like the receiver, so one flag tracks the one shared registration across all
     * instances.
     */
    private static boolean receiverRegistered;
    private static final ScreenReceiver screenReceiver = new ScreenReceiver();
    private int childId = 0;
    private boolean suspended;
    private boolean flagged = false;

    public RootFrame(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(0xFF555555);
        paint.setShadowLayer(1, 1, 1, 0x55000000);
        paint.setAntiAlias(true);

        // FrameLayout skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);

        // Each button is built from an ActionButtonFactory prototype looked up by key; the main
        // button joins tabGroup.
        if (null == mainButton) {
            final PB.ActionButton mainProto = ActionButtonFactory.getButton("Main");
            mainButton = new SvgUnderlineButton(mainProto, tabGroup, true);
        }
        allButtons.add(mainButton);

        if (null == overflowButton) {
            final PB.ActionButton ofProto = ActionButtonFactory.getButton("Overflow");
            overflowButton = new SvgButton(ofProto, null, 0);
        }
        allButtons.add(overflowButton);

        if (null == settingsButton) {
            settingsButton = BaseDashChild.createActionButton(null,
                    ActionButtonFactory.getButton("AppSettings"));
        }
        allButtons.add(settingsButton);

        if (null == helpButton) {
            helpButton = BaseDashChild.createActionButton(null, ActionButtonFactory.getButton("Help"));
        }
        allButtons.add(helpButton);
    }

    /**
     * Removes the shared receiver only if the flag says it is registered. Android throws
     * IllegalArgumentException when the receiver is not registered with the given context; that
     * exception is logged and the flag stays set, so a later call with another context can still
     * remove it.
     */
    public synchronized static void unregisterScreenReceiver(Context context) {
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(screenReceiver);
                receiverRegistered = false;
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
        }
    }

    public void setFabIconSvg(String path) {
        fab.setIcon(path);
    }

    public void setFabIconSw(SessionWrapper sessionWrapper) {
        fab.setSession(sessionWrapper);
    }

    /**
     * Takes the overflow items off the bottom bar whatever the current state, whereas
     * toggleOverflow flips it.
     */
    public void hideOverflow() {
        bottomBar.removeButtons(overflowItems);
        overflowShown = false;
        bottomBar.requestLayout();
        bottomBar.invalidate();
    }

    /**
     * Flips overflowShown and adds or removes every overflow item on the bottom bar to match; the
     * overflow button itself stays where rebuildButtons put it.
     */
    public void toggleOverflow() {
        overflowShown = !overflowShown;

        if (overflowShown) {
            for (SvgButton b : overflowItems) {
                bottomBar.addButton(b);
            }
        } else {
            bottomBar.removeButtons(overflowItems);
        }

        bottomBar.requestLayout();
        bottomBar.invalidate();
    }

    /**
     * Reports focus as taken without passing the request to children or the base class.
     */
    @Override
    public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Detaching drops the shared receiver, so clock updates stop for every instance until one
     * registers again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterScreenReceiver(getContext());
    }

    /**
     * Registers only when the screen is on. If the cached DebugUtils.screenOn is false, the real
     * state is queried and cached, and a screen still off means return without registering. The
     * flag is set even in the layout editor, where nothing is actually registered.
     */
    public synchronized void registerScreenReceiver(Context context) {
        // only register while the screen is on
        if (!DebugUtils.screenOn) {
            DebugUtils.screenOn = CompatHelper.isScreenOn(getContext());
            DebugUtils.assertWithMessage(!DebugUtils.screenOn, "screen is actually ON");
            if (!DebugUtils.screenOn) {
                return;
            }
        }
        if (!DebugUtils.screenOn) {
            DebugUtils.assertCondition(CompatHelper.isScreenOn(getContext()));
        }

        // Any earlier registration is removed through both this view's context and the given one,
        // so the single static receiver is never registered twice.
        unregisterScreenReceiver(getContext());
        unregisterScreenReceiver(context);

        receiverRegistered = true;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if (!isInEditMode()) {
            // Passing the main handler makes onReceive run on that handler's thread.
            context.registerReceiver(screenReceiver, filter,  null, UiHandler.getMainHandler()
            );
        }
    }

    /**
     * Replaces the size from the base pass: resolveSize(0, spec) gives the spec size under EXACTLY
     * and 0 under AT_MOST or UNSPECIFIED, so the frame only gets a non-zero size when its parent
     * gives exact dimensions.
     */
    @Override
    protected void onMeasure(
            final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    /**
     * Gives the child the area between the bars. Example: top 0, bottom 1000 and a bar height of
     * 56 give a child with a bottom bar the range 56 to 944; without a bottom bar it gets 56 to
     * 1000. With no child attached, an error is logged and no child layout happens.
     */
    @Override
    protected void onLayout(final boolean changed,
                            final int left,
                            final int top,
                            final int right,
                            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        actionBarHeight = getResources().getDimension(R.dimen.actionbar_compat_height);
        ChildDash currFragDash = childDash;
        if (currFragDash == null) {
            DebugUtils.Logger.error(tag,
                    "onLayout error: null currFragDash: "
                    + "forgot to set inner frag using " + "mDash.onActivityCreated()");
        }
        if (currFragDash != null) {
            final float bottomReserved = currFragDash.hasBottomBar() ? actionBarHeight : 0.0F;
            final int topPlusActionBar = (int) (top + actionBarHeight);
            final int heightMinusActionBars = (int) (bottom - bottomReserved);
            currFragDash.layoutChild(changed, left, topPlusActionBar, right, heightMinusActionBars);
        }

        // Landscape means wider than tall, e.g. 1920 by 1080.
        landscape = (right - left) > (bottom - top);
        // size is captured only on a layout that finds it zero, so later size changes leave it
        // unchanged.
        if (size.x == 0) {
            size.x = getWidth();
            size.y = getHeight();
        }

        bounds.set(left, top, right, bottom);
    }

    /**
     * AlarmRow calls this frame doesn't serve; setAlarmTime and update only log through
     * DebugUtils.logCrash.
     */
    @Override
    public void setAlarmTime(final DateTime time) {
        DebugUtils.logCrash();
    }

    @Override
    public void update(final boolean force, final boolean showNextAlarm) {
        DebugUtils.logCrash();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void refresh() {
    }

    @Override
    public String toString() {
        return tag + " / " + screenReceiver;
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Records the raw X and Y into DebugUtils before default touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DebugUtils.velocity = event.getX();
        DebugUtils.speed = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeChanged = true;
    }

    /**
     * Also redraws both bars; the null checks allow calls made before onFinishInflate has found
     * them.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (null != topBar) topBar.invalidate();
        if (null != bottomBar) bottomBar.invalidate();
    }

    /**
     * The posted variants forward the same call to both bars, with the same rectangle where one is
     * given.
     */
    @Override
    public void postInvalidate() {
        super.postInvalidate();
        bottomBar.postInvalidate();
        topBar.postInvalidate();
    }

    @Override
    public void postInvalidate(final int left, final int top, final int right, final int bottom) {
        super.postInvalidate(left, top, right, bottom);
        bottomBar.postInvalidate(left, top, right, bottom);
        topBar.postInvalidate(left, top, right, bottom);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void postInvalidateOnAnimation() {
        super.postInvalidateOnAnimation();
        bottomBar.postInvalidateOnAnimation();
        topBar.postInvalidateOnAnimation();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void postInvalidateOnAnimation(final int left, final int top, final int right, final int bottom) {
        super.postInvalidateOnAnimation(left, top, right, bottom);
        bottomBar.postInvalidateOnAnimation(left, top, right, bottom);
        topBar.postInvalidateOnAnimation(left, top, right, bottom);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
    }

    /**
     * The bars are children of the inflated layout, so they can only be found here; every method
     * that uses the bars depends on this step.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findBars();
    }

    public void setFlagged(final boolean flagged) {
        this.flagged = flagged;
    }

    public void onMessage(final int msgCode, final Message msg, final SessionWrapper session) {
    }

    public void setChildId(final int childId) {
        this.childId = childId;
    }

    /**
     * Fades out all bar buttons and resets the overflow state. The reference is cleared only when
     * the given child is the current one, so removing an old child after a new one was set leaves
     * the new one attached.
     */
    public void removeChildDash(final ChildDash childDash) {
        bottomBar.fadeOutAll();
        topBar.fadeOutAll();
        overflowShown = false;
        bottomBar.requestLayout();
        bottomBar.invalidate();
        if (childDash.equals(this.childDash)) {
            this.childDash = null;
        }
    }

    /**
     * Does nothing for the child already attached. A root child shows the main button unlabelled
     * and underlined; any other child shows it labelled "back" without underline. Session message
     * 261 is then posted; buttons are not rebuilt here, so rebuildButtons must be called
     * separately.
     */
    public void setChildDash(final ChildDash dashChild) {
        if (!dashChild.equals(this.childDash)) {
            this.childDash = dashChild;

            if (childDash.isRoot()) {
                mainButton.setLabelText((String) null);
                mainButton.setShowUnderline(true);
            } else {
                mainButton.setLabelText("back");
                mainButton.setShowUnderline(false);
            }
            DebugUtils.assertWithMessage(!(dashChild instanceof SessionWheelFragment), "%s", dashChild);
            SessionUtil.sendSessionMessage(261, null, 0L);
        }
    }

    private void findBars() {
        topBar = (DashHorizontalActionbar) findViewById(R.id.top_action_bar);
        bottomBar = (DashHorizontalActionbar) findViewById(R.id.bottom_action_bar);
        DebugUtils.assertCondition(topBar != null);
        DebugUtils.assertCondition(bottomBar != null);
    }

    public DashHorizontalActionbar getBottomBar() {
        return bottomBar;
    }

    public DashHorizontalActionbar getTopBar() {
        return topBar;
    }

    /**
     * Clears both bars, the overflow list and the fab, then places each button by
     * locationForOrientation: 11 goes to overflow; above 20 takes the fab slot if it is still free
     * (above 25 on the top bar, otherwise on the bottom bar); above 5 goes on the top bar;
     * anything else goes on the bottom bar. Example: 23 becomes the bottom-bar fab, a second 23
     * then lands on the top bar, and 11 goes to overflow rather than the top bar because that test
     * comes first.
     */
    public void rebuildButtons() {
        fab = null;
        bottomBar.fadeOutAll();
        topBar.fadeOutAll();
        overflowItems.clear();

        // The frame's own buttons are skipped only while an attached child reports not ready; with
        // no child attached they are still placed.
        final boolean fragmentNotReady = childDash != null && !childDash.isReady();

        if (!fragmentNotReady) {
            for (SvgButton button : allButtons) {
                if (button.equals(overflowButton)) {
                    // the overflow button is added below, only when there are overflow items
                } else if (button.locationForOrientation() == 11) {
                    overflowItems.add(button);
                } else if (button.locationForOrientation() > 20 && null == fab) {
                    // The cast assumes any frame button with a location above 20 is an SvgFab.
                    fab = (SvgFab) button;
                    if (button.locationForOrientation() > 25) {
                        topBar.setFab(fab);
                        bottomBar.setFab(null);
                    } else {
                        topBar.setFab(null);
                        bottomBar.setFab(fab);
                    }
                } else if (button.locationForOrientation() > 5) {
                    topBar.addButton(button);
                    DebugUtils.assertWithMessage(topBar.hasButton(button), "top bar didn't add %s", button);
                    DebugUtils.assertWithMessage(!bottomBar.hasButton(button), "bottom bar also contains %s", button);
                } else {
                    bottomBar.addButton(button);
                    DebugUtils.assertWithMessage(bottomBar.hasButton(button), "bottom bar didn't add %s", button);
                    DebugUtils.assertWithMessage(!topBar.hasButton(button), "top bar also contains %s", button);
                }
            }
        }

        childButtons.clear();
        if (null != childDash) {
            // The child appends its buttons to the cleared list; each one is reset so that pressed
            // state from an earlier screen doesn't carry over.
            childDash.fillButtons(childButtons);

            for (SvgButton button : childButtons) {
                button.resetPressed();
                button.updateMode();

                if (button.locationForOrientation() == 11) {
                    overflowItems.add(button);
                } else if (button.locationForOrientation() > 20 && null == fab) {
                    DebugUtils.assertWithMessage(button instanceof SvgFab, "%s", button);
                    fab = (SvgFab) button;
                    if (button.locationForOrientation() > 25) {
                        topBar.setFab(fab);
                        bottomBar.setFab(null);
                    } else {
                        topBar.setFab(null);
                        bottomBar.setFab(fab);
                    }
                } else if (button.locationForOrientation() > 5) {
                    topBar.addButton(button);
                    DebugUtils.assertWithMessage(topBar.hasButton(button), "top bar didn't add %s", button);
                    DebugUtils.assertWithMessage(!bottomBar.hasButton(button), "bottom bar also contains %s", button);
                } else {
                    bottomBar.addButton(button);
                    DebugUtils.assertWithMessage(bottomBar.hasButton(button), "bottom bar didn't add %s", button);
                    DebugUtils.assertWithMessage(!topBar.hasButton(button), "top bar also contains %s", button);
                }
            }
            // When neither list supplied a fab, both bars are told to show none; this step runs
            // only when a child is attached.
            if (null == fab) {
                topBar.setFab(null);
                bottomBar.setFab(null);
            }
        }
        // The overflow button is added last, and only when at least one item went to overflow.
        if (overflowItems.size() > 0) {
            bottomBar.addButton(overflowButton);
        }
        relayoutBars();
    }

    /**
     * The badge shows the number of active sessions reported by SessionCache.
     */
    public void updateMainButtonCount() {
        int count = SessionCache.countActive();
        mainButton.setBadgeCount(count);
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    /**
     * Contract for a hosted screen: layoutChild receives the rectangle between the bars,
     * hasBottomBar decides whether space is kept at the bottom, fillButtons appends its buttons to
     * the list it is given, isReady decides whether the frame's own buttons are placed, and isRoot
     * picks the main button's look.
     */
    public interface ChildDash {

        void layoutChild(boolean changed, int left, int top, int right, int bottom);

        boolean hasBottomBar();

        void fillButtons(ArrayList<SvgButton> out);

        boolean isReady();

        boolean isRoot();
    }


    private void relayoutBars() {
        bottomBar.requestLayout();
        topBar.requestLayout();
        bottomBar.invalidate();
        topBar.invalidate();
    }

    /**
     * Finds the first button with this label code on the top bar, or failing that on the bottom
     * bar, and calls appear with the bar it was found on; if neither bar has it, nothing happens.
     */
    public void moveButtonToOtherBar(final int labelCode) {
        SvgButton newButton = null;
        for (SvgButton b : topBar.getButtons()) {
            if (b.getLabelCode() == labelCode) {
                newButton=b;
                newButton.appear(topBar);
                break;
            }
        }
        if (null == newButton) {
            for (SvgButton b : bottomBar.getButtons()) {
                if (b.getLabelCode() == labelCode) {
                    newButton=b;
                    newButton.appear(bottomBar);
                    break;
                }
            }
        }
    }

    /**
     * Searches overflow items, then child buttons, then the frame's own buttons; the first
     * identifier match wins, so a child button shadows a frame button with the same key. Returns
     * null when nothing matches.
     */
    public SvgButton findButtonByKey(final String key) {
        SvgButton rval = null;
        for (SvgButton b : overflowItems) {
            if (b.getIdentifier().equals(key)) {
                return b;
            }
        }

        for (SvgButton b : childButtons) {
            if (b.getIdentifier().equals(key)) {
                return b;
            }
        }

        for (SvgButton b : allButtons) {
            if (b.getIdentifier().equals(key)) {
                return b;
            }
        }

        return rval;
    }

    public SvgCounter getTabGroup() {
        return tabGroup;
    }

    static class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    // Screen-off drops the registration, so clock updates stop until
                    // registerScreenReceiver runs again with the screen on.
                    unregisterScreenReceiver(context);
                    break;
                case Intent.ACTION_SCREEN_ON:
                case Intent.ACTION_USER_PRESENT:
                    // Logs, then falls through to post the same session message as the time
                    // actions.
                    DebugUtils.logCrashFormat("should have unregistered when off");
                case Intent.ACTION_TIME_TICK:
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                case Intent.ACTION_LOCALE_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                    SessionUtil.sendSessionMessage(267, null, 50L);
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    // The home key posts message 245 tagged "homekey"; the other listed reasons do
                    // nothing before control reaches default.
                    String reason = intent.getStringExtra("reason");
                    switch (reason) {
                        case "homekey":
                            SessionUtil.sendSessionMessage(245, "homekey", 0L);
                            break;
                        case "recentapps":
                            break;
                        case "globalactions":
                            break;
                    }
                default:
                    break;
            }
        }
    }
}
