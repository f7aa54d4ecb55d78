/*
 * Acts as the home screen in widget tests. Three shadows adjust Robolectric's widget manager,
 * widget host and wallpaper manager, and static helpers place widgets, start countdowns, run
 * TSBgService, read back views and texts, save screenshots, drive the configure screen and read
 * the widgets table. A typical test starts a countdown, places a widget, then runs the service so
 * its update pass builds RemoteViews, which viewOf and textOf read back. Time moves only through
 * AppRun.pass or the loopers, so each step advances it to let posted work run. Manager and Host
 * share the manager shadow's widgetInfos map, reached by reflection.
 */
package com.melretia.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.melretia.AppRun;
import com.evvivio.util.BackgroundHandler;
import com.melretia.Screens;
import com.melretia.model.SessionDatabase;
import com.melretia.clock.DefaultDataSeeder;
import com.melretia.model.IntervalSession;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The home screen that places the app's widgets, as a device has it, on top of Robolectric's
 * widget shadows (name the three shadows in @Config), and the steps a widget test takes.
 */
public final class WidgetHost {

    private WidgetHost() {
    }

    /** A device drops an update for an id no placed widget holds (the preview slot 0, the overlay's -1); Robolectric's shadow throws. */
    @Implements(AppWidgetManager.class)
    public static class Manager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // widgetInfos is the shadow's private map of bound ids, read by field name, so this
            // depends on that field existing in Robolectric's shadow.
            Map<Integer, ?> placed = ReflectionHelpers.getField(this, "widgetInfos");
            // Only ids bound through createWidget are passed on; updates for any other id are
            // dropped without error.
            if (placed.containsKey(appWidgetId)) {
                super.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /** A provider may delete its own widget ids; Robolectric's host has no service and ignores it. */
    @Implements(AppWidgetHost.class)
    public static class Host extends ShadowAppWidgetHost {
        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            Object manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            // Same private map Manager reads; once an id is removed here, Manager drops later
            // updates for it.
            Map<Integer, ?> placed = ReflectionHelpers.getField(manager, "widgetInfos");
            placed.remove(appWidgetId);
        }
    }

    /** The wallpaper as a plain colour: Robolectric 4.18.1's own shadow names an SDK 36 class and cannot load under SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        @Implementation
        protected Drawable getDrawable() {
            // The same colour is used as the cell background in save, so screenshots match the
            // home screen's backdrop.
            return new ColorDrawable(0xFF455A64);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(app());
    }

    /** Starts a countdown with the UX call the app sends for it (user action 7), stamped with the app's clock. */
    public static void startCountdown(String label, long millis) {
        // Builds the default session and overrides its label and its duration in milliseconds.
        IntervalSession model = (IntervalSession) DefaultDataSeeder.createDefaultSession();
        model.getBuilder().setSessionLabel(label).setSessionTimeDef(PB.TimeDef.newBuilder()
                .setDurationByFields(PB.DurationByFields.newBuilder().setMilliseconds(millis)));
        // The start is stamped with the clock Robolectric gives the app, so it agrees with times
        // the app reads later.
        model.sendStartUx(app(), ShadowSystem.currentTimeMillis());
        AppRun.pass(Duration.ofSeconds(1));
    }

    /** The launcher places a widget of the app: it binds an id and sends APPWIDGET_UPDATE. */
    public static int place() {
        // createWidget binds a new id for the provider with the aw_notice layout and delivers
        // APPWIDGET_UPDATE for it.
        int id = shadowOf(manager()).createWidget(TSCountdownWidgetProvider.class, R.layout.aw_notice);
        // 200 ms lets the provider's update work run before the id is returned.
        AppRun.pass(Duration.ofMillis(200));
        return id;
    }

    public static int[] placedIds() {
        return manager().getAppWidgetIds(new ComponentName(app(), TSCountdownWidgetProvider.class));
    }

