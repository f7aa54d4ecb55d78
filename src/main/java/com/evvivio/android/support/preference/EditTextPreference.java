package com.evvivio.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Holds a string value and builds the EditText for its dialog, optionally inflated from a custom
 * layout.
 */
public class EditTextPreference extends DialogPreference {
    private String text;
    private OnEditTextCreatedListener editTextBoundListener;
    /**
     * Zero means no custom layout, and createEditText then builds a plain AppCompatEditText.
     */
    private int layoutResId;
    
    /**
     * Constructor that is called when inflating a Preference from XML. This is called when a Preference is being
     * constructed from an XML file, supplying attributes that were specified in the XML file.
     *
     * @param context
     *         The Context this is associated with, through which it can access the current theme, resources, {@link
     *         android.content.SharedPreferences}, etc.
     * @param attrs
     *         The attributes of the XML tag that is inflating the Preference.
     * @param defStyleAttr
     *         An attribute in the current theme that contains a reference to a style resource that supplies default
     *         values for the view. Can be 0 to not look for defaults.
     * @param defStyleRes
     *         A resource identifier of a style resource that supplies default values for the view, used only if
     *         defStyleAttr is 0 or can not be found in the theme. Can be 0 to not look for defaults.
     */
    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHelpers(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Constructor that is called when inflating a Preference from XML. This is called when a Preference is being
     * constructed from an XML file, supplying attributes that were specified in the XML file.
     *
     * @param context
     *         The Context this is associated with, through which it can access the current theme, resources, {@link
     *         android.content.SharedPreferences}, etc.
     * @param attrs
     *         The attributes of the XML tag that is inflating the Preference.
     * @param defStyleAttr
     *         An attribute in the current theme that contains a reference to a style resource that supplies default
     *         values for the view. Can be 0 to not look for defaults.
     */
    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Default style resource used when the theme defines no editTextPreferenceStyle.
        this(context, attrs, defStyleAttr, android.support.v7.preference.R.style.Preference_Material_DialogPreference_EditTextPreference);
    }
    
    /**
     * Constructor that is called when inflating a Preference from XML. This is called when a Preference is being
     * constructed from an XML file, supplying attributes that were specified in the XML file.
     *
     * @param context
     *         The Context this is associated with, through which it can access the current theme, resources, {@link
     *         android.content.SharedPreferences}, etc.
     * @param attrs
     *         The attributes of the XML tag that is inflating the Preference.
     */
    public EditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.preference.R.attr.editTextPreferenceStyle);
    }
    
    /**
     * Reads the layout resource for the EditText from the given AttributeSet.
     *
     * @param context
     *         The Context this is associated with, through which it can access the current theme, resources, {@link
     *
     *         android.content.SharedPreferences}, etc.
     * @param attrs
     *         The attributes of the XML tag that is inflating the Preference.
     * @param defStyleAttr
     *         An attribute in the current theme that contains a reference to a style resource that supplies default
     *         values for the view. Can be 0 to not look for defaults.
     * @param defStyleRes
     *         A resource identifier of a style resource that supplies default values for the view, used only if
     *         defStyleAttr is 0 or can not be found in the theme. Can be 0 to not look for defaults.
     */
    private void initHelpers(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, android.support.v7.preference.R.styleable.EditTextPreference, defStyleAttr,
                defStyleRes);
        // Without mta_editTextLayout, layoutResId stays 0.
        layoutResId = a.getResourceId(android.support.v7.preference.R.styleable.EditTextPreference_mta_editTextLayout, 0);
        a.recycle();
    }
    
    /**
     * Creates the EditText, inflated from the layout resource if one is specified.
     *
     * @param context
     *         The context for creating or inflating the EditText.
     *
     * @return The created EditText.
     */
    public EditText createEditText(Context context) {
        EditText editText;
        if (layoutResId == 0) {
            editText = new AppCompatEditText(context);
        } else {
            // Inflated without a parent, so the root's layout params are not applied.
            View view = LayoutInflater.from(context).inflate(layoutResId, null, false);
            // The layout root may be the EditText itself, or contain one with id
            // android.R.id.edit.
            if (view instanceof EditText) {
                editText = (EditText) view;
            } else {
                // A view under the edit id that is not an EditText throws ClassCastException,
                // which is rethrown as the same IllegalArgumentException.
                try {
                    editText = (EditText) view.findViewById(android.R.id.edit);
                    if (editText == null) {
                        throw new IllegalArgumentException(
                                "EditTextPreference mta_editTextLayout has no EditText with ID android.R.id.edit.");
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("EditTextPreference mta_editTextLayout has no EditText with ID android" +
                            ".R.id.edit.");
                }
            }
        }
        // The listener sees the EditText before its id is forced, so any id it sets is
        // overwritten.
        if (editTextBoundListener != null) {
            editTextBoundListener.onEditTextCreated(editText);
        }
        // The returned EditText always has id android.R.id.edit, whatever id the layout gave it.
        editText.setId(android.R.id.edit);
        return editText;
    }
    
    /**
     * Saves the text to the SharedPreference.
     *
     * @param text
     *         The text to save
     */
    public void setText(String text) {
        // Dependents are notified only when the blocking state flips, e.g. from empty to non-empty
        // text, not on every change.
        final boolean wasBlocking = shouldDisableDependents();
        // shouldDisableDependents reads this field, so it must be assigned before the second
        // check.
        this.text = text;
        persistString(text);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }
    
    /**
     * Gets the current text.
     *
     * @return The current preference value.
     */
    public String getText() {
        return text;
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // XML default is read as a string, null if absent.
        return a.getString(index);
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field value is the fallback if nothing was persisted.
        setText(restoreValue ? getPersistedString(this.text) : (String) defaultValue);
    }
    
    @Override
    public boolean shouldDisableDependents() {
        // Null or empty text counts as disabling dependents.
        return TextUtils.isEmpty(this.text) || super.shouldDisableDependents();
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences reload from SharedPreferences, so no extra state is saved.
        if (isPersistent()) {
            return superState;
        }
        final SavedState myState = new SavedState(superState);
        myState.text = getText();
        return myState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class match: any other state, including a subclass of SavedState, goes to super
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // setText also persists the restored text and may notify dependents.
        setText(myState.text);
    }
    
    /**
     * A listener called after creation of an EditText.
     */
    public interface OnEditTextCreatedListener {
        /**
         * A listener called after creation of an EditText.
         *
         * @param editText
         *         The created EditText
         */
        void onEditTextCreated(EditText editText);
    }
    
    /**
     * Carries the text across state restore for non-persistent preferences; read and write order
     * in the parcel must match.
     */
    private static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
            
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        
        String text;
        
        public SavedState(Parcel source) {
            super(source);
            // Read after the super fields, matching the write order in writeToParcel.
            text = source.readString();
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }
        
        public SavedState(Parcelable superState) {
            super(superState);
        }
    }
}
