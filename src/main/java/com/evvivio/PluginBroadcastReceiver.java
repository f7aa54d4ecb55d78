/*
 * Receives broadcasts that carry an integer "action" extra and acts only on action 22, copying
 * that intent's extras into the private "basic" shared preferences. Any other action value is only
 * logged through DebugUtils.logCrashFormat. handleAction always saves the extras before it reads
 * individual ones.
 */
package com.evvivio;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.melretia.DebugUtils;

import java.util.Set;

public class PluginBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PluginBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry extras, otherwise getExtras() returns null and this throws. A
        // missing "action" key reads as 0, which falls to the default branch.
        int requestCode = intent.getExtras().getInt("action");
        switch (requestCode) {
            default:
                DebugUtils.logCrashFormat("got action %d", requestCode);
                break;

            case 22:
                handleAction(context, intent);
                break;
        }
    }

    private void handleAction(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        saveExtras(context, extras);

        String uuidBasic = intent.getStringExtra("had_other_uuid");
        boolean alreadyInstalled = intent.getBooleanExtra("already_installed", false);
        String callback = intent.getStringExtra("uuid_basic");
    }

    /**
     * Copies only String, Long, Boolean and Integer values. Other types such as Double, arrays or
     * Parcelables are skipped without notice. Each key overwrites any stored entry with the same
     * name. For example, {action=22, name="x"} stores int 22 under "action" and "x" under "name".
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void saveExtras(Context context, Bundle extras ) {
        SharedPreferences sp = context.getSharedPreferences("basic", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        Set<String> keys = extras.keySet();
        for (String key: keys) {
            Object val = extras.get(key);
            if(val instanceof String) {
                editor.putString(key, (String) val);
            }
            else if(val instanceof Long) {
                editor.putLong(key, (Long) val);
            }
            else if(val instanceof Boolean) {
                editor.putBoolean(key, (Boolean) val);
            }
            else if(val instanceof Integer) {
                editor.putInt(key, (Integer) val);
            }
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // onReceive does not wait on storage.
        editor.apply();
    }
}
