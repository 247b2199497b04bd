/*
 * JavaScript interface that gives the web page the tester-program state kept by `TesterAccess`.
 * Reads return the state as JSON text. Changes are pushed back through `emit`, which calls
 * `window.ironTesterChanged` on the UI thread. `close` stops those callbacks and shuts down the
 * worker once the page is torn down.
 */
package com.selnotro.app;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class TesterBridge {
    private final Activity activity; private final WebView web;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because `close` and the interface methods may run on different threads; WebView
     * calls JavaScript interface methods off the UI thread.
     */
    private volatile boolean closed;

    public TesterBridge(Activity activity, WebView web) { this.activity = activity; this.web = web; }

    /**
     * Reports to the page whether this build enables the tester program.
     */
    @JavascriptInterface public boolean isEnabled() { return BuildConfig.TESTER_PROGRAM_ENABLED; }
    @JavascriptInterface
    public String getState() {
        return TesterAccess.state(activity).toString();
    }

    private void emit(JSONObject state) {
        if (closed) return;
        activity.runOnUiThread(() -> {
            // Checked again because the posted task can run after `close` has been called.
            if (!closed) web.evaluateJavascript("window.ironTesterChanged?.(" + state.toString() + ")", null);
        });
    }

    @JavascriptInterface
    public void choose(boolean yes, String json) {
        // An enrolled user's choice is fixed, so the page just receives the current state again.
        if (TesterAccess.enrolled(activity)) {
            emit(TesterAccess.state(activity));
            return;
        }
        // `apply` updates the in-memory preferences at once, so the state built right after
        // already sees the new choice.
        TesterAccess.prefs(activity).edit().putString("choice", yes ? "yes" : "no").apply();
        if (yes) refresh(json);
        else emit(TesterAccess.state(activity));
    }
    @JavascriptInterface
    public void acknowledgeCompletion() {
        // Sets the flag that `state` reports as `completionSeen`.
        TesterAccess.prefs(activity).edit().putBoolean("completion-seen", true).apply();
    }

    @JavascriptInterface public void refresh(String json) { request(json, false); }
    @JavascriptInterface public void progress(String json) { request(json, true); }

    /**
     * Unless the bridge has been closed, hands the server request to the worker when the program
     * is enabled, and otherwise emits the current stored state.
     */
    private void request(String json, boolean progress) {
        if (closed) return;
        if (BuildConfig.TESTER_PROGRAM_ENABLED) worker.execute(() -> perform(json, progress));
        else emit(TesterAccess.state(activity));
    }

    private void perform(String json, boolean progress) {
        try {
            JSONObject in = new JSONObject(json);
            JSONObject body = new JSONObject();
            body.put("package", activity.getPackageName());
            body.put("device", new OfflineLicence(activity).getDeviceCode());
            body.put("name", in.optString("name", ""));
            body.put("platform", "Android");
            body.put("version", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            body.put("launch", in.optString("launch", ""));
            body.put("activeSeconds", in.optInt("activeSeconds", 0));
            if (in.has("events")) body.put("events", in.getJSONArray("events"));
            String path = !TesterAccess.enrolled(activity)
                    ? "/api/testers/enrol" : progress ? "/api/testers/progress" : "/api/testers/status";
            JSONObject result = PlayServerClient.call(path, body, "");
            if (result.optBoolean("accepted")) TesterAccess.save(activity, result);
            else if (result.optBoolean("full"))
                TesterAccess.prefs(activity).edit().putString("choice", "no").putBoolean("full", true).apply();
            JSONObject state = TesterAccess.state(activity);
            state.put("full", result.optBoolean("full"));
            if (result.has("remainingPlaces"))
                state.put("remainingPlaces", result.getInt("remainingPlaces"));
            emit(state);
        } catch (Exception ignored) {
            emit(TesterAccess.state(activity));
        }
    }
    /**
     * After this, no further state is pushed to the page, including tasks already posted.
     */
    public void close() { closed = true; worker.shutdownNow(); }
}
