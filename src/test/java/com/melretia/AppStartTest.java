package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.melretia.presenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/** The start: the launcher hands on to the main screen, which opens on the wheel. Writes target/screens/first-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTheWheelPage() throws Exception {
        AppRun.settle();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        CdActivity main = Robolectric.buildActivity(CdActivity.class, next).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.root_fragment_placeholder);
        assertNotNull(page);
        assertEquals(SessionWheelFragment.class, page.getClass());
        File png = Screens.save(main, "first-screen");
        assertTrue(png.length() > 0);
    }
}
