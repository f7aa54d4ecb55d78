/*
 * Feeds a list of event-action wrappers to a list view, showing each as a MidEventRow. setData and
 * setGroupIndex store the model, group field, rows and index that getView hands to every bind
 * call. The adapter passes itself to each row as its result listener, so any edit result
 * invalidates the whole list and forces it to rebind.
 */
package com.melretia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.protobuf.Descriptors;
import com.melretia.model.EventActionsWrapper;
import com.melretia.model.SessionModel;

import java.util.List;

public class FieldListAdapter  extends BaseAdapter implements EditResultListener {

	private static final String TAG = FieldListAdapter.class.getSimpleName();
	private Descriptors.FieldDescriptor groupField;
	private int groupIndex;
	private List<EventActionsWrapper> rows;
	private SessionModel profile;

	@Override
	public int getCount() {
		// Until setData supplies rows, the list reports zero items.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MidEventRow midRow;
		// A recycled view is reused only if it is already a MidEventRow.
		if (convertView != null && (convertView instanceof MidEventRow)) {
			midRow = (MidEventRow) convertView;
		} else {
			midRow = new MidEventRow(parent.getContext());
		}
		midRow.bind(profile, groupField, rows.get(position), groupIndex, this);
		return midRow;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public void setData(SessionModel profile, Descriptors.FieldDescriptor groupField, List<EventActionsWrapper> rows) {
		this.groupField = groupField;
		this.profile = profile;
		this.rows = rows;
	}

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

	@Override
	public void onResult(int resultCode) {
		notifyDataSetInvalidated();
	}
}
