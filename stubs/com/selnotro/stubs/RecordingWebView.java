/*
 * Stand-in for the WebView's JavaScript engine under Robolectric: it keeps every script that the
 * app evaluates in the page (the window callbacks), in order, where Robolectric keeps the last.
 */
package com.selnotro.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) { SCRIPTS.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** The scripts evaluated since the last call. */
    public static List<String> take() {
        synchronized (SCRIPTS) {
            List<String> out = new ArrayList<>(SCRIPTS);
            SCRIPTS.clear();
            return out;
        }
    }
}
