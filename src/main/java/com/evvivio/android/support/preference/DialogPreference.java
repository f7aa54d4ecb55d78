package com.evvivio.android.support.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base for dialog preferences that adds attribute readers, a view-holder helper and an optional
 * long-click handler.
 */
public abstract class DialogPreference extends android.support.v7.preference.DialogPreference
        implements ExtendedPreference {
    
    private PreferenceAttributes attributeReader;
    private DialogAttributes dialogAttributeReader;
    private DialogHelper holderHelper;
    private LongClickHandler longClickHandler;
    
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
    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Helpers are built after super so they work on a fully constructed preference.
        super(context, attrs, defStyleAttr, defStyleRes);
        initHelpers(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Constructor that is called when inflating a Preference from XML. This is called when a Preference is being
     * constructed from an XML file, supplying attributes that were specified in the XML file.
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
     */
    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Default style resource used when the theme defines no dialogPreferenceStyle.
        this(context, attrs, defStyleAttr, android.support.v7.preference.R.style.Preference_Material_DialogPreference);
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
    public DialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.preference.R.attr.dialogPreferenceStyle);
    }
    
    /**
     * Creates the preference without XML attributes.
     *
     * @param context
     *         The Context this is associated with, through which it can access the current theme, resources, {@link
     *         android.content.SharedPreferences}, etc.
     */
    public DialogPreference(Context context) {
        // Null attrs means every value comes from the theme style or built-in defaults.
        this(context, null);
    }
    
    /**
     * Initializes the helper classes.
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
    private void initHelpers(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        attributeReader = new PreferenceAttributes(this);
        attributeReader.initAttributes(attrs, defStyleAttr, defStyleRes);
        dialogAttributeReader = new DialogAttributes(this);
        dialogAttributeReader.initAttributes(attrs, defStyleAttr, defStyleRes);
        // holderHelper must be set here; the overrides below dereference it without a null check.
        holderHelper = new DialogHelper();
        holderHelper.initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Binds the created View to the given view holder.
     *
     * @param holder
     *         The view holder to be bound
     */
    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holderHelper.onBindViewHolder(holder);
        // The listener is cleared otherwise, because a recycled item view could still hold a
        // handler bound for another preference.
        if (hasLongClickHandler()) {
            View.OnLongClickListener listener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // longClickHandler is read when the click happens, not at bind time.
                    return longClickHandler.onLongClick(DialogPreference.this, v);
                }
            };
            holder.itemView.setOnLongClickListener(listener);
        } else {
            holder.itemView.setOnLongClickListener(null);
        }
    }
    
    /**
     * These overrides delegate to holderHelper, so their values come from the XML attributes it
     * parsed.
     */
    @Override
    public boolean isIconSpaceReserved() {
        return holderHelper.isIconSpaceReserved();
    }
    
    @Override
    public boolean isItemSelectable() {
        return holderHelper.isSelectable();
    }
    
    @Override
    public boolean disablesDependents() {
        return holderHelper.shouldDisableDependents();
    }
    
    @Override
    public boolean isPersistentValue() {
        return holderHelper.isPersistentValue();
    }
    
    public boolean hasLongClickHandler() {
        // Decides whether binding installs a long-click listener on the item view.
        return longClickHandler != null;
    }
    
}
