/*
 * Lists theme entries in a BaseAdapter and picks one of three row classes from each entry's
 * location: assets, files or server. Callers fill the list through addItem and clearThemes.
 * getItemViewType maps the three locations to types 0 to 2, and each bind helper reuses
 * convertView only if it is already of the matching class. Each row's bind sets the title,
 * remembers the theme id and loads a preview image. Tapping a row launches that theme through
 * ThemeSelectionActivity with a code that differs per row class; the file row posts its launch to
 * BackgroundHandler.
 */
package com.melretia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.ResStrings;
import com.melretia.CdActivity;
import com.melretia.DebugUtils;
import com.melretia.ThemeSelectionActivity;
import com.melretia.model.DataListener;
import com.melretia.model.ThemeLoader;
import com.melretia.model.ThemeWrapper;
import com.melretia.presenter.R;

import java.io.InputStream;
import java.util.ArrayList;

// lists themes from the assets, local files and the server, with one row view per location
public class ThemeAdapter extends BaseAdapter {

    public static final String TAG = ThemeAdapter.class.getSimpleName();

    /**
     * One list entry: the location picks the row class, the title is shown and the id names the
     * theme to preview and launch.
     */
    public static interface ThemeItem {

        public ThemeWrapper.LOCATION getLocation();

        public String getTitle();

        public String getId();

    }

    private ArrayList<ThemeItem> themes = new ArrayList<>();
    boolean dirty = false;

    private Context context;

    public ThemeAdapter( Context context ) {

        super();

        this.context = context;
    }

    /**
     * Reuses convertView only when it is already an AssetThemeView, otherwise builds a new one,
     * then rebinds it; the file and server helpers below follow the same pattern.
     */
    private static AssetThemeView bindAssetView(ThemeItem item, View convertView, Context ctx, ViewGroup parent) {

        AssetThemeView view;

        if (convertView != null && convertView instanceof AssetThemeView) {
            view = (AssetThemeView) convertView;
        } else {
            view = (AssetThemeView) new AssetThemeView(ctx);
        }

        view.bind(item);

        return view;
    }

    private static View bindFileView(ThemeItem item, View convertView, Context ctx, ViewGroup parent) {

        FileThemeView view;

        if (convertView != null && convertView instanceof FileThemeView) {
            view = (FileThemeView) convertView;
        } else {
            view = (FileThemeView) new FileThemeView(ctx);
        }

        view.bind(item);

        return view;
    }

    private static View bindServerView(ThemeItem item, View convertView, Context ctx, ViewGroup parent) {

        ServerThemeView view;

        if (convertView != null && convertView instanceof ServerThemeView) {
            view = (ServerThemeView) convertView;
        } else {
            view = (ServerThemeView) new ServerThemeView(ctx);
        }

        view.bind(item);

        return view;
    }


/*
	LIST INTERFACE
 */

    @Override
    public int getViewTypeCount() {
        // Must match the range of getItemViewType, which gives 0, 1 or 2 for items, because the
        // list keeps one recycling pool per type.
        return 3; // one view type per theme location
    }

    @Override
    public int getItemViewType(int position) {

        int vrt;

        // An empty list yields -1 without indexing themes.
        if (themes.size() == 0) {

            vrt = -1;

        } else {

            switch (themes.get(position).getLocation()) {
                case assets:
                    vrt = 0;
                    break;
                case files:
                    vrt = 1;
                    break;
                case server:
                    vrt = 2;
                    break;
                // Any other location is logged and falls back to type 0, the asset row.
                default:
                    DebugUtils.logCrashFormat("?? %s", themes.get(position).getLocation());
                    vrt = 0;
                    break;
            }

        }

        return vrt;
    }

    @Override
    public int getCount() {

        return themes.size();
    }

