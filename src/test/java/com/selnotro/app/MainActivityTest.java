/*
 * Starts MainActivity and checks that it loads index.html from the appassets host, that the loader
 * serves that URL as HTML containing the support callback, and that each of the nine bridge names
 * is attached.
 */
package com.selnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.selnotro.stubs.Phone;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePageThroughTheAssetLoaderWithEveryBridge() throws Exception {
        MainActivity activity = Phone.start().get();
        WebView web = Phone.web(activity);
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());
        // The response comes from the WebViewAssetLoader set up in onCreate, so its MIME type and
        // body are those of the bundled asset.
        WebResourceResponse page = Phone.request(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(true, html.contains("window.ironSupportResponse"));
        // IronSupport is in this list, so this test expects BuildConfig.SUPPORT_NAS_ENABLED to be
        // true in the test build.
        for (String name : new String[]{"IronLicence", "IronPush", "IronTester", "IronPlayBilling", "IronSupport", "IronNfc", "IronMusic", "IronProgress", "IronUpdates"})
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        assertEquals(OfflineLicence.class, shadowOf(web).getJavascriptInterface("IronLicence").getClass());
    }
}
