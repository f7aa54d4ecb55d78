/*
 * Binds a ThemeWrapper and a SessionWrapper to a multi-alert row. Theme colors paint the root and
 * a background view, while session data fills five text views and sets the visibility of the info
 * text and its layout. setVariable stores either variable in an observable slot and marks its
 * dirty bit, and onFieldChange turns change events from slots 0, 1 and 2 into further bits.
 * executeBindings takes and clears the bits under the lock, calls only the getters whose mask
 * matches, and writes only the matching views. The bits are 1 for slot 0, 2 for the theme, 4 for
 * the session, 8 for session field 1 and 16 for invalidate all.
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

public class RowAlertInMultiBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views with these ids fill indexes 8 to 21 of the bindings array; indexes 0 to 7 hold the
     * views that executeBindings writes, and the constructor clears their tags.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final LinearLayout buttonsLayout;
    public final TextView titleText;
    public final TextView chronoText;
    public final RelativeLayout contentLayout;
    public final LinearLayout detailsLayout;
    public final TextView dismissText;
    public final LinearLayout dismissLayout;
    public final SvgImageView iconView;
    public final TextView infoText;
    public final SvgImageView snoozeIcon;
    public final TextView subtitleText;
    public final LinearLayout infoLayout;
    public final TextView descriptionText;
    public final LinearLayout snoozeLayout;
    public final TextView repeatText;
    private final RelativeLayout rootLayout;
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
        sViewsWithIds.put(R.id.alerter_details, 8);
        sViewsWithIds.put(R.id.alerter_icon, 9);
        sViewsWithIds.put(R.id.alerter_info_snooze, 10);
        sViewsWithIds.put(R.id.alerter_chrono_alt, 11);
        sViewsWithIds.put(R.id.alerter_content, 12);
        sViewsWithIds.put(R.id.alerter_buttons, 13);
        sViewsWithIds.put(R.id.svg_repeat, 14);
        sViewsWithIds.put(R.id.seperator1, 15);
        sViewsWithIds.put(R.id.alerter_snooze_w, 16);
        sViewsWithIds.put(R.id.svg_snooze, 17);
        sViewsWithIds.put(R.id.seperator2, 18);
        sViewsWithIds.put(R.id.alerter_dismiss_w, 19);
        sViewsWithIds.put(R.id.svg_dismiss, 20);
        sViewsWithIds.put(R.id.alerter_dismiss, 21);
    }

    public RowAlertInMultiBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 3 observable local slots: 0 is read as a SessionModel, 1 holds the theme and 2 the
        // session, as onFieldChange dispatches them.
        super(bindingComponent, root, 3);
        // 22 is the full array size, covering tagged indexes 0 to 7 and id-mapped indexes 8 to 21;
        // a layout with other ids or tags would leave entries null.
        Object[] bindings = mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds);
        // Views located through sViewsWithIds keep their tags; only views fed by executeBindings
        // have their tags set to null.
        this.buttonsLayout = (LinearLayout) bindings[13];
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag((Object) null);
        this.chronoText = (TextView) bindings[11];
        this.contentLayout = (RelativeLayout) bindings[12];
        this.detailsLayout = (LinearLayout) bindings[8];
        this.dismissText = (TextView) bindings[21];
        this.dismissLayout = (LinearLayout) bindings[19];
        this.iconView = (SvgImageView) bindings[9];
        this.infoText = (TextView) bindings[4];
        this.infoText.setTag((Object) null);
        this.snoozeIcon = (SvgImageView) bindings[10];
        this.subtitleText = (TextView) bindings[6];
        this.subtitleText.setTag((Object) null);
        this.infoLayout = (LinearLayout) bindings[5];
        this.infoLayout.setTag((Object) null);
        this.descriptionText = (TextView) bindings[7];
        this.descriptionText.setTag((Object) null);
        this.snoozeLayout = (LinearLayout) bindings[16];
        this.repeatText = (TextView) bindings[2];
        this.repeatText.setTag((Object) null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        this.separator1 = (View) bindings[15];
        this.separator2 = (View) bindings[18];
        this.background = (View) bindings[1];
        this.background.setTag((Object) null);
        this.dismissIcon = (SvgImageView) bindings[20];
        this.repeatIcon = (SvgImageView) bindings[14];
        this.snoozeSvg = (SvgImageView) bindings[17];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 16 lies in every mask of executeBindings (18, 20 and 28), so this single
            // assignment makes the next pass rewrite each bound view.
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
        // Slot numbers match the updateRegistration calls in setVariable; an unknown slot returns
        // false, so the base class schedules no rebind.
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
        // Only field id 0 is handled; returning true tells the base class to request a rebind.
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
        // Bit 2 is read by mask 18 (16 | 2), so a theme field-0 event recolors the root and the
        // background view.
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
        // Field 0 sets bit 4, which both session masks (20 and 28) contain. Field 1 sets bit 8,
        // which only mask 28 contains. For example, a field-1 event leaves flags at 8: 8 & 20 = 0
        // but 8 & 28 = 8, so only the repeat label in subtitleText is rewritten.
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
            // Snapshot and reset happen under one lock, so bits set during this pass survive for
            // the next one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String repeatIconValueRepeatText = null;
        String titleTextValue = null;
        int rootLayoutValueInt = 0;
        CharSequence infoTextValueInfo = null;
        String timeInfoTextValueTimeLeft = null;
        int detailsLayoutVisibilityInt = 0;
        int backgroundValueColorInt = 0;
        // Copying the field into a local makes every read in this pass use one reference, even if
        // setVariable replaces the theme meanwhile.
        ThemeWrapper theme = this.theme;
        String infoTextValueRepeatText = null;
        SessionWrapper session = this.session;

        // 18 = 16 | 2, so this runs on a full refresh or a theme change; a null theme leaves both
        // colors at 0, which gives transparent backgrounds.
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
                repeatIconValueRepeatText = session.getRepeatLabel();


            }
        }

        // 20 = 16 | 4, so these values are reread only on a full refresh, a new session or a
        // session field-0 event, never on a field-1 event alone.
        if ((dirtyFlags & 20) != 0) {

            if (session != null) {
                // read session.info
                infoTextValueInfo = session.buildInfoHtml();
                infoTextValueRepeatText = session.getRepetitionText();
                // read session.title
                titleTextValue = session.getTitle();
                // The value is passed straight to setVisibility below, so it must be a View
                // visibility constant; with a null session it stays 0, which equals View.VISIBLE.
                detailsLayoutVisibilityInt = session.getRepeatGroup();
                // read session.timeLeft
                timeInfoTextValueTimeLeft = session.getTimeLeftText();
            }
        }

        if ((dirtyFlags & 20) != 0) {

            // titleText receives getTimeLeftText and repeatText receives getTitle, exactly as the
            // locals were filled above.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, timeInfoTextValueTimeLeft);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.infoText, infoTextValueRepeatText);
            // infoText and infoLayout share one visibility value, so they are always shown or
            // hidden together.
            this.infoText.setVisibility(detailsLayoutVisibilityInt);
            this.infoLayout.setVisibility(detailsLayoutVisibilityInt);
            // setText receives the CharSequence from buildInfoHtml unchanged, so any spans it
            // carries are kept.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionText, infoTextValueInfo);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.repeatText, titleTextValue);
        }
        if ((dirtyFlags & 28) != 0) {

            // Guarded by mask 28 alone, so a field-1 event updates subtitleText without touching
            // the other text views.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, repeatIconValueRepeatText);
        }
        if ((dirtyFlags & 18) != 0) {

            // The root takes the theme's default color and the background view takes its session
            // color, each wrapped in a ColorDrawable.
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.rootLayout, android.databinding.adapters.Converters.convertColorToDrawable(rootLayoutValueInt));
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.background, android.databinding.adapters.Converters.convertColorToDrawable(backgroundValueColorInt));
        }

    }

    public static RowAlertInMultiBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Fails fast when the view's root tag is not this layout's marker, instead of binding
        // views at the wrong indexes.
        if (!"layout/layout_row_alert_in_multi_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RowAlertInMultiBinding(bindingComponent, view);
    }
}
