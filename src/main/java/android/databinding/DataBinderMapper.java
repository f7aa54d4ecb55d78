/*
 * Turns layout ids and root-view tags into binding objects for four alert-row layouts. getLayoutId
 * maps a root tag to a layout id, getDataBinder calls the matching Binding class's bind, and
 * convertBrIdToString names bindable property ids. Unknown tags give 0 and unknown layouts give
 * null, so every lookup fails softly rather than throwing.
 */
package android.databinding;

import android.view.View;

import com.melretia.alerts.RowAlertBinding;
import com.melretia.alerts.RowAlertInMultiBinding;
import com.melretia.alerts.RowAlertLargerBinding;
import com.melretia.alerts.RowAlertSingleBinding;
import com.melretia.presenter.R;

/**
 * Maps the data-binding layouts to their Binding classes, as a data-binding build generates it;
 * DataBindingUtil looks it up under this name.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;

    /**
     * Compares the id against each layout in turn; a view from any other layout gets null, which
     * callers must handle.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.layout_row_alert) {
            return RowAlertBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.layout_row_alert_larger) {
            return RowAlertLargerBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.layout_row_alert_in_multi) {
            return RowAlertInMultiBinding.bind(view, bindingComponent);
        }
        if (layoutId == R.layout.layout_row_alert_single) {
            return RowAlertSingleBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // None of the layouts has a merge root.
        return null;
    }

    /**
     * Tags have the form layout/<name>_0, where _0 marks the root view. For example,
     * layout/layout_row_alert_single_0 gives R.layout.layout_row_alert_single, and a null or other
     * tag gives 0.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/layout_row_alert_0":
                return R.layout.layout_row_alert;
            case "layout/layout_row_alert_larger_0":
                return R.layout.layout_row_alert_larger;
            case "layout/layout_row_alert_in_multi_0":
                return R.layout.layout_row_alert_in_multi;
            case "layout/layout_row_alert_single_0":
                return R.layout.layout_row_alert_single;
        }
        return 0;
    }

    /**
     * Ids index BR_NAMES directly: 2 gives session, while -1 or 5 fall outside the array and give
     * null.
     */
    String convertBrIdToString(int id) {
        if (id < 0 || id >= BR_NAMES.length) {
            return null;
        }
        return BR_NAMES[id];
    }

    /**
     * The order must match the generated BR ids, with _all at 0.
     */
    private static final String[] BR_NAMES = {"_all", "repeatText", "session", "theme", "detailText"};
}
