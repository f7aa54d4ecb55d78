/*
 * Receives the host's broadcasts for the countdown widget and hands the work to TSBgService.
 * Updates and deletions run on the background handler. A deletion first drops the ids' stored
 * sessions and registry entries, then requests a new update pass. Option changes are passed to
 * CompatHelper.
 */
package com.melretia.appwidget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.BackgroundHandler;
import com.melretia.model.SessionDatabase;

public class TSCountdownWidgetProvider extends AppWidgetProvider {

    private static final String TAG = TSCountdownWidgetProvider.class.getSimpleName();

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        BackgroundHandler.postCheckedWithDelay(new Runnable() {

            @Override
            public void run() {
                // The ids passed in are not used, because the update pass reads the current ids
                // from AppWidgetManager itself. sendUpdate(-1, true) carries neither a session id
                // nor a reload flag.
                TSBgService.sendUpdate(-1, true);
            }
        }, 100L, true);
    }

    @TargetApi(16)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (appWidgetId > 0 && appWidgetManager != null && newOptions != null) {
            newOptions.getInt("");
        }
        CompatHelper.updateAppWidgetOptions(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, final int[] appWidgetIds) {
        // Sessions and registry entries go first and the update request comes last, so the next
        // pass no longer finds the deleted ids in the registry.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                SessionDatabase.getInstance().deleteSessionIds(appWidgetIds);
                TSBgService.removeWidgets(appWidgetIds);
                TSBgService.sendUpdate(-1, true);
            }
        });
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

}
