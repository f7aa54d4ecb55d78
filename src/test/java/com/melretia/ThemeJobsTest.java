/*
 * Exercises themes end to end under Robolectric with native graphics. A theme archive is written
 * into the app's theme directory, chosen through Settings and the theme list, and then checked on
 * the main screen's countdown and in a saved screenshot. Other tests check how ThemeLoader reads
 * frame padding from a frame's file name and falls back first to the stored default theme and then
 * to theme_base. They also check how ThemeRequestSender reports success and failure against a
 * local ThemeServer. writeFileTheme builds each archive from the bundled theme_base.tth, and the
 * default theme and server URL property are restored in finally blocks.
 */
package com.melretia;

import static com.melretia.AppRun.page;
import static com.melretia.AppRun.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivio.common.CompatHelper;
import com.evvivio.util.AppPreferences;
import com.evvivio.util.ThemeRequestSender;
import com.melretia.model.SessionWrapper;
import com.melretia.model.ThemeLoader;
import com.melretia.model.ThemeWrapper;
import com.melretia.pb.PB;
import com.melretia.pb.PBL;
import com.melretia.presenter.R;
import com.melretia.stubs.ThemeServer;
import com.melretia.ui.Digit;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Choosing a theme, the theme archives and their fallback, the theme request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeJobsTest {

    /** Stops the countdowns a test left running, as the Stop button does, so the next test starts idle. */
    @After
    public void stopRunningCountdowns() {
        AppRun.stopRunningCountdowns();
    }


    /**
     * Background gradient colours written into the test themes; the chosen-theme test compares
     * them with the main screen's background and samples the top one in the screenshot.
     */
    private static final int SEA_TOP = 0xff003366;
    private static final int SEA_BOTTOM = 0xff006666;

    /**
     * Writes a theme as a download leaves it, art/themes/<id>.tth in the app's files: the asset
     * theme's digits with other colours and, when a frame name is given, the frame under that name.
     */
    private static void writeFileTheme(String id, String frameName) throws Exception {
        // The archive is written under CompatHelper.getCacheDir(); mkdirs creates the art/themes
        // path on first use and does nothing when it already exists.
        File dir = new File(CompatHelper.getCacheDir() + "/art/themes/");
        dir.mkdirs();
        // Copies the bundled archive entry by entry; both streams close at the end of the block,
        // which also finishes the written zip.
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("art/themes/theme_base.tth"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, id + ".tth")))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // Frame entries are renamed to the given name, whose "<x>x<y>_" prefix the loader
                // reads as padding, or left out entirely when no name is given.
                if (name.startsWith("frm/")) {
                    if (frameName == null) {
                        continue;
                    }
                    name = "frm/" + frameName;
                }
                out.putNextEntry(new ZipEntry(name));
                // def.pb is parsed up to the end of its zip entry and rewritten with two
                // background colours, a colour matrix built by ThemeLoader.colorToMatrix from a
                // single colour, and an action bar colour; every other field keeps the base's
                // value.
                if (name.equals("def.pb")) {
                    out.write(PB.ThemeDef.parseFrom(in).toBuilder()
                            .clearColorsBg().addColorsBg(SEA_TOP).addColorsBg(SEA_BOTTOM)
                            .clearColorMatrix().addAllColorMatrix(com.google.common.primitives.Floats.asList(ThemeLoader.colorToMatrix(0xff00ff80)))
                            .setColorActionBar(0xff004d40)
                            .build().toByteArray());
                } else {
                    // Any other entry is copied byte for byte up to the end of the current zip
                    // entry.
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Compares each row's theme_label text exactly. Only rows that exist as child views are
     * searched, so a row scrolled out of the list is not found.
     */
    private static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.theme_label);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void chosenThemeDrawsTheMainScreen() throws Exception {
        // The name 12x6_sea.9.png should give horizontal padding 12 and vertical padding 6,
        // checked once the countdown is drawn.
        writeFileTheme("sea", "12x6_sea.9.png");
        CdActivity main = startMain().get();

        // Settings, then "Theme": the theme list opens for a result.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu key opens Settings, and the second of simulated time lets its fragment appear
        // before the preference is looked up.
        AppRun.pass(Duration.ofSeconds(1));
        ((PreferenceFragmentCompat) page(main)).findPreference("select_theme").performClick();
        // The theme preference starts ThemeSelectionActivity for a result; Robolectric records the
        // request instead of launching it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ThemeSelectionActivity.class.getName(), request.intent.getComponent().getClassName());

        // The list activity is started by hand with the recorded intent, so it receives whatever
        // the settings screen put into that intent.
        ThemeSelectionActivity themes = Robolectric.buildActivity(ThemeSelectionActivity.class, request.intent).setup().get();
        AppRun.settle();
        Screens.save(themes, "theme-list");
        // The list is expected to be the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) themes.findViewById(android.R.id.content)).getChildAt(0);
        // The bundled theme_base must appear in the list alongside the theme written to files.
        rowWithText(list, "theme_base");
        rowWithText(list, "sea").performClick();
        AppRun.settle();
        // Tapping a row finishes the list activity with a result.
        assertTrue(themes.isFinishing());
        // Robolectric does not deliver the result by itself, so the list's result code and intent
        // are handed to main, which then handles them as a returned result.
        shadowOf(main).receiveResult(request.intent, shadowOf(themes).getResultCode(), shadowOf(themes).getResultIntent());
        AppRun.settle();
        // The chosen theme id is stored under default1.
        assertEquals("sea", AppPreferences.getString(AppPreferences.StringPref.default1));

        // Back on the main screen, a countdown started now is drawn in the chosen theme.
        main.onBackPressed();
        // Leaving Settings and letting a second pass returns to the countdown page.
        AppRun.pass(Duration.ofSeconds(1));
        SessionWheelFragment wheelPage = (SessionWheelFragment) page(main);
        SessionWrapper wheel = wheelPage.getSession();
        wheel.setInterval(10 * 60000L);
        long now = System.currentTimeMillis();
        wheel.setClickTs(now);
        // Same start of a ten-minute countdown as SystemJobsTest.startCountdown, done on the page
        // shown after leaving Settings.
        com.evvivio.util.SessionUtil.sendSessionMessageDelayed(22, 0, 0, null, now, wheel, 0, true);
        AppRun.pass(Duration.ofSeconds(3));

        // The page is fetched again so the checks use the fragment shown after the countdown
        // started.
        wheelPage = (SessionWheelFragment) page(main);
        ThemeWrapper theme = wheelPage.getSession().getTheme();
        assertEquals("sea", theme.getThemeId());
        assertEquals("sea", Digit.getLabel());
        assertEquals("12x6_sea.9.png", theme.themeName);
        // The frame name's 12x6 prefix gives framePaddingX 12 and framePaddingY 6.
        assertEquals(12, theme.framePaddingX);
        assertEquals(6, theme.framePaddingY);
        assertNotNull(theme.frameDrawable);
        GradientDrawable background = (GradientDrawable) wheelPage.rootLayout.getBackground();
        // The root background must be a gradient of exactly the two colours written into def.pb.
        assertArrayEquals(new int[]{SEA_TOP, SEA_BOTTOM}, background.getColors());

        File png = Screens.save(main, "theme-chosen");
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        Bitmap screen = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Pixel (600, 100) lies near the top of the screenshot, close to SEA_TOP. Its green and
        // blue bytes must each be within 15 of SEA_TOP's 0x33 and 0x66, which leaves room for the
        // blend towards SEA_BOTTOM; the failure message shows the pixel in hex.
        int top = screen.getPixel(600, 100);
        assertTrue(Integer.toHexString(top), Math.abs(((top >> 8) & 0xff) - 0x33) < 16 && Math.abs((top & 0xff) - 0x66) < 16);
    }

    @Test
    public void themeArchivesAndTheirFallback() throws Exception {
        AppRun.settle();
        writeFileTheme("lagoon", "12x6_lagoon.9.png");
        writeFileTheme("bare", null);
        // The stored default is kept and restored in finally, because this test overwrites it and
        // other tests read it.
        final String stored = AppPreferences.getString(AppPreferences.StringPref.default1);
        try {
            // A frame named "<x>x<y>_..." gives the padding; an archive without a frame has none.
            ThemeWrapper lagoon = ThemeLoader.getOrLoadTheme("lagoon");
            // The written archive is found in files rather than among the assets.
            assertEquals(ThemeWrapper.LOCATION.files, lagoon.location);
            assertEquals(12, lagoon.framePaddingX);
            assertEquals(6, lagoon.framePaddingY);
            ThemeWrapper bare = ThemeLoader.getOrLoadTheme("bare");
            // With its frm/ entries left out, bare has no frame name and zero padding.
            assertNull(bare.themeName);
            assertEquals(0, bare.framePaddingX);

            // A theme that is not there gives the chosen default, and a default that is gone the base.
            AppPreferences.getInstance().putString(AppPreferences.StringPref.default1, "lagoon");
            // An unknown id falls back to the theme named by default1 when that theme exists.
            assertEquals("lagoon", ThemeLoader.getOrLoadTheme("deleted_theme_1").getThemeId());
            AppPreferences.getInstance().putString(AppPreferences.StringPref.default1, "deleted_theme_2");
            // When default1 also names a missing theme, the loader falls back to theme_base.
            assertEquals("theme_base", ThemeLoader.getOrLoadTheme("deleted_theme_3").getThemeId());
        } finally {
            AppPreferences.getInstance().putString(AppPreferences.StringPref.default1, stored);
        }
    }

    @Test
    public void themeRequestIsAnsweredByTheThemeServer() throws Exception {
        AppRun.settle();
        // The callback records its outcome here; the anonymous class can only set a final holder,
        // and the second request overwrites the first result.
        final AtomicReference<String> outcome = new AtomicReference<>();
        ThemeRequestSender.RequestCallback<PBL.ThemeResponse> callback = new ThemeRequestSender.RequestCallback<PBL.ThemeResponse>() {
            @Override
            public void onSuccess(PBL.ThemeResponse response) {
                outcome.set("answer");
            }

            @Override
            public void onError() {
                outcome.set("error");
            }
        };
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = ThemeServer.start(0);
        // This system property points the request sender at the local server for the length of the
        // test.
        System.setProperty("melretia.themeServerUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // An empty default request is enough; settle runs the asynchronous request and its
            // callback.
            ThemeRequestSender.sendAsyncRequest(PBL.ThemeRequest.getDefaultInstance(), callback);
            AppRun.settle();
            assertEquals("answer", outcome.get());

            // With the server stopped the connection fails, so onError must replace the earlier
            // answer.
            server.stop(0);
            ThemeRequestSender.sendAsyncRequest(PBL.ThemeRequest.getDefaultInstance(), callback);
            AppRun.settle();
            assertEquals("error", outcome.get());
        } finally {
            server.stop(0);
            // Clearing the property in finally keeps other tests from sending requests to a port
            // that is no longer served.
            System.clearProperty("melretia.themeServerUrl");
        }
    }
}
