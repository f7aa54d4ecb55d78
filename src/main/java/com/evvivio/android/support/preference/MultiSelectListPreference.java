/*
 * Keeps the entries, entry values and chosen set itself instead of relying on the superclass. The
 * four-argument constructor reads both arrays from XML, onGetDefaultValue turns a default array
 * into a set, and onSetInitialValue loads the stored set, or that default, through setValues.
 * Every later change also goes through setValues, which updates the in-memory set and persists it
 * together.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.R;
import android.support.v7.preference.internal.AbstractMultiSelectListPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Preference holding a set of the values of its entries, shown with
 * {@link MultiSelectListPrefDialog}.
 */
public class MultiSelectListPreference extends AbstractMultiSelectListPreference {
    /**
     * Read once at construction from either namespace; null when the XML gives none.
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    /**
     * Final and never replaced, only cleared and refilled, so getValues hands out the same live
     * set every time.
     */
    private final Set<String> values = new HashSet<>();

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiSelectListPreference, defStyleAttr, defStyleRes);
        entries = TypedArrayUtils.getTextArray(a, R.styleable.MultiSelectListPreference_entries, R.styleable.MultiSelectListPreference_android_entries);
        entryValues = TypedArrayUtils.getTextArray(a, R.styleable.MultiSelectListPreference_entryValues, R.styleable.MultiSelectListPreference_android_entryValues);
        a.recycle();
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes defStyleRes 0, so only the theme style attribute supplies defaults.
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        // getAttr picks the support library's dialogPreferenceStyle when the theme resolves it,
        // else the platform one.
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
    }

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    @Override
    public CharSequence[] getEntries() {
        return entries;
    }

    @Override
    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    @Override
    public Set<String> getValues() {
        return values;
    }

    @Override
    public void setValues(Set<String> newValues) {
        // Because newValues is copied into the owned set, later edits to newValues don't change
        // the preference, while newValues itself is what gets persisted.
        values.clear();
        values.addAll(newValues);
        persistStringSet(newValues);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        final Set<String> result = new HashSet<>();
        // A missing default array yields an empty set rather than null.
        final CharSequence[] defaults = a.getTextArray(index);
        if (defaults != null) {
            for (CharSequence value : defaults) {
                result.add(value.toString());
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSetInitialValue(Object defaultValue) {
        // A null default becomes an empty set, so the persisted lookup always has a set to fall
        // back on.
        setValues(getPersistedStringSet(defaultValue == null ? new HashSet<String>() : (Set<String>) defaultValue));
    }
}
