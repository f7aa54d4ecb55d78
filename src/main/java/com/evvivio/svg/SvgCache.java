/*
 * Keeps a static, process-wide cache of parsed vector icons keyed by string, built from SVG path
 * data that loadPaths reads from an asset file into the paths map. getSvgByKey and loadSvg parse a
 * path on its first request, store the Icon in svgCache and drop the raw string from paths, so
 * later lookups hit only the cache. When a key has no path data, or parsing throws in loadSvg,
 * both return one shared fallback Icon that is parsed lazily from a built-in path and is not
 * stored under the requested key. The maps are plain HashMaps with no locking.
 */
package com.evvivio.svg;

import android.content.Context;
import android.content.res.AssetManager;

import com.melretia.DebugUtils;

import java.io.IOException;
import java.util.HashMap;

public class SvgCache {
	protected final static String TAG = SvgCache.class.getSimpleName();

    /**
     * Raw path strings by key, filled by loadPaths; an entry is removed once it has been parsed
     * into svgCache.
     */
    static HashMap<String, String> paths = new HashMap<>();
    private static Icon fallbackSvg = null;

    private static HashMap<String, Icon> svgCache = new HashMap<String, Icon>();

    /**
     * Keys already parsed by getSvgByKey or loadSvg have been removed from paths, so they also get
     * the built-in fallback string here.
     */
    public static String getPathData(String key) {
        return paths.containsKey(key)
                ? paths.get(key)
                : "m 323.467,386.15913 -128.29394,34.39914 81.32519,46.95313 46.96875,-81.35227 z m 6.11631,3.53125 -46.96875,81.35226 81.35226,46.96875 -34.38351,-128.32101 z m -137.9842,36.99563 34.38351,128.32102 46.96876,-81.35226 -81.35227,-46.96876 z m 87.46857,50.5 -46.96875,81.35226 128.34808,-34.36788 -81.37933,-46.98438 z";
    }

    /**
     * Parses the supplied path rather than a stored one, leaves paths untouched and lets parse
     * exceptions propagate; the first path cached for a key wins, and later calls with a different
     * path still return that Icon.
     */
    public static Icon getSvg(String svgKey, String path) {
        Icon ret;
        if (svgCache.containsKey(svgKey)) {
            ret = svgCache.get(svgKey);
        } else {
            ret = new Icon(SvgParser.parsePath(path));
            svgCache.put(svgKey, ret);
        }

        return ret;
    }

    public static Icon getSvgByKey(String pathKey) {
        Icon ret;
        if (svgCache.containsKey(pathKey)) {
            ret = svgCache.get(pathKey);
        } else {
            if (paths.containsKey(pathKey)) {
                String path = paths.get(pathKey);

                ret = new Icon(SvgParser.parsePath(path));

                svgCache.put(pathKey, ret);
                paths.remove(pathKey);

                ret = svgCache.get(pathKey);
            } else {
                // The fallback is built once and shared by every unknown key; since it never goes
                // into svgCache, each miss repeats the lookups but not the parse.
                if (fallbackSvg == null) {
                    fallbackSvg = new Icon(SvgParser.parsePath("m 323.467,386.15913 -128.29394,34.39914 81.32519,46.95313 46.96875,-81.35227 z m 6.11631,3.53125 -46.96875,81.35226 81.35226,46.96875 -34.38351,-128.32101 z m -137.9842,36.99563 34.38351,128.32102 46.96876,-81.35226 -81.35227,-46.96876 z m 87.46857,50.5 -46.96875,81.35226 128.34808,-34.36788 -81.37933,-46.98438 z"));
                }
                ret = fallbackSvg;
            }
        }

        return ret;
    }


    public static Icon loadSvg(String pathKey, String path) {
        Icon ret;
        if (svgCache.containsKey(pathKey)) {
            ret = svgCache.get(pathKey);
        } else {
            try {
                ret = new Icon(SvgParser.parsePath(path));

                svgCache.put(pathKey, ret);
                paths.remove(pathKey);

                ret = svgCache.get(pathKey);
            } catch (Exception e) {
                DebugUtils.logCrashFormat("when? %s : %s", pathKey, path);

                if (fallbackSvg == null) {
                    fallbackSvg = new Icon(SvgParser.parsePath("m 323.467,386.15913 -128.29394,34.39914 81.32519,46.95313 46.96875,-81.35227 z m 6.11631,3.53125 -46.96875,81.35226 81.35226,46.96875 -34.38351,-128.32101 z m -137.9842,36.99563 34.38351,128.32102 46.96876,-81.35226 -81.35227,-46.96876 z m 87.46857,50.5 -46.96875,81.35226 128.34808,-34.36788 -81.37933,-46.98438 z"));
                }

                ret = fallbackSvg;
            }
        }

        return ret;
    }

    public static void loadPaths(Context context, String file) {
        AssetManager am = context.getAssets();

        // Loads only when the map is empty; a read or parse failure leaves it empty, and once
        // every entry has been parsed and removed the map is empty again, so a later call re-reads
        // the file.
        if (paths == null || paths.isEmpty()) {
            try {
                paths = SvgParser.parsePathDefsFromAsset(am, file);
            } catch (SvgParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
}
