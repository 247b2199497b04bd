/*
 * Stand-in for the release servers releases.example and updates.example, which AppUpdateChecker
 * asks: HTTPS on this machine at port 443 (stubs/hosts points both names here) with its own
 * certificate, which open() has the host's HTTPS client trust. It holds one APK and serves
 * /android-release.json computed from it (aapt's reading of its package, build and version, its
 * SHA-256 and size) and the APK itself at /download/IRON-Fitness.apk?build=N.
 */
package com.selnotro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class ReleaseServer extends LocalHttps {
    /** What the build makes: the release APK and the key that signed it. */
    public static final File APK = new File("target/release/IRON-Fitness-v1.0.2.apk"), SIGNER = new File("target/release/signer.p12");
    private volatile File apk;

    public ReleaseServer() throws Exception {
        super(443, "releases.example", "updates.example");
        server.createContext("/android-release.json", exchange -> {
            try { json(exchange, 200, release().toString()); }
            catch (Exception unreadable) { json(exchange, 500, "{\"error\":\"The release APK cannot be read.\"}"); }
        });
        server.createContext("/download/IRON-Fitness.apk", this::download);
    }

    /**
     * Serves this APK, has the host's HTTPS client trust this server, and gives the installed app
     * the release signer, as the build that is installed was signed with it too.
     */
    public ReleaseServer open(File apk) throws Exception {
        this.apk = apk;
        start();
        HttpsURLConnection.setDefaultSSLSocketFactory(trust().getSocketFactory());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(SIGNER)) { keys.load(in, "iron-release".toCharArray()); }
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        installed.signingInfo = new SigningInfo();
        shadowOf(installed.signingInfo).setSignatures(new Signature[]{new Signature(keys.getCertificate("iron").getEncoded())});
        return this;
    }

    /** Serves another APK from now on. */
    public void serve(File apk) { this.apk = apk; }

    JSONObject release() throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher found = Pattern.compile("package: name='([^']*)' versionCode='([0-9]+)' versionName='([^']*)'").matcher(badging);
        if (!found.find()) throw new IOException("Not an APK: " + apk);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        return new JSONObject().put("package", found.group(1)).put("build", Long.parseLong(found.group(2)))
                .put("version", found.group(3)).put("file", "IRON-Fitness-v" + found.group(3) + ".apk")
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes))).put("size", bytes.length);
    }

    private void download(HttpExchange exchange) throws IOException {
        long build;
        try { build = release().getLong("build"); }
        catch (Exception unreadable) { json(exchange, 500, "{\"error\":\"The release APK cannot be read.\"}"); return; }
        if (!("build=" + build).equals(exchange.getRequestURI().getQuery())) json(exchange, 404, "{\"error\":\"No such build.\"}");
        else send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }
}
