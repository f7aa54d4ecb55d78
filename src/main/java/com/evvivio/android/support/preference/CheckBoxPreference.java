package com.evvivio.android.support.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build.VERSION_CODES;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.TwoStatePreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * Two-state preference shown with a checkbox widget; summaries and the dependents state come from
 * XML attributes.
 */
public class CheckBoxPreference extends TwoStatePreference {
    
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
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        // Looks up checkBoxPreferenceStyle in the theme, falling back to the Material checkbox
        // style below.
        this(context, attrs, android.support.v7.preference.R.attr.checkBoxPreferenceStyle);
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
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, android.support.v7.preference.R.style.Preference_Material_CheckBoxPreference);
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
     * @param defStyleRes
     *         A resource identifier of a style resource that supplies default values for the view, used only if
     *         defStyleAttr is 0 or can not be found in the theme. Can be 0 to not look for defaults.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // initAttributes runs after super so its setters act on a fully constructed preference.
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Initializes optional attributes with values from the given AttributeSet.
     *
     * @param context
     *         The Context this is associated with, through which it can access the current theme, resources, {@link
     *         android.content.SharedPreferences}, etc.
     * @param attrs
     *         The attributes of the XML tag that is inflating the preference.
     * @param defStyleAttr
     *         An attribute in the current theme that contains a reference to a style resource that supplies default
     *         values for the view. Can be 0 to not look for defaults.
     * @param defStyleRes
     *         A resource identifier of a style resource that supplies default values for the view, used only if
     *         defStyleAttr is 0 or can not be found in the theme. Can be 0 to not look for defaults.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Both default style attr and res are passed so theme values apply when the XML omits an
        // attribute.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, android.support.v7.preference.R.styleable.CheckBoxPreference,
                defStyleAttr, defStyleRes);
        // Missing attributes give null summaries; disableDependentsState defaults to false.
        setSummaryOn(styledAttributes.getString(android.support.v7.preference.R.styleable.CheckBoxPreference_android_summaryOn));
        setSummaryOff(styledAttributes.getString(android.support.v7.preference.R.styleable.CheckBoxPreference_android_summaryOff));
        setDisableDependentsState(styledAttributes.getBoolean(android.support.v7.preference.R.styleable.CheckBoxPreference_android_disableDependentsState, false));
        // The TypedArray must be recycled once read, and must not be used after this line.
        styledAttributes.recycle();
    }
    
    /**
     * Binds the created View to the given view holder.
     *
     * @param holder
     *         The view holder to be bound
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Layouts may use the framework checkbox id or the library's own; the framework id is
        // tried first.
        View checkboxView = holder.findViewById(android.R.id.checkbox);
        if (checkboxView == null) {
            checkboxView = holder.findViewById(android.support.v7.preference.R.id.checkbox);
        }
        // instanceof also rejects null, so a layout with neither id gets no checked state applied.
        if (checkboxView instanceof Checkable) {
            ((Checkable) checkboxView).setChecked(mChecked);
        }
        // Summary is synced after the checkbox so both show the same checked value.
        syncSummaryView(holder);
    }
}
