/*
 * The app's one screen: a WebView that shows the bundled page through WebViewAssetLoader and gives
 * it each bridge under its JavaScript name. It hands the bridges the activity lifecycle, the
 * document pickers' results and what the opening intent asks for.
 */
package com.selnotro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

/**
 * Each bridge is kept in a field so that the lifecycle and result callbacks below reach the same
 * instances the page was given.
 */
public final class MainActivity extends Activity {
    private PushBridge push;
    private TesterBridge tester;
    private PlayBillingBridge billing;
    private NfcWriterBridge nfc;
    private AudioLibrary music;
    private ProgressTransferBridge progress;
    private AppUpdateChecker updates;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The WebView is built in code and becomes the whole content view, so there is no layout
        // file behind this screen.
        WebView web = new WebView(this);
        // The page calls the bridges from script, so the named interfaces added below are usable
        // only with JavaScript on; DOM storage lets the page keep its own data in localStorage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        push = new PushBridge(this);
        tester = new TesterBridge(this, web);
        billing = new PlayBillingBridge(this, web);
        nfc = new NfcWriterBridge(this, web);
        music = new AudioLibrary(this, web);
        progress = new ProgressTransferBridge(this, web);
        updates = new AppUpdateChecker(this);
        // /music/ serves the imported tracks whose URLs AudioLibrary.getTracks hands the page.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/music/", music).build();
        // Every resource request passes through the loader; a URL outside the appassets host or
        // the /assets/ and /music/ paths gets null back, and the WebView then loads it itself.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return loader.shouldInterceptRequest(request.getUrl());
            }
        });
        // The licence bridge is not kept in a field because no callback here needs it.
        web.addJavascriptInterface(new OfflineLicence(this), "IronLicence");
        web.addJavascriptInterface(push, "IronPush");
        web.addJavascriptInterface(tester, "IronTester");
        web.addJavascriptInterface(billing, "IronPlayBilling");
        // The page sees no IronSupport object unless BuildConfig.SUPPORT_NAS_ENABLED is true, so
        // it has to cope with that name being absent.
        if (BuildConfig.SUPPORT_NAS_ENABLED) web.addJavascriptInterface(new SupportBridge(web), "IronSupport");
        web.addJavascriptInterface(nfc, "IronNfc");
        web.addJavascriptInterface(music, "IronMusic");
        web.addJavascriptInterface(progress, "IronProgress");
        web.addJavascriptInterface(updates, "IronUpdates");
        // All interfaces are added before loadUrl, so the first page load already sees every name.
        setContentView(web);
        push.start();
        // The intent is handled before the page loads, so a messages flag set by a notification
        // tap is already stored when the page starts.
        open(getIntent());
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent would still return the launch intent rather than
        // this one.
        setIntent(intent);
        open(intent);
    }

    /**
     * A notification's tap: screen=messages is kept for PushBridge.consumeMessageOpen, and a
     * download_url asks for an update check.
     */
    private void open(Intent intent) {
        // Only the flag is set here; PushTest shows PushBridge.consumeMessageOpen then reports it
        // as true once and false after that.
        if ("messages".equals(intent.getStringExtra("screen")))
            getSharedPreferences("iron-push", MODE_PRIVATE).edit().putBoolean("open-messages", true).apply();
        // Only the presence of download_url matters; its value is not read here.
        if (intent.getStringExtra("download_url") != null) updates.checkNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
        nfc.resume();
        billing.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        nfc.pause();
        // The bridges pause before super.onPause, the reverse of onResume, where super runs first.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        tester.close();
        billing.close();
        updates.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results are routed by request code: 903 goes to the music import, the two
        // ProgressTransferBridge codes go to progress, and any other code is ignored.
        if (request == 903) music.importResult(result, data);
        else if (request == ProgressTransferBridge.EXPORT || request == ProgressTransferBridge.IMPORT) progress.result(request, result, data);
    }
}
