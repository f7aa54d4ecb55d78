/*
 * Binds one SessionWrapper to a row made of a title TextView, a colored indicator View and a
 * ConstraintLayout root. setSession and setVariable store the session, register it in observable
 * slot 0 and mark dirty bit 1. onFieldChange marks the same bit when the session reports field 0
 * changed. executeBindings later takes and clears the bits under the lock, then writes the title
 * text, the title color and the indicator background from the session. Bit 2 means invalidate
 * everything, and mask 3 covers both bits, so every update rewrites all three values.
 */
package com.melretia.alerts;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.model.SessionWrapper;
import com.melretia.presenter.BR;
import com.melretia.presenter.R;

public class RowAlertBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    public final TextView titleText;
    public final View indicator;
    public final ConstraintLayout rootLayout;
    private SessionWrapper session;
    /**
     * Starts at -1, but the constructor's invalidateAll replaces it with 2, the full-refresh bit;
     * zero means nothing is pending, which hasPendingBindings reports.
     */
    private long dirtyFlags = -1;

    public RowAlertBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 is the number of observable local fields and matches the single slot 0 that holds
        // the session.
        super(bindingComponent, root, 1);
        // Fills a 3-entry array from the root by binding index; with no includes and no id table,
        // each entry is a tagged view whose tag is cleared below.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag((Object) null);
        this.indicator = (View) bindings[1];
        this.indicator.setTag((Object) null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag((Object) null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns instead of ORing, because bit 2 alone already passes the mask in
            // executeBindings and forces every value to be rewritten.
            this.dirtyFlags = 2;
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
        // Moves observable slot 0 to the new session so its later change events reach
        // onFieldChange; passing null leaves the slot empty.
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
        // Any other variable id returns false to report that this binding has no such variable.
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
        // Only field id 0 marks the row dirty; any other id returns false, and no rebind is
        // scheduled.
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    this.dirtyFlags |= 1;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reading and zeroing in one locked step means a change that arrives during binding
            // sets fresh bits and gets its own pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String titleTextValue = null;
        int titleTextColor = 0;
        int indicatorColorValue = 0;
        SessionWrapper session = this.session;

        if ((dirtyFlags & 3) != 0) {

            // With a null session the defaults stay: null title text and color 0, which leaves
            // both the text and the indicator fully transparent.
            if (session != null) {
                // read session.title
                titleTextValue = session.getTitle();
                // read session.indicatorColor
                indicatorColorValue = session.getColor2();
                titleTextColor = session.getAccentColor();

            }
        }

        if ((dirtyFlags & 3) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, titleTextValue);
            this.titleText.setTextColor(titleTextColor);
            // convertColorToDrawable wraps the int in a ColorDrawable, since setBackground takes a
            // Drawable rather than a color.
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.indicator, android.databinding.adapters.Converters.convertColorToDrawable(indicatorColorValue));
        }

    }

    public static RowAlertBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Delegates with the component that DataBindingUtil holds as default.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static RowAlertBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (RowAlertBinding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.layout_row_alert, root, attachToRoot, bindingComponent);
    }

    public static RowAlertBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects any view whose root tag is not this layout's marker, so the index layout assumed
        // by the constructor cannot be applied to another layout's views.
        if (!"layout/layout_row_alert_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RowAlertBinding(bindingComponent, view);
    }
}
