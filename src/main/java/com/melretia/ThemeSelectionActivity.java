/*
 * Shows a theme picker. It fills a ThemeAdapter from three sources in a fixed order (assets, then
 * local files, then the server cache) and shows the entries in a plain ListView. Rows report a
 * pick through the static launchTheme, which casts the row's context back to this activity, stores
 * the id as the result and closes the screen with a fade.
 */
package com.melretia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.melretia.model.ThemeLoader;
import com.melretia.model.ThemeWrapper;
import com.melretia.presenter.R;
import com.melretia.ui.ThemeAdapter;

/**
 * Lists the themes in the assets, the local files and the server cache. Picking one returns
 * RESULT_OK with the theme id in the "theme" extra.
 */
public class ThemeSelectionActivity extends Activity {

	/**
	 * The adapter is created in onCreate before any addThemes call, because addThemes writes into
	 * it.
	 */
	private ThemeAdapter adapter;

	/**
	 * Called by the theme rows with the row's context, which is this activity. The source is 12
	 * for the assets, 13 for the local files and 11 for the server.
	 */
	public static void launchTheme(Context context, int source, String themeId) {
		// The cast throws ClassCastException for any other context, so rows must be created with
		// this activity as their context, as onCreate does when it builds the adapter.
		final ThemeSelectionActivity activity = (ThemeSelectionActivity) context;
		final Intent data = new Intent();
		data.putExtra("theme", themeId);
		// The file rows call this off the main thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setResult(RESULT_OK, data);
				activity.finish();
				activity.overridePendingTransition(R.anim.fade_in_500, R.anim.fade_out_500);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cancel result is set first, so leaving with back, or by any path that never reaches
		// launchTheme, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		adapter = new ThemeAdapter(this);
		// The order of these calls fixes the order of the list. Within each source, ids keep the
		// order the loader returns.
		addThemes(ThemeLoader.getBaseThemeNames(), ThemeWrapper.LOCATION.assets);
		addThemes(ThemeLoader.listFileThemes(), ThemeWrapper.LOCATION.files);
		addThemes(ThemeLoader.listCachedThemes(), ThemeWrapper.LOCATION.server);

		final ListView list = new ListView(this);
		list.setAdapter(adapter);
		setContentView(list);
	}

	/**
	 * The lists of file and server themes are null when their folder is missing.
	 */
	private void addThemes(String[] ids, ThemeWrapper.LOCATION location) {
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			adapter.addItem(new Entry(id, location));
		}
	}

	/**
	 * Adapter item for one theme id and its source. The id also serves as the displayed title.
	 */
	private static class Entry implements ThemeAdapter.ThemeItem {
		private final String id;
		private final ThemeWrapper.LOCATION location;

		Entry(String id, ThemeWrapper.LOCATION location) {
			this.id = id;
			this.location = location;
		}

		@Override
		public ThemeWrapper.LOCATION getLocation() {
			return location;
		}

		@Override
		public String getTitle() {
			return id;
		}

		@Override
		public String getId() {
			return id;
		}
	}
}
