/*
 * Stand-in for the phone around the app under Robolectric: what its system does before the app
 * starts (the keystore, Firebase's start-up provider) and what its WebView does with a request.
 */
package com.selnotro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.selnotro.app.MainActivity;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class Phone {
    private Phone() { }

    /** The phone's side of a launch: its keystore and Firebase's provider, then the activity, resumed. */
    public static ActivityController<MainActivity> start() {
        PhoneKeyStore.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.selnotro.app.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A GET request for url as the WebView makes it, through the activity's WebViewClient. */
    public static WebResourceResponse request(WebView web, String url) {
        Uri uri = Uri.parse(url);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
