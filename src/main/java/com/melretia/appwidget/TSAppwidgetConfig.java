/*
 * Runs the screen a launcher opens when a countdown widget is placed, and renders widget previews
 * into view containers. The launching intent's widget id is kept in a static field that
 * TSBgService reads through getWidgetId, so an id is not deleted while it is still being set up. A
 * pager offers two widget types as fragments. OK takes the shown fragment's WidgetState, gives it
 * the id as its slot, registers it with TSBgService and returns RESULT_OK. Cancel, back, or
 * leaving without OK returns RESULT_CANCELED and resets the static id. loadWidget picks a session
 * for a WidgetState and bindWidgetView draws it; TSBgService reuses bindWidgetView for its
 * overlay.
 */
package com.melretia.appwidget;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.evvivio.common.CompatHelper;
import com.evvivio.svg.SvgView;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.UiHandler;
import com.melretia.DebugUtils;
import com.melretia.SessionCache;
import com.melretia.model.MockSession;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionWrapper;
import com.melretia.model.WidgetState;
import com.melretia.presenter.R;

/**
 * setup widgets
 */
public class TSAppwidgetConfig extends FragmentActivity {

    static final String TAG = TSAppwidgetConfig.class.getSimpleName();
    /**
     * Set by the OK handler so the timeout posted from onStop does not cancel a confirmed
     * configuration; reset in each onCreate.
     */
    boolean okClicked = false;
    /**
     * Static, so it outlives the instance and is visible to TSBgService; INVALID_APPWIDGET_ID
     * means no configuration is in progress.
     */
    private static int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Asks the widget state to rebuild its RemoteViews and, when they arrive, inflates them into
     * the container, replacing whatever it held before.
     */
    static void bindWidgetView(final Context context, final FrameLayout container, final WidgetState widgetState,
            final SessionWrapper session) {
        widgetState.refresh(context, true, new RemoteViewsUpdater() {

            @Override
            public void apply(final RemoteViews remoteViews) {
                // Posted to the UI thread, where Android requires view changes to happen.
                UiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        View view = widgetState.applyViews(context, container, remoteViews);
                        DebugUtils.assertCondition(view != null);
                        // Old children are removed only after the new view exists, so a repeated
                        // bind replaces the preview instead of stacking views.
                        container.removeAllViews();
                        container.addView(view);
                        // A missing or mock session marks the preview as sample data: an
                        // opaque-yellow tinted watermark at alpha 30 of 255 is added after the
                        // widget view, so it draws on top.
                        if (session == null || session instanceof MockSession) {
                            SvgView watermark = new SvgView(context, R.drawable.sample_watermark);
                            watermark.setTint(0xFFFFFF00);
                            watermark.setAlpha255(30);
                            container.addView(watermark);
                        }
                    }
                });
            }
        });
    }

    /**
     * Read by TSBgService's update pass to spare this id from deletion while it is not yet
     * registered.
     */
    public static int getWidgetId() {
        return widgetId;
    }

    /**
     * Chooses a session, stores it with setSession, then binds the view. A stored session id wins
     * and is fetched through SessionCache. Otherwise a widget id loads its session from
     * SessionDatabase on the background handler, falling back to a new SessionWrapper for that id.
     * Otherwise the latest active session is used, or a MockSession when none exists, which brings
     * the watermark.
     */
    public static void loadWidget(final Context context, final FrameLayout container, final WidgetState widgetState) {
        if (widgetState == null) {
            DebugUtils.logCrashFormat(" error - null WW");
            return;
        }

        // Computed on every call but used only by the last branch.
        SessionWrapper sessionPlaceholder = SessionCache.latestActiveSession();
        if (sessionPlaceholder == null) {
            sessionPlaceholder = new MockSession();
        }

        if (widgetState.hasSessionId()) {
            SessionCache.fetchSession(widgetState.getSessionId(), new SessionCache.SessionCallback() {
                @Override
                public void onFound(SessionWrapper session) {
                    widgetState.setSession(session);
                    bindWidgetView(context, container, widgetState, session);
                }

                @Override
                public void onNotFound(long sessionStartTime) {
                    // When the session is not found, nothing is bound and the container keeps its
                    // earlier content.
                    DebugUtils.logCrashFormat("wtf? %s", sessionStartTime);
                }
            });
        } else if (widgetState.hasWidgetId()) {
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionWrapper session = SessionDatabase.getInstance().getSessionWrapper(widgetState.getWidgetId());
                    if (session == null) session = new SessionWrapper(widgetState.getWidgetId());
                    widgetState.setSession(session);
                    bindWidgetView(context, container, widgetState, session);
                }
            });
        } else {
            widgetState.setSession(sessionPlaceholder);
            bindWidgetView(context, container, widgetState, sessionPlaceholder);
        }
    }

    /**
     * True when the host reports TSCountdownWidgetProvider as the provider of the id being
     * configured.
     */
    private boolean isCountdownWidget = false;

    /**
     * Installed after the pager's listeners are cleared, so no earlier page listener stays
     * attached; every callback is empty.
     */
    private static class NoOpPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The id is copied now because the shared static field can be reset elsewhere before
            // the job runs 100 ms later.
            final int currentId = widgetId;
            // Set before posting so the timeout runnable sees the confirmation even if onStop
            // fires first.
            okClicked = true;
            BackgroundHandler.postCheckedWithDelay(new Runnable() {
                @Override
                public void run() {
                    DebugUtils.logMessage("widget config: ok \u2379 " + currentId);
                    if (currentId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        // getItem returns the fragment cached for the shown page, so the state
                        // comes from the page the user confirmed.
                        WidgetState widget = ((WidgetProvider) pagerAdapter.getItem(pager.getCurrentItem()))
                                .getWidget();

                        // The host's id becomes the registry key for TSBgService.addWidget; if
                        // that key already exists, the existing entry takes this definition
                        // instead.
                        widget.setSlot(currentId);
                        TSBgService.addWidget(widget);
                        // Stores the widget's definition (an upsert of its row).
                        SessionDatabase.getInstance().removeSession(widget);

                        // Puts a placeholder notice on the home-screen widget for this id right
                        // away.
                        showPreparingView(currentId);
                        // RESULT_OK with the id tells the host to keep the widget, overriding the
                        // RESULT_CANCELED preset in onCreate.
                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentId);
                        setResult(RESULT_OK, resultValue);
                        finish();
                        // Every widget has its disabled flag set, the registry is cleared, and an
                        // update is requested, which registers the stored widgets of the host's ids
                        // again, this one among them. The static id is reset last, so the service
                        // stops treating it as the id being configured.
                        TSBgService.clearWidgets();
                        setWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID);
                    }
                }
            }, 100L, true);
        }
    };

    WidgetPagerAdapter pagerAdapter;
    ViewPager pager;

    /**
     * Two pages, with widget types 1 and 5 matching the presets in TSBgService.createWidget; page
     * order follows pageTypes.
     */
    public static class WidgetPagerAdapter extends FragmentPagerAdapter {
        int[] pageTypes = {
                1,
                5
        };
        /**
         * Caches one fragment per page, so repeated getItem calls, including the OK handler's,
         * return the same instance.
         */
        Fragment[] pageFragments = new Fragment[pageTypes.length];
        private int widgetId;

        public WidgetPagerAdapter(android.support.v4.app.FragmentManager fm, int widgetId) {
            super(fm);
            this.widgetId = widgetId;
        }

        @Override
        public int getCount() {
            return pageTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: position 0 with two pages gives "Widget 1/2".
            return "Widget " + (position + 1) + "/" + getCount();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if ((fragment = pageFragments[position]) == null) {
                switch (pageTypes[position]) {
                case 1:
                case 4:
                case 5:
                    pageFragments[position] = fragment = WidgetConfigFragment.newInstance(widgetId, pageTypes[position]);
                    break;
                default:
                    fragment = null;
                    break;
                }
            }
            return fragment;
        }
    }

    View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DebugUtils.logMessage("widget config: cancel \u2379 " + widgetId);
            cancelConfig();
        }
    };

    /**
     * Writes the static field, which all instances share and TSBgService reads.
     */
    private void setWidgetId(int widgetId) {
        TSAppwidgetConfig.widgetId = widgetId;
    }

    private void showPreparingView(int currentId) {
        // RemoteViews needs the name of the package that holds the layout, given here as a
        // literal.
        final RemoteViews rv = new RemoteViews("com.melretia.presenter", R.layout.aw_notice);
        rv.setTextViewText(R.id.warn, "[preparing]");
        AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(currentId, rv);
    }

    /**
     * Sets the result on this activity and, when it is embedded, on its parent as well.
     */
    private void setResultWithId(int resultCode, int wid) {
        Intent resultValue = new Intent();
        // Together the two asserts require a positive id, since INVALID_APPWIDGET_ID is 0.
        DebugUtils.assertWithMessage(wid != AppWidgetManager.INVALID_APPWIDGET_ID, "%s", wid);
        Log.i(TAG, "mySetResult: EXTRA_APPWIDGET_ID dataValue=" + wid);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
        DebugUtils.assertWithMessage(wid > AppWidgetManager.INVALID_APPWIDGET_ID, "%s", wid);
        setResult(resultCode, resultValue);
        if (getParent() != null) getParent().setResult(resultCode, resultValue);
    }

    /**
     * cancels the configuration if it was left without confirming
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 500 ms after onStop. If OK was pressed or the id was already reset, it does
            // nothing.
            if (!okClicked) {
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    setResultWithId(RESULT_CANCELED, widgetId);
                    finish();
                    setWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // cancelConfig sets the cancelled result before the default back handling finishes the
        // activity.
        cancelConfig();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_config);
        okClicked = false;

        // Reset first so a stale id from an earlier launch cannot survive a launch without the
        // extra.
        setWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID);
        if (getIntent() != null && getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
            setWidgetId(getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID));
        else DebugUtils.logCrashFormat("\u2379 missing extra EXTRA_APPWIDGET_ID");
        // Preset to cancelled so any exit before OK tells the host to drop the widget.
        setResultWithId(RESULT_CANCELED, widgetId);

        // The wallpaper is drawn behind the pager so previews sit on a home-screen-like
        // background.
        Drawable home = WallpaperManager.getInstance(this).getDrawable();
        CompatHelper.setBackground(getWindow().findViewById(R.id.aw_pager), home);

        // Without an id there is nothing to configure, so the activity closes with the preset
        // result.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            DebugUtils.logCrash();
            finish();
        } else {

            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            DebugUtils.assertCondition(awm != null);
            // getAppWidgetInfo can return null for an unknown id, so the provider check runs only
            // when both the info and its provider exist.
            if (awm != null && awm.getAppWidgetInfo(widgetId) != null
                    && awm.getAppWidgetInfo(widgetId).provider != null) {
                isCountdownWidget = awm.getAppWidgetInfo(widgetId).provider.getClassName().equals(
                        TSCountdownWidgetProvider.class.getCanonicalName());
                DebugUtils.assertWithMessage(isCountdownWidget, awm.getAppWidgetInfo(widgetId).provider.getClassName());
            }

            // Each page's fragment is created for this id.
            pagerAdapter = new WidgetPagerAdapter(getSupportFragmentManager(), widgetId);
            pager = (ViewPager) findViewById(R.id.aw_pager);
            pager.setAdapter(pagerAdapter);

            pager.clearOnPageChangeListeners();
            pager.addOnPageChangeListener(new NoOpPageListener());

            findViewById(R.id.aw_button_cancel).setOnClickListener(cancelClickListener);
            findViewById(R.id.aw_button_ok).setOnClickListener(okClickListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop schedules the timeout; it acts only if OK was never pressed and an id is still
        // set.
        BackgroundHandler.postCheckedWithDelay(timeoutRunnable, 500L, true);
    }

    /**
     * The id from this activity's own intent is preferred because the static field is shared and
     * may already be reset; the static id is the fallback. With neither, the activity finishes
     * with whatever result was set before.
     */
    private void cancelConfig() {
        int resId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            resId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (resId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResultWithId(RESULT_CANCELED, resId);
        } else if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResultWithId(RESULT_CANCELED, widgetId);
        }
        finish();
        // Reset after finish so TSBgService no longer spares this id.
        setWidgetId(AppWidgetManager.INVALID_APPWIDGET_ID);
    }
}
