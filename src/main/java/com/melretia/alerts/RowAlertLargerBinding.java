/*
 * Binds one SessionWrapper to a larger alert row in a ConstraintLayout. The row shows title and
 * time-left text, a repeat label in the subtitle, an indicator color, and one accent color shared
 * by four text views. setSession and setVariable register the session in observable slot 0 and
 * mark bit 1, and onFieldChange maps session field 0 to bit 1 and field 1 to bit 2. invalidateAll
 * sets bit 4. executeBindings takes and clears the bits under the lock; mask 7 refreshes the
 * subtitle text and mask 5 everything else, so a field-1 change updates only the subtitle.
 */
package com.melretia.alerts;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.model.SessionWrapper;
import com.melretia.presenter.BR;
import com.melretia.presenter.R;

public class RowAlertLargerBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The ids listed here fill indexes 6 to 11 of the 12-entry bindings array; indexes 0 to 5 are
     * tagged views that executeBindings writes.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView snoozeButton;
    public final TextView infoText;
    public final Guideline guidelineH03;
    public final Guideline guidelineH07;
    public final Guideline guidelineV05;
    public final View repeatBackground;
    public final View indicator;
    public final ConstraintLayout rootLayout;
    public final View snoozeBackground;
    public final TextView descriptionText;
    private SessionWrapper session;
    /**
     * The constructor's invalidateAll overwrites this -1 with 4.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds.put(R.id.guideline_v05, 6);
        sViewsWithIds.put(R.id.guideline_h07, 7);
        sViewsWithIds.put(R.id.guideline_h03, 8);
        sViewsWithIds.put(R.id.repeat_bg, 9);
        sViewsWithIds.put(R.id.snooze_bg, 10);
        sViewsWithIds.put(R.id.button_snooze, 11);
    }

    public RowAlertLargerBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observable local slot, index 0, which holds the session.
        super(bindingComponent, root, 1);
        // Guidelines and the background views come from the id table and keep their tags; the five
        // tagged views below have their tags cleared.
        Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag((Object) null);
        this.subtitleText = (TextView) bindings[4];
        this.subtitleText.setTag((Object) null);
        this.snoozeButton = (TextView) bindings[11];
        this.infoText = (TextView) bindings[5];
        this.infoText.setTag((Object) null);
        this.guidelineH03 = (Guideline) bindings[8];
        this.guidelineH07 = (Guideline) bindings[7];
        this.guidelineV05 = (Guideline) bindings[6];
        this.repeatBackground = (View) bindings[9];
        this.indicator = (View) bindings[1];
        this.indicator.setTag((Object) null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        this.snoozeBackground = (View) bindings[10];
        this.descriptionText = (TextView) bindings[3];
        this.descriptionText.setTag((Object) null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Bit 4 lies in both masks, 5 and 7, so a full refresh rewrites every bound view.
            this.dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    public void setSession(SessionWrapper session) {
        // Moves slot 0 to the new session so its change events reach onFieldChange; passing null
        // leaves the slot empty.
        updateRegistration(0, session);
        this.session = session;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }


    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.session) {
            setSession((SessionWrapper) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSession((SessionWrapper) object, fieldId);
        }
        return false;
    }

    private boolean onChangeSession(SessionWrapper SessionWrapper, int fieldId) {
        // For example, a field-1 event leaves flags at 2: 2 & 5 = 0 and 2 & 7 = 2, so only the
        // subtitle text is reread and set.
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    this.dirtyFlags |= 1;
                }
                return true;
            case 1 :
                synchronized (this) {
                    this.dirtyFlags |= 2;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Snapshot and reset under one lock, so bits set while binding runs trigger another
            // pass.
            this.dirtyFlags = 0;
        }
        String subtitleTextValueRepeatTextUpper = null;
        String titleTextValue = null;
        int titleTextColor = 0;
        int indicatorColorValue = 0;
        String descriptionTextValueTimeLeft = null;
        SessionWrapper session = this.session;

        // 7 = 4 | 2 | 1, so any pending bit rereads the repeat label.
        if ((dirtyFlags & 7) != 0) {

            if (session != null) {
                // read session.repeatText
                subtitleTextValueRepeatTextUpper = session.getRepeatLabel();


            }
        }

        // 5 = 4 | 1, so these values are reread only on a full refresh, a new session or a session
        // field-0 event. A null session leaves the texts null and both colors at 0.
        if ((dirtyFlags & 5) != 0) {

            if (session != null) {
                // read session.title
                titleTextValue = session.getTitle();
                // read session.indicatorColor
                indicatorColorValue = session.getColor2();
                // read session.timeLeft
                descriptionTextValueTimeLeft = session.getTimeLeftText();
                titleTextColor = session.getAccentColor();

            }
        }

        if ((dirtyFlags & 5) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleTextValue);
            this.titleText.setTextColor(titleTextColor);
            // The accent color from getAccentColor goes to the title, subtitle, info and
            // description text; infoText receives only the color here, never text.
            this.subtitleText.setTextColor(titleTextColor);
            this.infoText.setTextColor(titleTextColor);
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.indicator, android.databinding.adapters.Converters.convertColorToDrawable(indicatorColorValue));
            // descriptionText shows getTimeLeftText, not a description getter.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.descriptionText, descriptionTextValueTimeLeft);
            this.descriptionText.setTextColor(titleTextColor);
        }
        // Runs after the color block, so when both masks match, the subtitle gets its color and
        // its text in the same pass.
        if ((dirtyFlags & 7) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, subtitleTextValueRepeatTextUpper);
        }

    }

    public static RowAlertLargerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the component that DataBindingUtil holds as default.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static RowAlertLargerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (RowAlertLargerBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.layout_row_alert_larger, root, attachToRoot, bindingComponent);
    }

    public static RowAlertLargerBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects any view whose root tag is not this layout's marker, so the 12-entry index
        // layout is never applied to a different layout.
        if (!"layout/layout_row_alert_larger_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RowAlertLargerBinding(bindingComponent, view);
    }
}