    /** Creates and starts the service with the last intent the app sent it, as Android does, and lets its update pass run. */
    public static TSBgService runService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 on a service built
        // from the app's last started intent.
        TSBgService service = Robolectric.buildService(TSBgService.class, lastStartedIntent()).create().startCommand(0, 1).get();
        // In small steps: the update pass posts a delayed task from a delayed task on the background
        // thread, which runs as soon as the clock reaches it, so one long jump would push it out.
        for (int step = 0; step < 20; step++) {
            AppRun.pass(Duration.ofMillis(250));
        }
        return service;
    }

    private static Intent lastStartedIntent() {
        Intent started = new Intent(app(), TSBgService.class);
        // Drains the queue of started-service intents and keeps the last; if the app started none,
        // a plain intent for TSBgService is used. Intents drained here are not seen by a later
        // call.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            started = next;
        }
        return started;
    }

    /**
     * Starts the service that runs with the last intent the app sent it (Android calls only onStartCommand) and
     * lets its update pass run as runService does, but runs the background thread's tasks one by one, at most
     * 100 a step: settle never returns from a task that posts itself again at once. Tells whether the thread
     * is then idle.
     */
    public static boolean startAgain(TSBgService service) {
        // The background thread's looper is reached through BackgroundHandler's private static
        // field handler.
        ShadowLooper background = shadowOf(((Handler) ReflectionHelpers.getStaticField(BackgroundHandler.class, "handler")).getLooper());
        // Paused, the background looper runs tasks only when asked, so runOneTask decides how many
        // run.
        background.pause();
        // Start id 2 follows runService's 1; only onStartCommand is called, on the service that
        // already exists.
        service.onStartCommand(lastStartedIntent(), 0, 2);
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // At most 100 tasks per 250 ms step, 2000 over the 20 steps, so a task that reposts
            // itself at once cannot hang the test.
            for (int task = 0; task < 100 && !background.isIdle(); task++) {
                background.runOneTask();
            }
        }
        // Drains the main looper once more for work the last background tasks posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        // Read while the looper is still paused, before unPause lets the remaining tasks run.
        boolean idle = background.isIdle();
        background.unPause();
        return idle;
    }

    /** What the home screen shows for a widget id: the views it built from the app's RemoteViews. */
    public static View viewOf(int appWidgetId) {
        return shadowOf(manager()).getViewFor(appWidgetId);
    }

    /** Every visible text in a view tree, joined with " | ". */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden or gone views are skipped together with their subtrees; a null root gives an
        // empty string.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each text is followed by " | ", so the result ends with the separator, for example
            // "Talk | 9:59 | ".
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The widget as the home screen draws it, 320 x 120 px, saved to target/screens/<name>.png. */
    public static File save(View widget, String name) throws IOException {
        // A cell painted like the wallpaper, so transparent parts of the widget look as they do on
        // a home screen.
        FrameLayout cell = new FrameLayout(app());
        cell.setBackgroundColor(0xFF455A64);
        // A view can have only one parent; detaching it first lets a view already shown elsewhere
        // be moved into the cell.
        if (widget.getParent() != null) {
            ((ViewGroup) widget.getParent()).removeView(widget);
        }
        cell.addView(widget);
        // EXACTLY specs force 320 x 120 px whatever size the widget asks for.
        return Screens.save(cell, View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), name);
    }

    /** The home screen opens the widget's configure screen, the user picks a page and presses OK. */
    public static TSAppwidgetConfig configure(int appWidgetId, int page) {
        // The configure activity gets the widget id in the extra the home screen uses for it.
        TSAppwidgetConfig config = Robolectric.buildActivity(TSAppwidgetConfig.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
        AppRun.pass(Duration.ofSeconds(1));
        ((ViewPager) config.findViewById(R.id.aw_pager)).setCurrentItem(page, false);
        AppRun.pass(Duration.ofSeconds(1));
        // OK is what stores the choice; the following second lets the work it posts finish.
        config.findViewById(R.id.aw_button_ok).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        return config;
    }

    /** The widget rows the app stored: id to widget type. */
    public static Map<Integer, Integer> storedWidgets() throws Exception {
        Map<Integer, Integer> rows = new HashMap<>();
        // Each row's _id is the widget id, and blb holds its WidgetDef as a serialized blob.
        Cursor c = SessionDatabase.getInstance().getReadableDatabase()
                .rawQuery("select _id, blb from widgets", null);
        while (c.moveToNext()) {
            // Only the widget type is kept from each parsed WidgetDef; a blob that does not parse
            // throws out of the method.
            rows.put(c.getInt(0), PBL.WidgetDef.parseFrom(c.getBlob(1)).getWidgetType());
        }
        c.close();
        return rows;
    }
}
