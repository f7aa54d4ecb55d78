/*
 * Sets up and shows the configuration screen for one home-screen widget. newInstance packs the
 * widget id and type into the fragment arguments. onCreate reads them back and builds the
 * WidgetState: it either takes the state TSBgService returns for that id and applies the new type,
 * or it creates a fresh one. onCreateView needs that state to be present: it inflates the layout,
 * adds option controls chosen by the widget's type, and queues a task that loads a preview into
 * the sample frame. Other components read the edited state through getWidget.
 */
package com.melretia.appwidget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evvivio.util.BackgroundHandler;
import com.melretia.model.WidgetState;
import com.melretia.presenter.R;

public class WidgetConfigFragment extends Fragment implements WidgetProvider {

    private LinearLayout configItems;
    private FrameLayout widgetSample;
    /**
     * Null until setupWidget runs from onCreate; onCreateView and the preview task read it.
     */
    private WidgetState widget = null;
    /**
     * Zero marks that setupWidget has not run yet, which readArguments checks before setting up.
     */
    private int widgetType = 0;
    /**
     * Holds -2 until setupWidget stores the real id.
     */
    private int widgetId = -2;

    /**
     * Arguments go in a two-entry Bundle under "wid" and "w_type", the same keys that
     * readArguments and onSaveInstanceState use.
     */
    public static final WidgetConfigFragment newInstance(int widgetId, int type) {

        WidgetConfigFragment configf = new WidgetConfigFragment();
        Bundle args = new Bundle(2);
        args.putInt("wid", widgetId);
        args.putInt("w_type", type);
        configf.setArguments(args);
        return configf;
    }

    /**
     * Called from both onCreate and onActivityCreated, and the widgetType check makes the second
     * call do nothing once a nonzero type is set. For example, a fragment created with type 4 gets
     * widgetType 4 in onCreate, so onActivityCreated skips setupWidget; with type 0, setup runs on
     * both calls.
     */
    private void readArguments(Bundle savedInstanceState) {
        int type = getArguments().getInt("w_type");
        if (getArguments() != null && widgetType == 0) {
            setupWidget(getArguments().getInt("wid"),
                    type);
        }
    }

    private void setupWidget(int widgetId, int widgetType) {
        this.widgetId = widgetId;
        this.widgetType = widgetType;
        // Reuses the state TSBgService returns for this id and applies the new type through
        // withWidgetType; fresh state is created only when the lookup gives null.
        WidgetState base = TSBgService.getWidget(widgetId);
        if (base == null)
            widget = TSBgService.createWidget(widgetId, widgetType);
        else
            widget = base.withWidgetType(widgetType);

        // Slot 0 and a layout slot equal to the widget id are set on both paths, whether the state
        // was reused or created.
        widget.setSlot(0);
        widget.setLayoutSlot(widgetId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        LinearLayout configF = (LinearLayout) inflater.inflate(R.layout.appwidget_config_2x1, container, false);
        widgetSample = (FrameLayout) configF.findViewById(R.id.widget_sample);
        configItems = (LinearLayout) configF.findViewById(R.id.config_items);
        // Types -1, 1, 2 and 3 get the generic option views, while 4 and 5 get the analog clock
        // switches; any other type adds no controls. Both builders receive the sample frame and
        // the widget state.
        switch (widget.getWidgetType2()){
            case -1:
                WidgetViewBuilder.addOptionViews(inflater,configItems,widgetSample, savedInstanceState,widget);
                break;

            case 1:
            case 2:
            case 3:
                WidgetViewBuilder.addOptionViews(inflater,configItems,widgetSample, savedInstanceState,widget);
                break;

            case 4:
            case 5:
                AnalogClockWidget.addConfigSwitches(inflater,configItems,widgetSample, savedInstanceState,widget);
                break;

        }
        // The preview load is queued through BackgroundHandler rather than run inline, so this
        // method returns the view without waiting for it.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (widgetSample != null || widget != null)
                TSAppwidgetConfig.loadWidget(getActivity(), widgetSample, widget);
            }
        });
        return configF;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readArguments(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("wid", widgetId);
        outState.putInt("w_type", widgetType);
    }

    @Override
    public WidgetState getWidget() {
        return widget;
    }


}
