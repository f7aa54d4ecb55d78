/*
 * Exercises the .tly file round trip: a session is started, stopped, labelled and exported through
 * a row menu of the real app, the file it writes is read back as a gzip-compressed SessionPb, and
 * the same file is then opened by the file screen and saved into the database. The export helper
 * reuses the list steps of ListJobsTest and leaves the exported session in a field that the
 * open-and-save test reads afterwards. Native graphics mode lets the views render, so the open
 * screen can be saved as a picture.
 */
package com.melretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionWrapper;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

/** Export a session to a .tly file and open such a file with the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest {

    /**
     * Set by export from the session cache after the second Export, so it holds the session with
     * its new label and its plan key; null until export has run.
     */
    private SessionWrapper exported;

    /** A stopped, labelled session exported from its row menu; returns the folder of the file. */
    private File export(String label, long millis) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CdActivity main = ListJobsTest.startApp();
        SessionWrapper sw = ListJobsTest.startCountdown(main, millis);
        ListJobsTest.stopFromTheHomeList(main, sw);
        ListJobsTest.rename(ListJobsTest.row(ListJobsTest.tab(main, 14), sw), label);
        ListJobsTest.menu(ListJobsTest.row(ListJobsTest.tab(main, 14), sw), true);
        ListJobsTest.pick("Export");
        // the first time the app asks for the storage permission and writes nothing
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        // Only the folder is returned, and callers add the file name to it, so the test rather
        // than export decides which name it expects.
        File folder = new File(Environment.getExternalStorageDirectory(), "MelreTia");
        assertFalse(folder.exists());

        // Granting on the shadow and then delivering the result with the same request code 123 is
        // what the system does after the user accepts: the app's handler sees the result, and
        // later permission checks see the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The first pick closed the menu, so the row is looked up again and its long-press menu
        // reopened for a second Export, which now writes the file.
        ListJobsTest.menu(ListJobsTest.row(ListJobsTest.tab(main, 14), sw), true);
        ListJobsTest.pick("Export");
        // Re-read by start time after the export, so the field holds the cached session as it now
        // stands; the open test counts stored sessions by its plan key.
        exported = SessionCache.getSessionOrNull(sw.getStartTime());
        return folder;
    }

    /**
     * An exported file is one gzip stream holding a single SessionPb; try-with-resources closes
     * both streams even when parsing throws.
     */
    private static PB.SessionPb read(File file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return PB.SessionPb.parseFrom(in);
        }
    }

    /**
     * ACTION_VIEW with a file Uri is how another app hands a file over; setup runs create, start
     * and resume, and settle lets the screen finish reading before callers look at its views.
     */
    private static CdOpenFile open(File file) {
        CdOpenFile screen = Robolectric.buildActivity(CdOpenFile.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        AppRun.settle();
        return screen;
    }

    /** Stored sessions of the plan that are not running. */
    private static int stoppedSessionsOf(long pbKey) {
        return SessionDatabase.getInstance().getSessionFlags(pbKey)[0];
    }

    @Test
    public void exportWritesTheSessionWithItsOperationsIntoATlyFile() throws Exception {
        // Ten minutes and eight seconds is a length no other test uses, so this session gets a
        // plan of its own.
        File folder = export("Team talk: Q&A", 10 * 60000L + 8000);
        // The expected name is the category, an underscore, then the label with each run of spaces
        // and punctuation turned into one underscore: "Team talk: Q&A" becomes Team_talk_Q_A.
        File file = new File(folder, "Presenter_Team_talk_Q_A.tly");
        assertTrue(file.getPath(), file.exists());
        PB.SessionPb pb = read(file);
        assertEquals("Team talk: Q&A", pb.getSessionLabel());
        assertEquals("Presenter", pb.getCategory());
        assertEquals(10 * 60000L + 8000, pb.getSessionTimeDef().getDurationByFields().getMilliseconds());
        // each event carries its operation instead of a local operation id
        assertTrue(pb.getEndEvent().hasShareOperation());
        assertFalse(pb.getEndEvent().hasOpId());
        assertTrue(pb.getMidEventCount() > 0);
        for (PB.EventActionsPb event : pb.getMidEventList()) {
            assertTrue(event.hasShareOperation());
            assertFalse(event.hasOpId());
        }
    }

    @Test
    public void anExportedFileOpensWithItsPreviewAndSaveStoresIt() throws Exception {
        File file = new File(export("Debate night", 10 * 60000L + 9000), "Presenter_Debate_night.tly");
        // Counted before the file is opened, because Save adds a stopped session to this same plan
        // rather than storing a new plan.
        int before = stoppedSessionsOf(exported.getPbKey());

        CdOpenFile screen = open(file);
        Screens.save(screen, "open-file");
        assertEquals("Presenter", ((TextView) screen.findViewById(R.id.file_description)).getText().toString());
        assertEquals("Debate night", ((TextView) screen.findViewById(R.id.file_label)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save).getVisibility());

        screen.findViewById(R.id.save).performClick();
        AppRun.settle();
        // Save closes the screen once the session is stored.
        assertTrue(screen.isFinishing());
        // the same plan, so the same stored plan, with one more session
        assertEquals(before + 1, stoppedSessionsOf(exported.getPbKey()));
    }

    @Test
    public void anUnreadableFileShowsTheErrorAndNoSave() throws Exception {
        AppRun.settle();
        // The cache directory needs no storage permission; the bytes written are plain text, not
        // gzip data, so reading them has to fail.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.tly");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a session".getBytes("UTF-8"));
        }
        CdOpenFile screen = open(file);
        assertEquals("Error reading file :(", ((TextView) screen.findViewById(R.id.file_description)).getText().toString());
        // The save button stays in the layout but is hidden, so nothing can be stored from a file
        // that failed to read.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.save).getVisibility());
    }
}