    @Override
    public Object getItem(int position) {
        DebugUtils.logCrashFormat("unimpl");
        return null;
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids follow list order, not the theme.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // While CdActivity.isDestroyed is set, no row is bound and the given convertView is
        // returned unchanged.
        if (!CdActivity.isDestroyed) {
            switch (themes.get(position).getLocation()) {
                case assets:
                    convertView = bindAssetView(themes.get(position), convertView, context, parent);
                    break;
                case files:
                    convertView = bindFileView(themes.get(position), convertView, context, parent);
                    break;
                case server:
                    convertView = bindServerView(themes.get(position), convertView, context, parent);
                    break;
                // An unknown location is logged and leaves convertView as it was passed in.
                default:
                    DebugUtils.logCrashFormat("?? %s", themes.get(position).getLocation());
                    break;
            }
        }

        return convertView;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Neither addItem nor clearThemes calls notifyDataSetChanged, so the list shows the change
     * only after that is called.
     */
    public void addItem(ThemeItem item) {
        themes.add(item);
    }

    public void clearThemes() {
        themes.clear();
    }

    /**
     * Row for a theme packed in the app's assets; its click launches the theme with code 12.
     */
    static class AssetThemeView extends LinearLayout {

        View container;
        TextView label;
        ImageView image;
        /**
         * The click listener reads this at tap time, so a recycled row launches whichever theme it
         * was last bound to.
         */
        String themeId = null;

        public AssetThemeView(final Context context) {

            super(context);

            // Inflating with this as root attaches the layout to the row and returns the row, so
            // container is the row itself and the lookups below search its children.
            container = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.theme_colon, this);

            label = (TextView) container.findViewById(R.id.theme_label);
            image = (ImageView) container.findViewById(R.id.theme_image);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DebugUtils.logMessage("onClick(" + v.getTag() + ") -- on theme in assets");

                    Log.v(TAG, "theme " + themeId + " selected!");

                    ThemeSelectionActivity.launchTheme(context, 12, themeId);
                }
            });
        }


        public void bind(ThemeItem theme) {

            label.setText(theme.getTitle());
            themeId = theme.getId();

            // the preview image is read from the theme archive in the assets
            ThemeLoader.readZipEntry(getContext(), ThemeWrapper.LOCATION.assets, "art/themes/" + themeId + ".tth", "art.png", new DataListener() {

                @Override
                public void onTextLoaded(String text) {
                    // A text result leaves the image unchanged and only logs the theme id.
                    DebugUtils.logCrashFormat(themeId);
                }

                @Override
                public void onStreamLoaded(InputStream data, String filename) {

                    // The stream is decoded as delivered; if decoding fails, setImageBitmap gets
                    // null and the view shows no image.
                    Bitmap ret = BitmapFactory.decodeStream(data);

                    image.setImageBitmap(ret);
                }

            });
        }
    }

    /**
     * Row for a theme already unpacked in the cache directory; its click posts the launch, with
     * code 13, to BackgroundHandler.
     */
    static class FileThemeView extends LinearLayout {

        View container;
        TextView label;
        ImageView image;
        private String themeId;

        public FileThemeView(final Context context) {

            super(context);

            container = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.theme_colon, this);

            label = (TextView) container.findViewById(R.id.theme_label);
            image = (ImageView) container.findViewById(R.id.theme_image);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    DebugUtils.logMessage("onClick(" + v.getTag() + ")");

                    Log.v(TAG, "theme " + themeId + " selected!");

                    // the selection is handled off the main thread
                    BackgroundHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            DebugUtils.logMessage("onClick(" + v.getTag() + ") -- on theme in assets");

                            Log.v(TAG, "theme " + themeId + " selected!");

                            ThemeSelectionActivity.launchTheme(context, 13, themeId);
                        }
                    });
                }

            });
        }

        public void bind(ThemeItem theme) {

            label.setText(theme.getTitle());
            themeId = theme.getId();

            // Each file row gets a fixed background colour of its own; asset rows never set one,
            // and only asset rows are reused for asset items.
            container.setBackgroundColor(0x4444ff44);

            // The preview is looked for as <cache>/themes/<id>/art.png, then art.jpg; decodeFile
            // returns null for a missing or unreadable file, and if both are null the cancel
            // drawable is shown. Decoding runs during bind on the calling thread.
            String themePath = getContext().getCacheDir().getAbsolutePath() + "/themes/" + theme.getId();

            Bitmap ret = BitmapFactory.decodeFile(themePath + "/art.png");
            if (ret == null) {
                ret = BitmapFactory.decodeFile(themePath + "/art.jpg");
            }
            if (ret == null) {
                image.setImageResource(R.drawable.svg_cancel);
            } else {
                image.setImageBitmap(ret);
            }
        }
    }

    /**
     * Row for a theme offered by the server; its title is formatted through the get_s string and
     * its click launches the theme with code 11.
     */
    static class ServerThemeView extends LinearLayout {

        View container;
        TextView label;
        ImageView image;
        private String themeId;

        public ServerThemeView(final Context context) {

            super(context);

            container = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.theme_colon, this);

            label = (TextView) container.findViewById(R.id.theme_label);
            image = (ImageView) container.findViewById(R.id.theme_image);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DebugUtils.logMessage("onClick(" + v.getTag() + ")");

                    Log.v(TAG, "theme " + themeId + " selected!");

                    ThemeSelectionActivity.launchTheme(context, 11, themeId);
                }
            });
        }

        public void bind(ThemeItem theme) {

            label.setText(ResStrings.getFormattedString(R.string.get_s, theme.getTitle()));
            themeId = theme.getId();
            container.setBackgroundColor(0x3355ffff);

            // Looks in the same cache folder as file themes for an unpacked copy and uses the same
            // png, then jpg, then cancel-icon fallback.
            String unzipped = getContext().getCacheDir().getAbsolutePath() + "/themes/" + theme.getId();

            Bitmap ret = BitmapFactory.decodeFile(unzipped + "/art.png");

            if (ret == null) {
                ret = BitmapFactory.decodeFile(unzipped + "/art.jpg");
            }
            if (ret == null) {
                image.setImageResource(R.drawable.svg_cancel);
            } else {
                image.setImageBitmap(ret);
            }
        }
    }

}
