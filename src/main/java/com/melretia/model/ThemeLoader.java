/*
 * Keeps a process-wide registry of theme wrappers keyed by id and builds them from zipped .tth
 * archives. getOrLoadTheme returns a registered wrapper if there is one. Otherwise it finds where
 * the archive lives (bundled assets, then the CompatHelper cache directory, then the context cache
 * directory), and prepareTheme reads def.pb into the wrapper, derives frame padding from the first
 * frm/ entry name and registers it. readZipEntry and listZipEntries share the same three-root
 * lookup, read the archive sequentially and hand matching entries to a DataListener callback. The
 * other helpers apply a loaded definition's colours to a window, build definitions from a colour
 * or matrix, list installed themes and open the selection screen.
 */
package com.melretia.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.view.ViewGroup;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.SessionUtil;
import com.melretia.CdApplication;
import com.melretia.DebugUtils;
import com.melretia.ThemeSelectionActivity;
import com.melretia.pb.PB;
import com.melretia.presenter.R;
import com.melretia.ui.roboto.RobotoFonts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThemeLoader {

    public static boolean enabled = true;
    static boolean loading = false;
    public static int firstDayOfWeek = 7;
    public static Paint textPaint = new Paint();
    /**
     * Filled by register and getOrLoadTheme; a requested id can map to a wrapper whose own themeId
     * differs when getOrLoadTheme fell back to the default theme.
     */
    private static HashMap<String, ThemeWrapper> themes = new HashMap<String, ThemeWrapper>();

    static {
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        // A NullPointerException during the typeface lookup is swallowed, so class initialisation
        // still succeeds and the paint keeps its default typeface.
        try {
            textPaint.setTypeface(RobotoFonts.getTypeface(CdApplication.appContext, 1));
        } catch (NullPointerException e) {
        }
    }

    /**
     * Fills wrapper from the archive for id and registers it. With an unknown location the id is
     * resolved in up to three tries: the requested id, the default-theme preference, then
     * theme_base, and id is replaced by whichever one is used. Only assets and files locations are
     * loaded; a cache result falls to the default branch, which logs and leaves the wrapper
     * unregistered.
     */
    private static void prepareTheme(Context context, String id, ThemeWrapper.LOCATION location, final ThemeWrapper wrapper, boolean startingup) {
        if (location.equals(ThemeWrapper.LOCATION.unknown)) {
            location = findThemeLocation(context, id);
            if (location.equals(ThemeWrapper.LOCATION.unknown)) {
                id = AppPreferences.getInstance().getDefaultTheme();
                location = findThemeLocation(context, id);
                if (location.equals(ThemeWrapper.LOCATION.unknown)) {
                    DebugUtils.logCrashFormat("will it ever happen?");
                    id = "theme_base";
                    location = findThemeLocation(context, "theme_base");
                }
            }
        }
        DebugUtils.assertWithMessage(location != ThemeWrapper.LOCATION.unknown, "supposed to be checked before arriving here");

        if (!startingup) {
            SessionUtil.checkThread(false);
        }
        switch (location) {
            case assets:
            case files: {
                /* load the def proto */
                readZipEntry(context, location, "art/themes/" + id + ".tth", "def.pb", new DataListener() {
                    @Override
                    public void onStreamLoaded(InputStream inputStream, String fileName) {
                        try {
                            wrapper.setThemeDef(PB.ThemeDef.parseFrom(inputStream));
                        } catch (IOException e) {
                            e.printStackTrace();
                            DebugUtils.logCrashFormat("oh oh..");
                        }
                    }

                    @Override
                    public void onTextLoaded(String text) {
                        DebugUtils.logCrash();
                    }
                });
                // Holds the resolved id, which may differ from the one the caller asked for.
                wrapper.themeId = id;
                String[] p = listZipEntries(context, location, wrapper.getThemePath(), "frm/");
                // Only the first frm/ entry in archive order names the frame; with none, the name
                // is cleared and padding is zeroed, unlike the default of 2 used when a name
                // cannot be parsed.
                if (p != null && p.length > 0) {
                    loadThemeModel(location, p[0], wrapper);
                } else {
                    wrapper.themeName = null;
                    wrapper.framePaddingX = 0;
                    wrapper.framePaddingY = 0;
                }
                // Assigned before register, whose assertion rejects a wrapper still at the unknown
                // location.
                wrapper.location = location;
                loading = false;
                register(wrapper);
                break;
            }
            default:
                DebugUtils.logCrashFormat("not supporting zip in location, %s", location);
                break;
        }
    }

    /**
     * Keyed by the wrapper's own themeId, so a later wrapper with the same id replaces the earlier
     * one.
     */
    public static void register(ThemeWrapper t) {
        DebugUtils.assertCondition(t.location != ThemeWrapper.LOCATION.unknown);

        themes.put(t.themeId, t);
    }

    /**
     * Returns a 4x5 row-major matrix, each row's fifth entry an added offset, that remaps each
     * colour channel from 0..255 to c..255, where c is that channel of color; alpha is left as it
     * is. For r = 128 the red row has scale 1 - 128/255 ≈ 0.498 and offset 128, so input 0 gives
     * 128 and input 255 gives 255. r = 0 keeps red unchanged, and r = 255 pins it at 255.
     */
    public static float[] colorToMatrix(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return new float[]{
                1.0f - (float) r / 255.0f, 0.0f, 0.0f, 0.0f, (float) r, //
                0.0f, 1.0f - (float) g / 255.0f, 0.0f, 0.0f, (float) g, //
                0.0f, 0.0f, 1.0f - (float) b / 255.0f, 0.0f, (float) b, //
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        };
    }

    /**
     * Returns an unbuilt builder holding only the colour matrix, so callers can set further fields
     * before building.
     */
    public static PB.ThemeDef.Builder buildFromColor(int color) {
        PB.ThemeDef.Builder b = PB.ThemeDef.newBuilder();
        b.addAllColorMatrix(com.google.common.primitives.Floats.asList(colorToMatrix(color)));
        return b;
    }

    public static PB.ThemeDef.Builder buildFromMatrix(float[] matrix) {
        PB.ThemeDef.Builder b = PB.ThemeDef.newBuilder();
        b.addAllColorMatrix(com.google.common.primitives.Floats.asList(matrix));
        return b;
    }

    public static String[] getBaseThemeNames() {
        return new String[]{
                "theme_base"
        };
    }

    /**
     * Lists the raw names under the context cache's themes folder, extensions included, or returns
     * null when that folder does not exist.
     */
    public static String[] listCachedThemes() {
        String dir = CdApplication.appContext.getCacheDir().getAbsolutePath() + "/themes/";

        File f = new File(dir);
        if (f.exists()) {
            return f.list();
        } else {
            return null;
        }
    }

    public static ThemeWrapper getTheme(String id) {
        return themes.get(id);
    }

    /**
     * Looks in the CompatHelper cache directory, not the context one; only .tth names count and
     * the extension is stripped, so ocean.tth yields ocean.
     */
    public static String[] listFileThemes() {
        String dir = CompatHelper.getCacheDir() + "/art/themes/";
        File f = new File(dir);
        if (f.exists()) {
            String zzz[] = f.list();
            ArrayList<String> ids = new ArrayList<String>();
            for (String z : zzz) // strip the .tth extension
            {
                if (z.endsWith(".tth")) {
                    ids.add(z.substring(0, z.length() - 4));
                }
            }
            return ids.toArray(new String[ids.size()]);
        } else {
            return null;
        }
    }

    /**
     * Opens the archive from the root that matches location and walks its entries in order until
     * one is named exactly fileName. It then calls onStreamLoaded with the zip stream positioned
     * at that entry. The callback runs synchronously and must finish reading before it returns,
     * because the stream is closed in the finally block. If no entry matches or opening fails,
     * onTextLoaded gets a description of the lookup and false is returned.
     */
    public static boolean readZipEntry(Context context, ThemeWrapper.LOCATION location, String zipFile, String fileName, DataListener listener) {
        boolean found = false;
        DebugUtils.assertWithMessage(!zipFile.contains("~"), zipFile);
        ZipInputStream zis = null;
        try {
            switch (location) {
                case assets:
                    zis = new ZipInputStream(context.getAssets().open(zipFile));
                    break;
                case files:
                    zis = new ZipInputStream(new FileInputStream(CompatHelper.getCacheDir() + "/" + zipFile));
                    break;
                case cache:
                    zis = new ZipInputStream(new FileInputStream(context.getCacheDir().getAbsolutePath() + "/" + zipFile));
                    break;
                default:
                    DebugUtils.logCrash();
                    return false;
            }
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(fileName)) {
                    listener.onStreamLoaded(zis, fileName);
                    found = true;
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("T", "Extracting file: Error opening zip file - FileNotFoundException: ", e);
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An I/O failure leaves found false, so it is reported the same way as a missing entry.
        if (!found) {
            listener.onTextLoaded(" location=" + location + " zip=" + zipFile + " location=" + location + " file=" + fileName);
        }
        return found;
    }

    /**
     * Returns the names of entries under the startingAt prefix with the prefix removed; the
     * prefix's own directory entry is skipped. Deeper paths keep their remaining segments, so
     * frm/a/b.png yields a/b.png. Null comes back only for an unsupported location; after an I/O
     * error the names gathered so far are returned, possibly none.
     */
    public static String[] listZipEntries(Context context, ThemeWrapper.LOCATION location, String zipFile, String startingAt) {
        ZipInputStream zis = null;
        ArrayList<String> keys = new ArrayList<String>();
        try {
            if (location.equals(ThemeWrapper.LOCATION.assets)) {
                zis = new ZipInputStream(context.getAssets().open(zipFile));
            } else if (location.equals(ThemeWrapper.LOCATION.files)) {
                zis = new ZipInputStream(new FileInputStream(CompatHelper.getCacheDir() + "/" + zipFile));
            } else if (location.equals(ThemeWrapper.LOCATION.cache)) {
                zis = new ZipInputStream(new FileInputStream(context.getCacheDir() + "/" + zipFile));
            } else {
                DebugUtils.logCrash();
                return null;
            }
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().startsWith(startingAt) && !ze.getName().equals(startingAt)) {
                    keys.add(ze.getName().substring(startingAt.length()));
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("T", "Extracting file: Error opening zip file - FileNotFoundException: ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("T", "Extracting file: Error opening zip file - IOException: ", e);
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    public static boolean hasTheme(String id) {
        return themes.containsKey(id);
    }

    /**
     * Same check as hasTheme.
     */
    public static boolean isRegistered(String themeId) {
        return themes.containsKey(themeId);
    }

    /* loads the named nine-patch image from the theme archive into the wrapper's frame drawable */
    public static void loadNinePatch(final ThemeWrapper wrapper, final String matchingName) {
        // A null or empty name skips the lookup and leaves frameDrawable unchanged.
        if (matchingName != null && !"".equals(matchingName)) {
            readZipEntry(CdApplication.appContext, wrapper.location, wrapper.getThemePath(), matchingName,
                    new DataListener() {

                        @Override
                        public void onStreamLoaded(InputStream inputStream, String fileName) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                            byte[] chunk = bitmap.getNinePatchChunk();
                            NinePatch.isNinePatchChunk(chunk);
                            // Uses an empty padding Rect and no source name; the previous frame
                            // drawable is replaced only when the entry was found.
                            final NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(CdApplication.appContext.getResources(), bitmap, chunk, new Rect(),
                                    null);
                            wrapper.frameDrawable = ninePatchDrawable;
                        }

                        @Override
                        public void onTextLoaded(String text) {
                            DebugUtils.logCrashFormat("%s ? %s", wrapper, matchingName);
                        }
                    });
        }
    }

    /**
     * Returns the registered wrapper for id or builds one. A known assets or files location loads
     * id itself; any other result, including cache, loads the default theme instead. Either way
     * the wrapper is also stored under the requested id, so later calls with an id that cannot be
     * found return the default theme without searching again.
     */
    public static ThemeWrapper getOrLoadTheme(String id) {
        ThemeWrapper wrapper = getTheme(id);
        if (wrapper != null) {
            DebugUtils.assertCondition(wrapper.location != ThemeWrapper.LOCATION.unknown);
            return wrapper;
        }

        ThemeWrapper.LOCATION location = findThemeLocation(CdApplication.appContext, id);
        switch (location) {
            case assets:
            case files:
                wrapper = new ThemeWrapper(location);
                prepareTheme(CdApplication.appContext, id, location, wrapper, false);
                break;
            default:
                wrapper = new ThemeWrapper(ThemeWrapper.LOCATION.unknown);
                prepareTheme(CdApplication.appContext, AppPreferences.getInstance().getDefaultTheme(), ThemeWrapper.LOCATION.unknown, wrapper, false);
                if (wrapper.location.equals(ThemeWrapper.LOCATION.unknown)) {
                    DebugUtils.logCrash();
                }
                break;
        }
        themes.put(id, wrapper);
        return wrapper;
    }

    /**
     * Checks bundled assets under art/themes first, then the CompatHelper cache directory, then
     * the context cache directory, and the first hit wins. An IOException from listing assets
     * skips both file checks, so the result is unknown.
     */
    public static ThemeWrapper.LOCATION findThemeLocation(Context context, String id) {
        String[] p = null;
        try {
            p = context.getAssets().list("art/themes");

            for (String z : p) {
                if (z.equals(id + ".tth")) {
                    return ThemeWrapper.LOCATION.assets;
                }
            }
            String dir = CompatHelper.getCacheDir() + "/art/themes/";
            if (new File(dir + id + ".tth").exists()) {
                return ThemeWrapper.LOCATION.files;
            } else if (new File(context.getCacheDir().getAbsolutePath() + "/art/themes/" + id + ".tth").exists()) {
                DebugUtils.logCrashFormat("first time here");
                return ThemeWrapper.LOCATION.cache;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        DebugUtils.logCrashFormat("didn't find %s", id);
        return ThemeWrapper.LOCATION.unknown;
    }

    public static void openThemeSelection(Activity a) {
        Intent intent = new Intent(a, ThemeSelectionActivity.class);
        // Request code 0 sends the result back to the calling activity's onActivityResult.
        a.startActivityForResult(intent, 0);
        a.overridePendingTransition(R.anim.fade_in_500, R.anim.fade_out_500);
    }

    /**
     * A null preference is ignored; returning true from the click listener marks the click as
     * handled.
     */
    public static void bindPreference(final Activity activity, Preference preference) {
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openThemeSelection(activity);
                return true;
            }
        });
    }

    /**
     * Stores frame as the theme name and reads padding from its leading digits: 12x8_gold.png
     * gives X 12 and Y 8, with x at index 2 and the underscore at 4. With no x, or x as the first
     * character, both default to 2; with an x but no underscore, Y defaults to 2. Any parse
     * failure is caught and resets both to 2, even if X was already parsed.
     */
    private static void loadThemeModel(ThemeWrapper.LOCATION location, String frame, final ThemeWrapper theme) {
        DebugUtils.assertWithMessage(location != ThemeWrapper.LOCATION.unknown, "supposed to be checked before arriving here");

        DebugUtils.assertWithMessage(location.equals(ThemeWrapper.LOCATION.assets) || location.equals(ThemeWrapper.LOCATION.files), "theme location not supported, %s", location);

        theme.themeName = frame;
        try {
            int iox = frame.indexOf('x');
            int io_ = frame.indexOf('_');
            if (iox > 0) {
                theme.setFramePaddingX(Integer.parseInt(frame.substring(0, iox)));
                if (io_ > 0) {
                    theme.setFramePaddingY(Integer.parseInt(frame.substring(iox + 1, io_)));
                } else {
                    theme.setFramePaddingY(2);
                    Log.v("T", "loadThemeModel > setCurrentFrame -- io_=" + io_);
                }
            } else {
                Log.v("T", "loadThemeModel > setCurrentFrame -- iox=" + iox);
                Log.v("T", "loadThemeModel > setCurrentFrame -- io_=" + io_);
                theme.setFramePaddingX(2);
                theme.setFramePaddingY(2);
            }
        } catch (Exception e) {
            Log.e("T", "", e);
            theme.setFramePaddingX(2);
            theme.setFramePaddingY(2);
        }
    }

    @SuppressLint("NewApi")
    public static void applyThemeColors(Activity activity, ViewGroup root, ThemeWrapper themeWrapper) {
        PB.ThemeDefOrBuilder def = themeWrapper.getThemeDefOrBuilder();
        if (root != null) {
            // An empty list gives opaque black, and a single entry equal to 0 selects the system
            // wallpaper. Two or more entries form a top-to-bottom gradient whose first and last
            // colours go to setWindowFlags and setOrientationLock. A single non-zero entry is a
            // plain colour and makes neither call.
            if (def.getColorsBgCount() == 0) {
                root.setBackgroundColor(0xff000000);
                CompatHelper.setWindowFlags(activity, 0);
                CompatHelper.setOrientationLock(activity, 0);
            } else if (def.getColorsBgCount() == 1 && def.getColorsBg(0) == 0) {// 0 = wallpaper
                WallpaperManager wpm = WallpaperManager.getInstance(activity);
                Drawable wallpaperDrawable = wpm.getDrawable();
                CompatHelper.setBackground(root, wallpaperDrawable);
                CompatHelper.setWindowFlags(activity, 0);
                CompatHelper.setOrientationLock(activity, 0);
            } else if (def.getColorsBgCount() > 1) {
                int[] colorArray = new int[def.getColorsBgCount()];
                for (int i = 0; i < def.getColorsBgCount(); i++) {
                    colorArray[i] = def.getColorsBg(i);
                }
                GradientDrawable gd_bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
                gd_bg.setCornerRadius(0f);
                CompatHelper.setBackground(root, gd_bg);
                CompatHelper.setWindowFlags(activity, colorArray[0]);
                CompatHelper.setOrientationLock(activity, colorArray[colorArray.length - 1]);
            } else {
                root.setBackgroundColor(def.getColorsBg(0));
            }
        }
        if (activity != null) {
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity ca = (AppCompatActivity) activity;
                ActionBar actionBar = ca.getSupportActionBar();
                int abc = def.getColorActionBar();
                // Blends 90% toward opaque black, so a channel of 0x80 (128) becomes about 13. The
                // two calls below run after the background branch, so for an AppCompatActivity
                // they override the values it passed.
                int acd = android.support.v4.graphics.ColorUtils.blendARGB(abc, 0xff000000, 0.9f);
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(abc));
                }
                CompatHelper.setWindowFlags(activity, acd);
                CompatHelper.setOrientationLock(activity, acd);
            }
        }
    } // end of applyThemeColors

}
