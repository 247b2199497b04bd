/*
 * Lets the web page save a progress JSON string to a document the user picks, or read one back,
 * through the system document picker. `exportProgress` keeps the payload and opens a
 * create-document picker, and `importProgress` opens an open-document picker. The host activity
 * must pass the picker's outcome to `result`, which reads or writes on a background thread. Each
 * outcome goes back to the page as a call to `window.ironProgressImport` or
 * `window.ironProgressTransferResult`. The `busy` flag allows one transfer at a time, and `finish`
 * clears it along with the held export.
 */
package com.selnotro.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ProgressTransferBridge {
    static final int EXPORT = 905;
    static final int IMPORT = 906;
    /**
     * 12 MiB, or 12,582,912. Export checks it against the string's character count and import
     * checks it against bytes read.
     */
    private static final int MAXIMUM = 12 * 1024 * 1024;
    private final Activity activity;
    private final WebView web;
    private String export;
    private boolean busy;

    ProgressTransferBridge(Activity activity, WebView web) { this.activity = activity; this.web = web; }

    @JavascriptInterface
    public void exportProgress(String raw) {
        // Oversized or null payloads are dropped with no callback to the page, and `busy` is left
        // unchanged.
        if (raw == null || raw.length() > MAXIMUM) return;
        activity.runOnUiThread(() -> {
            // A second request while a picker is open is ignored, so the first request's payload
            // stays in place.
            if (busy) return;
            busy = true;
            export = raw;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "IRON-progress-backup.json");
            try { activity.startActivityForResult(intent, EXPORT); }
            catch (ActivityNotFoundException ignored) { finish("No document picker is available."); }
        });
    }

    @JavascriptInterface
    public void importProgress() {
        activity.runOnUiThread(() -> {
            if (busy) return;
            busy = true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"});
            try { activity.startActivityForResult(intent, IMPORT); }
            catch (ActivityNotFoundException ignored) { finish("No document picker is available."); }
        });
    }

    /**
     * `request` must be `EXPORT` or `IMPORT`. Any value other than `EXPORT` takes the import path.
     */
    void result(int request, int result, Intent data) {
        // A result that arrives when no transfer is pending is reported rather than acted on.
        if (!busy) { finish("Please choose Export or Import again."); return; }
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            finish("Progress transfer cancelled.");
            return;
        }
        Uri uri = data.getData();
        // Only `content:` URIs are accepted, so the stream always comes through the content
        // resolver.
        if (!"content".equals(uri.getScheme())) { finish("Please choose a document from the file picker."); return; }
        // The payload is captured here because `finish` may clear the field on the UI thread while
        // the worker is running.
        String payload = export;
        new Thread(() -> {
            try {
                if (request == EXPORT) {
                    if (payload == null) throw new IllegalStateException("Export expired");
                    // Mode "wt" truncates an existing document, so a shorter backup leaves no
                    // trailing bytes from an older one.
                    try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IllegalStateException("Document unavailable");
                        output.write(payload.getBytes(StandardCharsets.UTF_8));
                    }
                    finish("Progress backup saved. Keep it private and import it in Iron Fitness Pro.");
                    return;
                }
                try (InputStream input = activity.getContentResolver().openInputStream(uri);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    if (input == null) throw new IllegalStateException("Document unavailable");
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The size is checked before each write. A file of exactly 12,582,912
                        // bytes passes, and one more byte fails.
                        if (output.size() + count > MAXIMUM) throw new IllegalArgumentException("Backup too large");
                        output.write(buffer, 0, count);
                    }
                    String raw = new String(output.toByteArray(), StandardCharsets.UTF_8);
                    // A successful import resets state itself instead of calling `finish`, so the
                    // page gets the data and no status message.
                    activity.runOnUiThread(() -> {
                        busy = false;
                        export = null;
                        // `JSONObject.quote` turns the text into a quoted JavaScript string
                        // literal. The `?.` call does nothing if the page has not defined the
                        // function.
                        if (!activity.isDestroyed()) web.evaluateJavascript("window.ironProgressImport?.("
                                + JSONObject.quote(raw) + ")", null);
                    });
                }
            } catch (Exception ignored) {
                // Every failure, including an oversized file or an expired export, ends up here
                // with one generic message.
                finish("Could not transfer progress. Check the file and available storage, then try again.");
            }
        }, "iron-progress-transfer").start();
    }

    private void finish(String message) {
        activity.runOnUiThread(() -> {
            busy = false;
            export = null;
            if (!activity.isDestroyed()) web.evaluateJavascript("window.ironProgressTransferResult?.("
                    + JSONObject.quote(message) + ")", null);
        });
    }
}
