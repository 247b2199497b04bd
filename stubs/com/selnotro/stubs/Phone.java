/*
 * Stand-in for the phone around the app under Robolectric: what its system does before the app
 * starts (the keystore, Firebase's start-up provider, the documents provider, NFC on), what
 * Firebase hands the app's messaging service, what its user answers to a permission request, what
 * its document picker answers, what its NFC reader reports and what its WebView does with a
 * request.
 */
package com.selnotro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.selnotro.app.IronMessagingService;
import com.selnotro.app.MainActivity;

import java.io.File;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

public final class Phone {
    private static final String IDENTITY = "iron-phone-identity";

    private Phone() { }

    /** The phone's side of a launch: its keystore and the providers, then the activity, resumed. */
    public static ActivityController<MainActivity> start() {
        PhoneKeyStore.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.selnotro.app.firebaseinitprovider");
        Documents.install();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        RecordingWebView.take();
        grant(false, Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Makes this phone the registered owner: its identity key (made now if it has none) is the one
     * whose hash the support setting names.
     */
    public static void makeOwner() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(IDENTITY)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(IDENTITY, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build());
            generator.generateKeyPair();
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(store.getCertificate(IDENTITY).getPublicKey().getEncoded());
        System.setProperty("iron.support.owner", LocalHttps.hex(hash));
    }

    /** The app's messaging service as Firebase starts it to hand on a message or a new token. */
    public static IronMessagingService messaging() {
        return Robolectric.buildService(IronMessagingService.class).create().get();
    }

    /** The user's answer to the app's newest permission request. */
    public static void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grant(allow, request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Sets these permissions as the phone's settings hold them. As on Android 13 and later for an
     * app that targets 33 or higher, the system allows the app's notifications only while
     * POST_NOTIFICATIONS is granted.
     */
    public static void grant(boolean allow, String... permissions) {
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        if (Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS))
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(allow);
    }

    /** The document picker's answer to the app's open request: these files, or a cancel if none. */
    public static void pick(Activity activity, File... files) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (files.length > 0) data.setData(Documents.uri(files[0]));
        if (files.length > 1) {
            ClipData clip = ClipData.newRawUri("", Documents.uri(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Documents.uri(files[i])));
            data.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request.intent, files.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, files.length > 0 ? data : null);
    }

    public static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that the activity gave its page under this name. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(Activity activity, String name) {
        return (T) shadowOf(web(activity)).getJavascriptInterface(name);
    }

    /** Holds the chip to the phone: its reader reports the chip's tag. */
    public static void hold(Activity activity, Ntag215Chip chip) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(chip.tag());
    }

    /**
     * Runs the main looper until it and the app's own threads have nothing left to do, as time
     * passes on a phone; each pass ends with between.
     */
    public static void settle(Runnable between) throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        for (int quiet = 0; quiet < 3 && System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            between.run();
            quiet = appBusy() ? 0 : quiet + 1;
        }
    }

    public static void settle() throws InterruptedException { settle(() -> { }); }

    private static boolean appBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("com.selnotro.app.")) return true;
        return false;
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
