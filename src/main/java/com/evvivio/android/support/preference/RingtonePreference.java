/*
 * Holds a ringtone choice as a URI string and builds the intent for the system ringtone picker.
 * The constructor reads the ringtone type, and whether to offer default and silent entries, from
 * XML. createPickerIntent turns those flags and the stored value into picker extras. Storing the
 * picked result is left to whoever receives the picker's answer.
 */
package com.evvivio.android.support.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Stores the URI of a ringtone as a string, picked with the system ringtone picker that
 * {@link RingtonePrefDialog} starts. An empty value means silent.
 */
public class RingtonePreference extends DialogPreference {
    /**
     * One of RingtoneManager's TYPE_ constants; TYPE_RINGTONE when the attribute is absent.
     */
    private int ringtoneType;
    private boolean showDefault;
    private boolean showSilent;

    public RingtonePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Each platform attribute is read through its own one-entry array, so every value sits at
        // index 0, and each array is recycled before the next read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.ringtoneType}, defStyleAttr, defStyleRes);
        ringtoneType = a.getInt(0, RingtoneManager.TYPE_RINGTONE);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.showDefault}, defStyleAttr, defStyleRes);
        showDefault = a.getBoolean(0, true);
        a.recycle();
        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.showSilent}, defStyleAttr, defStyleRes);
        showSilent = a.getBoolean(0, true);
        a.recycle();
    }

    public RingtonePreference(Context context, AttributeSet attrs) {
        // Uses the support library's dialog preference style with no default style resource.
        this(context, attrs, android.support.v7.preference.R.attr.dialogPreferenceStyle, 0);
    }

    /**
     * The picker intent for this preference's ringtone type, with the stored ringtone selected.
     */
    public Intent createPickerIntent() {
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefault);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent);
        // The picker's default entry points at the system default sound for this ringtone type.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(ringtoneType));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        final String value = getPersistedString(null);
        // A missing value and an empty one both become null, so the picker opens with nothing
        // selected; any other string is parsed as a URI.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TextUtils.isEmpty(value) ? null : Uri.parse(value));
        return intent;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // May be null when the default attribute has no string value.
        return a.getString(index);
    }
}
