/*
 * Robolectric tests of the app's update path. On the first resume the activity asks the release
 * server for a newer build, downloads it under a "Downloading IRON update" dialog, checks it and
 * opens the package installer on a content Uri of its own; a failed check shows a toast and starts
 * nothing. UpdateRelease.newer is then tested field by field on release JSON, and UpdateFile.copy
 * and matches on whole, short, long and altered downloads. Each test opens its own ReleaseServer
 * and stops it afterwards.
 */
package com.selnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selnotro.stubs.LocalHttps;
import com.selnotro.stubs.Phone;
import com.selnotro.stubs.ReleaseServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 64 lowercase hex characters, the shape of a SHA-256 digest, so the parsing tests pass the
     * hash check unless they alter it.
     */
    private static final String SHA = "ab".repeat(32);
    private ReleaseServer server;

    @Before
    public void open() throws Exception {
        server = new ReleaseServer();
        // Lets the app request package installs, so the update flow can reach the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stop() { server.stop(); }

    /**
     * Settling lets the first resume's check, download and verification run to completion before
     * the test looks.
     */
    private static MainActivity started() throws Exception {
        MainActivity activity = Phone.start().get();
        Phone.settle();
        return activity;
    }

    @Test
    public void theFirstResumeDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        server.open(ReleaseServer.APK);
        MainActivity activity = started();
        assertEquals("Downloading IRON update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.selnotro.app.updates", installer.getData().getAuthority());
        // Reading through the provider gives back exactly the bytes the server sent.
        try (var in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertTrue(Arrays.equals(Files.readAllBytes(ReleaseServer.APK.toPath()), in.readAllBytes()));
        }
    }

    @Test
    public void aDownloadThatFailsVerificationInstallsNothing() throws Exception {
        // An unsigned build of the release fails verification, so only the toast appears and no
        // installer starts.
        server.open(new File("target/release/unsigned/IRON-Fitness-v1.0.2.apk"));
        MainActivity activity = started();
        assertEquals("Could not download or verify the update. Try Check for updates in About.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aManualCheckSaysUpToDateOrUnreachable() throws Exception {
        server.open(new File("target/resources.ap_"));
        ActivityController<MainActivity> controller = Phone.start();
        AppUpdateChecker updates = Phone.bridge(controller.get(), "IronUpdates");
        // The first resume's own check runs first; a manual one made meanwhile would be dropped.
        Phone.settle();
        updates.checkNow();
        Phone.settle();
        assertEquals("IRON is up to date.", ShadowToast.getTextOfLatestToast());
        // With the server stopped, the next check cannot reach it.
        server.stop();
        // A notification's download_url asks for the same check.
        controller.newIntent(new Intent().putExtra("download_url", "https://updates.example/"));
        Phone.settle();
        assertEquals("Could not check for updates. Please try again when connected.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A release JSON that is valid for a phone at build 99, with build 100; the last put replaces
     * one field, so each call varies just that field.
     */
    private static String release(String key, Object value) throws Exception {
        return new JSONObject().put("package", "com.selnotro.app").put("build", 100).put("version", "1.0.2")
                .put("file", "IRON-Fitness-v1.0.2.apk").put("sha256", SHA).put("size", 10).put(key, value).toString();
    }

    /**
     * Passes when newer throws any Exception; fail throws AssertionError, an Error, which the
     * catch does not swallow.
     */
    private static void refused(String body) {
        try {
            UpdateRelease.newer(body, "com.selnotro.app", 99);
            fail(body);
        } catch (Exception expected) { }
    }

    @Test
    public void aReleaseIsCheckedFieldByField() throws Exception {
        // 100 MiB, 104,857,600 bytes, is accepted while one byte more is refused below, so the
        // size cap includes its bound.
        UpdateRelease release = UpdateRelease.newer(release("size", 100L * 1024 * 1024), "com.selnotro.app", 99);
        assertEquals(100, release.build);
        // The URL carries the build number, not the versioned file name.
        assertEquals("https://updates.example/download/IRON-Fitness.apk?build=100", release.downloadUrl());
        refused(release("package", "com.other.app"));
        // The replace makes build the double 100.0, which is refused although equal in value.
        refused(release("build", 100).replace("\"build\":100", "\"build\":100.0"));
        refused(release("build", "100"));
        refused(release("version", "1.0.2-beta"));
        // A file name whose version differs from the version field is refused.
        refused(release("file", "IRON-Fitness-v1.0.3.apk"));
        refused(release("sha256", SHA.toUpperCase()));
        refused(release("size", 0));
        refused(release("size", 100L * 1024 * 1024 + 1));
        // A build equal to or below the installed one is not refused but gives null: nothing to
        // update.
        assertNull(UpdateRelease.newer(release("build", 99), "com.selnotro.app", 99));
        assertNull(UpdateRelease.newer(release("build", 98), "com.selnotro.app", 99));
    }

    @Test
    public void onlyAWholeMatchingDownloadIsKept() throws Exception {
        byte[] apk = Files.readAllBytes(ReleaseServer.APK.toPath());
        String sha = LocalHttps.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        // The real digest and real length make this release match the served APK exactly.
        UpdateRelease release = UpdateRelease.newer(release("sha256", sha).replace("\"size\":10", "\"size\":" + apk.length), "com.selnotro.app", 99);
        // createTempFile creates the file, so its absence after a failed copy shows the copy
        // removed it.
        File target = File.createTempFile("update", ".apk");
        // One byte short, one byte long, and the right length with wrong contents (all zeros):
        // each must throw.
        for (byte[] body : new byte[][]{Arrays.copyOf(apk, apk.length - 1), Arrays.copyOf(apk, apk.length + 1), new byte[apk.length]}) {
            try {
                UpdateFile.copy(new ByteArrayInputStream(body), target, release, total -> { });
                fail();
            } catch (Exception expected) {
                assertFalse(target.exists());
            }
        }
        UpdateFile.copy(new ByteArrayInputStream(apk), target, release, total -> { });
        assertTrue(UpdateFile.matches(target, release));
        // matches rejects a changed file on disk, here one byte longer and zeroed.
        Files.write(target.toPath(), new byte[apk.length + 1]);
        assertFalse(UpdateFile.matches(target, release));
    }
}
