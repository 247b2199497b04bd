/*
 * Robolectric tests of moving files in and out of the app: music imported through the document
 * picker, then listed and served to the page, and progress backups written to and read from a
 * chosen document. Each test calls the IronMusic and IronProgress bridge objects as the page
 * would, answers the picker, and reads the app's answer from the last matching script the app
 * evaluated in the page. Setup and each callback lookup drain the recorded scripts, so a lookup
 * sees only what the steps since the previous one produced.
 */
package com.selnotro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.selnotro.stubs.Phone;
import com.selnotro.stubs.RecordingWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;
    private AudioLibrary music;
    private ProgressTransferBridge progress;

    @Before
    public void start() throws Exception {
        activity = Phone.start().get();
        music = Phone.bridge(activity, "IronMusic");
        progress = Phone.bridge(activity, "IronProgress");
        Phone.settle();
        // Discards the scripts recorded while the activity started, so the first callback lookup
        // finds only scripts caused by the test.
        RecordingWebView.take();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The argument list of the last page callback of this name. */
    private static JSONArray callback(String name) throws Exception {
        // Settling first lets the app finish pending work, so its callback script is recorded
        // before the scripts are taken.
        Phone.settle();
        JSONArray found = null;
        // take() empties the recording and a later match overwrites an earlier one, so the last
        // call of this name wins and null means none; the arguments run from after "(" (1
        // character) or "?.(" (3) to before the final character, so
        // window.ironMusicImportResult("main",{...}) becomes the array ["main",{...}].
        for (String script : RecordingWebView.take())
            if (script.contains("window." + name + "(") || script.contains("window." + name + "?.("))
                found = new JSONArray("[" + script.substring(script.lastIndexOf(name) + name.length() + (script.contains(name + "?.(") ? 3 : 1), script.length() - 1) + "]");
        return found;
    }

    private String picker() throws Exception {
        Phone.settle();
        // Peeks rather than takes, so the request stays pending for Phone.pick or receiveResult to
        // answer.
        return shadowOf(activity).peekNextStartedActivityForResult().intent.getAction();
    }

    /**
     * Counts by draining every started activity, so a later count never sees the same picker
     * again.
     */
    private int started() {
        int count = 0;
        while (shadowOf(activity.getApplication()).getNextStartedActivity() != null) count++;
        return count;
    }

    @Test
    public void importedMusicIsListedAndServedToThePage() throws Exception {
        byte[] song = "ID3 song".getBytes(StandardCharsets.UTF_8);
        music.importFiles("main");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker());
        Phone.pick(activity, file("Song.mp3", song), file("Run.ogg", new byte[]{1, 2, 3}), file("page.html", new byte[]{4}));
        // Argument 0 is the library name and argument 1 the result object with its imported and
        // failed counts.
        JSONObject result = callback("ironMusicImportResult").getJSONObject(1);
        assertEquals(3, result.getInt("imported"));
        JSONArray tracks = new JSONArray(music.getTracks("main"));
        assertEquals("Song.mp3", tracks.getJSONObject(0).getString("name"));
        WebResourceResponse served = Phone.request(Phone.web(activity), tracks.getJSONObject(0).getString("url"));
        assertEquals("audio/mpeg", served.getMimeType());
        assertArrayEquals(song, served.getData().readAllBytes());
        assertEquals("audio/mpeg", Phone.request(Phone.web(activity), tracks.getJSONObject(2).getString("url")).getMimeType());
        music.importFiles("main");
        // An empty file is reported as one failure rather than imported.
        Phone.pick(activity, file("empty.mp3", new byte[0]));
        assertEquals(1, callback("ironMusicImportResult").getJSONObject(1).getInt("failed"));
    }

    @Test
    public void theTestLibraryFallsBackToMainOnAnotherPhone() throws Exception {
        music.importFiles("test");
        Phone.pick(activity, file("Song.mp3", new byte[]{1}));
        // Importing into test reports main as the library, and both names then list the same
        // tracks.
        assertEquals("main", callback("ironMusicImportResult").getString(0));
        assertEquals(music.getTracks("main"), music.getTracks("test"));
    }

    @Test
    public void oneImportAtATimeFromContentOnlyAndTheIndexSurvivesAFailedWrite() throws Exception {
        music.importFiles("main");
        music.importFiles("main");
        Phone.settle();
        // Two back-to-back import calls open just one picker before it is answered.
        assertEquals(1, started());
        Phone.pick(activity, file("One.mp3", new byte[]{1}));
        callback("ironMusicImportResult");
        // A directory at the index's temporary path makes the next write of the track index fail.
        new File(activity.getFilesDir(), "music-main/tracks.tmp").mkdirs();
        music.importFiles("main");
        Phone.pick(activity, file("Two.mp3", new byte[]{2}));
        assertEquals(1, callback("ironMusicImportResult").getJSONObject(1).getInt("failed"));
        music.importFiles("main");
        // Answers the picker with a file: Uri instead of going through Phone.pick; that import is
        // reported as one failure.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("Three.mp3", new byte[]{3}))));
        assertEquals(1, callback("ironMusicImportResult").getJSONObject(1).getInt("failed"));
        // Only One.mp3 is listed: the failed imports left the index written by the first import
        // intact.
        JSONArray tracks = new JSONArray(music.getTracks("main"));
        assertEquals(1, tracks.length());
        assertEquals("One.mp3", tracks.getJSONObject(0).getString("name"));
    }

    @Test
    public void progressIsSavedToAndReadFromAChosenDocument() throws Exception {
        File backup = new File(folder.getRoot(), "backup.json");
        progress.exportProgress("{\"workouts\":[1]}");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker());
        Phone.pick(activity, backup);
        assertTrue(callback("ironProgressTransferResult").getString(0).startsWith("Progress backup saved."));
        assertEquals("{\"workouts\":[1]}", new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        progress.importProgress();
        Phone.pick(activity, backup);
        // Import hands the file's text back to the page through ironProgressImport, not through
        // the transfer result callback.
        assertEquals("{\"workouts\":[1]}", callback("ironProgressImport").getString(0));
        progress.importProgress();
        // Picking no files cancels the picker, which the app reports as a cancelled transfer.
        Phone.pick(activity);
        assertEquals("Progress transfer cancelled.", callback("ironProgressTransferResult").getString(0));
    }

    @Test
    public void progressTransfersRefuseOversizedBackupsAndNonContentDocuments() throws Exception {
        // 12 * 1024 * 1024 + 1 is 12,582,913 characters, one past 12 MiB; the export is refused
        // before any picker opens.
        progress.exportProgress("x".repeat(12 * 1024 * 1024 + 1));
        Phone.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        progress.importProgress();
        progress.importProgress();
        Phone.settle();
        assertEquals(1, started());
        // A file of the same 12,582,913 bytes is refused on import as well.
        Phone.pick(activity, file("big.json", new byte[12 * 1024 * 1024 + 1]));
        assertTrue(callback("ironProgressTransferResult").getString(0).startsWith("Could not transfer progress."));
        progress.importProgress();
        // A file: Uri, not a content document, is answered with the request to use the file
        // picker.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("backup.json", new byte[]{'{', '}'}))));
        assertEquals("Please choose a document from the file picker.", callback("ironProgressTransferResult").getString(0));
    }
}
