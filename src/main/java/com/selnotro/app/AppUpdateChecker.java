/*
 * Checks a remote release manifest for a newer build, downloads that APK into the cache, verifies
 * it against the installed package and hands it to the system installer. resume() drives the flow:
 * it retries an install that is waiting, offers a pending release and starts an automatic check at
 * most once a minute. check() and download() do their network work on background threads and post
 * results back to the UI thread, where every field except cancelled and checking is read and
 * written. The owner is expected to call resume(), pause() and close() from the activity
 * lifecycle.
 */
package com.selnotro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class AppUpdateChecker {
    private static final String MANIFEST = "https://releases.example/android-release.json";
    private final Activity activity;
    /**
     * Keeps manifest requests from overlapping; it is cleared only on the UI thread once a result
     * has been handled.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private AlertDialog dialog;
    /**
     * Volatile because the dialog sets it on the UI thread while the download thread polls it.
     */
    private volatile boolean cancelled;
    /**
     * waitingForPermission marks a trip to the unknown-sources settings screen; installerLaunched
     * stops the same file from being offered again on every resume.
     */
    private boolean resumed, waitingForPermission, downloading, installerLaunched, checked;
    private long lastCheck;
    /**
     * Last build offered automatically; it starts at 0, so the first pending release is always
     * offered.
     */
    private int promptedBuild;
    private UpdateRelease pending;
    /**
     * Verified APK that is waiting to be installed; while it is non-null, showPending() starts no
     * new download.
     */
    private File readyFile;

    AppUpdateChecker(Activity activity) { this.activity = activity; }

    void resume() {
        resumed = true;
        if (waitingForPermission) {
            waitingForPermission = false;
            // If the permission is still missing, only a toast is shown, and the user must ask
            // again through checkNow().
            if (activity.getPackageManager().canRequestPackageInstalls()) installReady();
            else Toast.makeText(activity, "Allow IRON updates in Android settings, then use Check for updates.", Toast.LENGTH_LONG).show();
        } else if (readyFile != null && !installerLaunched) installReady();
        // Offers a release that an earlier check found while the activity was in the background.
        showPending(false);
        long now = SystemClock.elapsedRealtime();
        // The first resume always checks, and later ones check only after 60 s on the monotonic
        // clock. With a last check at 10,000 ms, a resume at 65,000 skips (55,000 < 60,000) and a
        // resume at 70,000 checks.
        if (!checked || now - lastCheck >= 60_000L) {
            checked = true;
            lastCheck = now;
            check(false);
        }
    }

    void pause() { resumed = false; }

    @JavascriptInterface
    public void checkNow() {
        // JavaScript calls arrive off the UI thread. When a file is already ready, clearing
        // installerLaunched lets an explicit request reopen the installer even after "Later".
        activity.runOnUiThread(() -> {
            if (readyFile != null) {
                installerLaunched = false;
                installReady();
            } else check(true);
        });
    }

    private void check(boolean manual) {
        // A second call made while a check is running is dropped, including a manual one, which
        // then shows no toast.
        if (!checking.compareAndSet(false, true)) return;
        new Thread(() -> {
            UpdateRelease result = null;
            boolean unavailable = false;
            HttpsURLConnection c = null;
            try {
                c = (HttpsURLConnection) new URL(MANIFEST).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                // Redirects are not followed, so any 3xx reply fails the HTTP_OK test and counts
                // as unavailable.
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setRequestProperty("User-Agent", "IRON-update/" + BuildConfig.VERSION_NAME);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException();
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Caps the manifest at 8192 bytes. With 8,000 bytes already read, a
                        // 1,024-byte chunk gives 9,024 > 8192, and the throw marks the check
                        // unavailable.
                        if (out.size() + n > 8192) throw new IllegalStateException();
                        out.write(buffer, 0, n);
                    }
                    // Decoded as UTF-8. A non-null result is treated as a release to offer, and
                    // null means there is nothing newer.
                    result = UpdateRelease.newer(new String(out.toByteArray(), StandardCharsets.UTF_8), BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE);
                }
            } catch (Exception ignored) { unavailable = true; }
            finally { if (c != null) c.disconnect(); }
            UpdateRelease release = result;
            boolean isUnavailable = unavailable;
            activity.runOnUiThread(() -> {
                // Reset before the lifecycle test so that a finishing activity still releases the
                // guard.
                checking.set(false);
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (release != null) {
                    pending = release;
                    showPending(manual);
                } else if (manual && resumed) {
                    // Only manual checks made while in the foreground report back; an automatic
                    // failure stays silent.
                    Toast.makeText(activity, isUnavailable
                            ? "Could not check for updates. Please try again when connected."
                            : "IRON is up to date.", Toast.LENGTH_LONG).show();
                }
            });
        }, "iron-update-check").start();
    }

    private void showPending(boolean manual) {
        // Starts nothing while in the background, while a download runs, or while a verified file
        // waits.
        if (!resumed || pending == null || downloading || readyFile != null || activity.isFinishing() || activity.isDestroyed()) return;
        // Automatic passes never offer the same build twice; a manual check bypasses this.
        if (!manual && promptedBuild == pending.build) return;
        promptedBuild = pending.build;
        download(pending);
    }

    private void download(UpdateRelease release) {
        downloading = true;
        // Cleared because close() or an earlier "Later" may have left it true.
        cancelled = false;
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setPadding(32, 16, 32, 16);
        // "Later" and back only set cancelled, and the worker acts on it at its next progress
        // callback or check.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Downloading IRON update")
                .setMessage("Version " + release.version + " (" + release.build + "). Android will ask you to confirm installation.")
                .setView(bar)
                .setNegativeButton("Later", (d, w) -> cancelled = true)
                .setOnCancelListener(d -> cancelled = true)
                .create();
        dialog.show();
        new Thread(() -> {
            File dir = new File(activity.getCacheDir(), "updates");
            File part = null;
            HttpsURLConnection c = null;
            File ready = null;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                // The name is keyed by build and hash so that a file kept from an earlier attempt
                // can be reused through UpdateFile.matches() without downloading again.
                ready = new File(dir, "iron-" + release.build + "-" + release.sha256 + ".apk");
                if (!UpdateFile.matches(ready, release)) {
                    // The temporary file sits in the same directory so that the move below stays
                    // inside one folder.
                    part = File.createTempFile("iron-download-", ".part", dir);
                    c = (HttpsURLConnection) new URL(release.downloadUrl()).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    c.setInstanceFollowRedirects(false);
                    c.setRequestProperty("User-Agent", "IRON-update/" + BuildConfig.VERSION_NAME);
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                    // The one-element array lets the lambda keep the last percent, so the UI is
                    // updated only when the whole percent changes. Example: total 1,010,000 of
                    // size 2,000,000 gives 101,000,000 / 2,000,000 = 50.
                    long[] last = {-1};
                    try (InputStream in = c.getInputStream()) {
                        UpdateFile.copy(in, part, release, total -> {
                            // Cancellation is signalled by throwing from the progress callback.
                            if (cancelled) throw new IOException();
                            long percent = total * 100L / release.size;
                            if (percent != last[0]) {
                                last[0] = percent;
                                activity.runOnUiThread(() -> bar.setProgress((int) percent));
                            }
                        });
                    }
                    if (cancelled) throw new IOException();
                    // Replaces a stale file that failed matches(). part is nulled so the finally
                    // block does not delete the moved file.
                    Files.move(part.toPath(), ready.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    part = null;
                }
                // A reused cached file is verified too, not only a fresh download.
                verifyIdentity(ready, release);
                // Any exception in this chain, cancellation included, leaves ready null, which
                // counts as failure.
                if (cancelled) throw new IOException();
            } catch (Exception exception) { ready = null; }
            finally {
                if (c != null) c.disconnect();
                if (part != null) //noinspection ResultOfMethodCallIgnored
                    part.delete();
            }
            File downloaded = ready;
            activity.runOnUiThread(() -> {
                // Cleared before the lifecycle test so that a later resume can start again.
                downloading = false;
                if (activity.isDestroyed() || activity.isFinishing()) return;
                if (dialog != null) dialog.dismiss();
                // If not resumed, the stored file is installed on the next resume().
                if (downloaded != null && !cancelled) {
                    readyFile = downloaded;
                    installerLaunched = false;
                    if (resumed) installReady();
                } else if (!cancelled && resumed) {
                    Toast.makeText(activity, "Could not download or verify the update. Try Check for updates in About.", Toast.LENGTH_LONG).show();
                }
            });
        }, "iron-update-download").start();
    }

    /**
     * Reads the archive's own package info and requires the package name, version name and version
     * code to match the manifest. The code must also be higher than the running build, and the set
     * of signers must equal the installed app's. Any mismatch throws, and download() treats that
     * as failure.
     */
    private void verifyIdentity(File file, UpdateRelease release) throws Exception {
        PackageManager pm = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo incoming = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        if (incoming == null || !activity.getPackageName().equals(incoming.packageName) || !release.version.equals(incoming.versionName))
            throw new IOException();
        // Android P and later expose a long version code; earlier versions use the int field.
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? incoming.getLongVersionCode() : incoming.versionCode;
        // With VERSION_CODE 99, a manifest build of 100 with an archive code of 100 passes, while
        // an archive code of 99 fails.
        if (code != release.build || code <= BuildConfig.VERSION_CODE
                || !signers(incoming).equals(signers(installed))) throw new IOException();
    }

    /**
     * Hashes each signer certificate with SHA-256, and Arrays.toString lets the set compare
     * contents regardless of order. Missing or empty signatures throw.
     */
    private Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length == 0) throw new IOException();
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) result.add(Arrays.toString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    private void installReady() {
        if (!resumed || readyFile == null || installerLaunched || activity.isFinishing() || activity.isDestroyed()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Avoids stacking a second prompt over one that is already showing.
            if (dialog != null && dialog.isShowing()) return;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Allow IRON updates")
                    .setMessage("In Android settings, allow IRON to install its downloaded updates. Android will ask you to confirm each installation.")
                    .setPositiveButton("Open settings", (d, w) -> {
                        try {
                            // Set before leaving for settings so that resume() retries the install
                            // on return, and reset if no settings screen exists.
                            waitingForPermission = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException unavailable) {
                            waitingForPermission = false;
                            Toast.makeText(activity, "Open Android Settings to allow IRON updates.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Later", (d, w) -> installerLaunched = true)
                    .setOnCancelListener(d -> installerLaunched = true)
                    .create();
            dialog.show();
            return;
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".updates".
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", readyFile);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before launching so that a resume caused by the installer returning does not
            // launch it again; reset if the launch fails.
            installerLaunched = true;
            activity.startActivity(intent);
        } catch (Exception unavailable) {
            installerLaunched = false;
            Toast.makeText(activity, "Android could not open the update installer. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting cancelled makes a running download discard its result at the worker's next check.
     */
    void close() {
        resumed = false;
        cancelled = true;
        if (dialog != null) dialog.dismiss();
    }
}
