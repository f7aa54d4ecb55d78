/*
 * Binds a ThemeWrapper and a SessionWrapper to a single-alert row. Theme colors paint the root and
 * a background view, while session data fills five text views and sets the visibility of infoText
 * and snoozeLayout. setVariable registers either variable in its observable slot and marks its
 * bit, and onFieldChange converts events from slots 0, 1 and 2 into bits 1, 2, 4 and 8.
 * executeBindings takes and clears the bits under the lock, then rereads and rewrites only the
 * groups whose masks match. Bit 16 is the full refresh and lies inside each mask.
 */
package com.melretia.alerts;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvivio.svg.SvgImageView;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeWrapper;
import com.melretia.model.SessionModel;
import com.melretia.presenter.BR;
import com.melretia.presenter.R;

public class RowAlertSingleBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views with these ids fill indexes 8 to 21 of the bindings array; indexes 0 to 7 are tagged
     * views that executeBindings writes.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final LinearLayout buttonsLayout;
    public final TextView titleText;
    public final TextView chronoText;
    public final RelativeLayout contentLayout;
    public final TextView dismissText;
    public final LinearLayout dismissLayout;
    public final SvgImageView iconView;
    public final TextView infoText;
    public final SvgImageView snoozeIconView;
    public final TextView snoozeText;
    public final LinearLayout snoozeLayout;
    public final TextView chronoAltText;
    public final LinearLayout infoLayout;
    public final TextView repeatText;
    private final RelativeLayout rootLayout;
    public final TextView pastDueText;
    public final View separator1;
    public final View separator2;
    public final View background;
    public final SvgImageView dismissIcon;
    public final SvgImageView repeatIcon;
    public final SvgImageView snoozeSvg;
    private ThemeWrapper theme;
    private SessionWrapper session;
    /**
     * The -1 start is replaced by 16 when the constructor calls invalidateAll.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.alerter_icon, 8);
        sViewsWithIds.put(R.id.alerter_buttons, 9);
        sViewsWithIds.put(R.id.svg_repeat, 10);
        sViewsWithIds.put(R.id.seperator1, 11);
        sViewsWithIds.put(R.id.alerter_snooze_w, 12);
        sViewsWithIds.put(R.id.svg_snooze, 13);
        sViewsWithIds.put(R.id.seperator2, 14);
        sViewsWithIds.put(R.id.alerter_dismiss_w, 15);
        sViewsWithIds.put(R.id.svg_dismiss, 16);
        sViewsWithIds.put(R.id.alerter_dismiss, 17);
        sViewsWithIds.put(R.id.alerter_content, 18);
        sViewsWithIds.put(R.id.alerter_info_snooze, 19);
        sViewsWithIds.put(R.id.alerter_chrono_alt, 20);
        sViewsWithIds.put(R.id.past_due, 21);
    }

    public RowAlertSingleBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 3 observable local slots: 0 is read as a SessionModel, 1 holds the theme and 2 the
        // session, matching onFieldChange.
        super(bindingComponent, root, 3);
        // 22 covers tagged indexes 0 to 7 plus id-mapped indexes 8 to 21; an entry whose view is
        // not found stays null.
        Object[] bindings = mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds);
        this.buttonsLayout = (LinearLayout) bindings[9];
        this.titleText = (TextView) bindings[7];
        this.titleText.setTag((Object) null);
        this.chronoText = (TextView) bindings[20];
        this.contentLayout = (RelativeLayout) bindings[18];
        this.dismissText = (TextView) bindings[17];
        this.dismissLayout = (LinearLayout) bindings[15];
        this.iconView = (SvgImageView) bindings[8];
        this.infoText = (TextView) bindings[6];
        this.infoText.setTag((Object) null);
        this.snoozeIconView = (SvgImageView) bindings[19];
        this.snoozeText = (TextView) bindings[4];
        this.snoozeText.setTag((Object) null);
        // snoozeLayout is a tagged view written by executeBindings, unlike infoLayout, which is
        // only looked up by id.
        this.snoozeLayout = (LinearLayout) bindings[3];
        this.snoozeLayout.setTag((Object) null);
        this.chronoAltText = (TextView) bindings[5];
        this.chronoAltText.setTag((Object) null);
        this.infoLayout = (LinearLayout) bindings[12];
        this.repeatText = (TextView) bindings[2];
        this.repeatText.setTag((Object) null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        this.pastDueText = (TextView) bindings[21];
        this.separator1 = (View) bindings[11];
        this.separator2 = (View) bindings[14];
        this.background = (View) bindings[1];
        this.background.setTag((Object) null);
        this.dismissIcon = (SvgImageView) bindings[16];
        this.repeatIcon = (SvgImageView) bindings[10];
        this.snoozeSvg = (SvgImageView) bindings[13];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 16 is in masks 18, 20 and 28, so this single assignment makes the next pass
            // rewrite every bound view.
            this.dirtyFlags = 16;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }


    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Registers the value in the observable slot and sets the dirty bit that onFieldChange
        // uses for it: theme slot 1 bit 2, session slot 2 bit 4.
        if (variableId == BR.theme) {
            updateRegistration(1, (ThemeWrapper) variable);
            this.theme = (ThemeWrapper) variable;
        } else if (variableId == BR.session) {
            updateRegistration(2, (SessionWrapper) variable);
            this.session = (SessionWrapper) variable;
        } else {
            return false;
        }
        synchronized (this) {
            this.dirtyFlags |= variableId == BR.theme ? 2 : 4;
        }
        notifyPropertyChanged(variableId);
        super.requestRebind();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers follow the updateRegistration calls in setVariable; an unknown slot returns
        // false and requests no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeSessionModel((SessionModel) object, fieldId);
            case 1 :
                return onChangeTheme((ThemeWrapper) object, fieldId);
            case 2 :
                return onChangeSession((SessionWrapper) object, fieldId);
        }
        return false;
    }

    private boolean onChangeSessionModel(SessionModel SessionModel, int fieldId) {
        // Only field id 0 is handled; returning true lets the base class request a rebind.
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    this.dirtyFlags |= 1;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeTheme(ThemeWrapper ThemeWrapper, int fieldId) {
        // Bit 2 feeds mask 18, so a theme field-0 event recolors the root and the background view.
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    this.dirtyFlags |= 2;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeSession(SessionWrapper SessionWrapper, int fieldId) {
        // Field 0 sets bit 4, which is in masks 20 and 28; field 1 sets bit 8, which is only in
        // mask 28. For example, flags of 8 give 8 & 20 = 0 and 8 & 28 = 8, so only snoozeText is
        // rewritten.
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    this.dirtyFlags |= 4;
                }
                return true;
            case 1 :
                synchronized (this) {
                    this.dirtyFlags |= 8;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and zeroing in one locked step keeps changes that arrive mid-pass for the
            // next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String titleTextValue = null;
        CharSequence chronoTextValueInfo = null;
        String timeChronoAltTextValueTimeLeft = null;
        int snoozeLayoutVisibilityInt = 0;
        int backgroundValueColorInt = 0;
        // Locals give this pass one consistent reference even if setVariable replaces the theme or
        // session meanwhile.
        ThemeWrapper theme = this.theme;
        String subtitleTextValueRepeatTextUpper = null;
        int rootLayoutValueInt = 0;
        String chronoAltTextValueRepeatText = null;
        SessionWrapper session = this.session;

        // 18 = 16 | 2: full refresh or theme change. A null theme leaves both colors at 0, so the
        // backgrounds become transparent.
        if ((dirtyFlags & 18) != 0) {

            if (theme != null) {
                rootLayoutValueInt = theme.getDefaultColor();
                backgroundValueColorInt = theme.getColorSession();
            }
        }

        // 28 = 16 | 8 | 4, so the repeat label is also reread when only session field 1 changed.
        if ((dirtyFlags & 28) != 0) {

            if (session != null) {
                // read session.repeatText
                subtitleTextValueRepeatTextUpper = session.getRepeatLabel();

            }
        }

        // 20 = 16 | 4, so these values wait for a full refresh, a new session or a session field-0
        // event.
        if ((dirtyFlags & 20) != 0) {

            if (session != null) {
                // read session.info
                chronoTextValueInfo = session.buildInfoHtml();
                chronoAltTextValueRepeatText = session.getRepetitionText();
                titleTextValue = session.getTitle();
                // Passed straight to setVisibility below, so the getter must return a View
                // visibility constant; a null session leaves 0, which equals View.VISIBLE.
                snoozeLayoutVisibilityInt = session.getRepeatGroup();
                // read session.timeLeft
                timeChronoAltTextValueTimeLeft = session.getTimeLeftText();
            }
        }

        if ((dirtyFlags & 20) != 0) {

            // titleText receives getTimeLeftText, infoText receives getRepetitionText,
            // chronoAltText receives buildInfoHtml, and repeatText receives getTitle.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, timeChronoAltTextValueTimeLeft);
            // infoText and snoozeLayout share one visibility value, so they always appear or hide
            // together.
            this.infoText.setVisibility(snoozeLayoutVisibilityInt);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.infoText, chronoAltTextValueRepeatText);
            this.snoozeLayout.setVisibility(snoozeLayoutVisibilityInt);
            // The CharSequence from buildInfoHtml is set without conversion, so any spans it
            // carries are kept.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.chronoAltText, chronoTextValueInfo);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.repeatText, titleTextValue);
        }
        if ((dirtyFlags & 28) != 0) {

            // Guarded by mask 28 alone, so a session field-1 event changes snoozeText and nothing
            // else.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.snoozeText, subtitleTextValueRepeatTextUpper);
        }
        if ((dirtyFlags & 18) != 0) {

            // The root takes the theme's default color and the background view its session color,
            // each wrapped in a ColorDrawable for setBackground.
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.rootLayout, android.databinding.adapters.Converters.convertColorToDrawable(rootLayoutValueInt));
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.background, android.databinding.adapters.Converters.convertColorToDrawable(backgroundValueColorInt));
        }

    }


    public static RowAlertSingleBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Fails fast when the root tag is not this layout's marker, instead of casting views from
        // another layout at the wrong indexes.
        if (!"layout/layout_row_alert_single_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RowAlertSingleBinding(bindingComponent, view);
    }
}
