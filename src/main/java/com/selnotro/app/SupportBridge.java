/*
 * Lets a WebView page reach one fixed HTTPS support server without choosing the destination
 * itself. JavaScript calls requestAsync or ownerCountAsync with a numeric id. A background thread
 * checks the input, calls transport and hands the JSON text to callback, which runs
 * window.ironSupportResponse on the WebView's thread. The owner route first fetches a nonce, then
 * signs it with the keystore key "iron-phone-identity". Any failure produces the same
 * unavailable() reply.
 */
package com.selnotro.app;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Exposes only fixed support/owner routes. JavaScript never chooses its destination. The server's
 * host, its certificate pin and the owner phone's key hash are the Java system properties
 * iron.support.host, iron.support.pin and iron.support.owner, defaulting to the values below.
 */
public final class SupportBridge {
    /**
     * These defaults apply only when the matching system property is unset. The property is read
     * on every use, so a later change takes effect on the next request.
     */
    private static final String HOST = "192.168.1.43";
    private static final String PIN = "8ab8578a1963697bd9aa453d65a99e16d6c4bd404f4630a87605e5fd651ca9a3";
    private static final String OWNER = "2dca97b0dfdf91635bb0c0dcd9724a27cc6a8086d177d1737ae4d0a31b00beb3";
    private final WebView web;
    public SupportBridge(WebView web) { this.web = web; }
    /**
     * Writes two lowercase hex digits per byte. The mask turns byte -1 into 255, which prints as
     * "ff".
     */
    private static String hex(byte[] v) { StringBuilder b = new StringBuilder(); for (byte x : v) b.append(String.format("%02x", x & 255)); return b.toString(); }
    /**
     * Produces 64 lowercase hex characters, the form compared against the pin and owner settings.
     */
    private static String hash(byte[] v) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(v)); }
    /**
     * load(null) is required before the Android keystore can be queried.
     */
    private KeyStore phoneStore() throws Exception { KeyStore s = KeyStore.getInstance("AndroidKeyStore"); s.load(null); return s; }
    /**
     * Compares the SHA-256 of the stored public key's encoded form with the owner setting. A
     * missing alias or any exception gives false.
     */
    @JavascriptInterface public boolean isOwner() { try { KeyStore s = phoneStore(); return s.containsAlias("iron-phone-identity") && System.getProperty("iron.support.owner", OWNER).equals(hash(s.getCertificate("iron-phone-identity").getPublicKey().getEncoded())); } catch (Exception e) { return false; } }
    /**
     * evaluateJavascript must run on the WebView's thread, hence post. quote turns id and data
     * into JS string literals. A failed call is dropped, so that id then gets no response.
     */
    private void callback(String id, String data) { web.post(() -> { try { web.evaluateJavascript("window.ironSupportResponse(" + JSONObject.quote(id) + "," + JSONObject.quote(data) + ")", null); } catch (Exception ignored) { } }); }
    @JavascriptInterface public void requestAsync(String id, String method, String token, String body) {
        // An invalid id returns before any thread starts, so the page receives no callback for it.
        if (id == null || !id.matches("[0-9]{1,12}")) return;
        // Each accepted id gets exactly one callback. For example, method "PUT", an uppercase
        // token or a body over 20000 chars all yield unavailable().
        new Thread(() -> { String out; try { if (!validMethod(method) || token == null || !token.matches("[0-9a-f]{64}") || body == null || body.length() > 20000) throw new Exception(); out = transport(method, "/messages", token, body, Collections.emptyMap()).toString(); } catch (Exception e) { out = unavailable(); } callback(id, out); }, "IRON-support").start();
    }
    @JavascriptInterface public void ownerCountAsync(String id) {
        if (id == null || !id.matches("[0-9]{1,12}")) return;
        // The same headers map carries X-Owner-Key to both the challenge and the signed request. A
        // non-ok challenge reply is passed through unchanged. The signed text joins the version
        // tag, nonce, method, path and body hash with newlines, so changing method or path here
        // changes what the server must verify.
        new Thread(() -> { String out; try { if (!isOwner()) throw new Exception(); String method = "GET", path = "/owner/count", body = ""; KeyStore s = phoneStore(); String key = Base64.encodeToString(s.getCertificate("iron-phone-identity").getPublicKey().getEncoded(), Base64.NO_WRAP); Map<String,String> headers = new HashMap<>(); headers.put("X-Owner-Key", key); JSONObject c = transport("GET", "/owner/challenge", null, "", headers); if (!c.getBoolean("ok")) { out = c.toString(); callback(id, out); return; } String nonce = c.getJSONObject("data").getString("nonce"); if (!nonce.matches("[0-9a-f]{64}")) throw new Exception(); String proof = "IRON-owner-v1\n" + nonce + "\n" + method + "\n" + path + "\n" + hash(body.getBytes("UTF-8")); Signature sg = Signature.getInstance("SHA256withECDSA"); sg.initSign((PrivateKey)s.getKey("iron-phone-identity", null)); sg.update(proof.getBytes("UTF-8")); headers.put("X-Owner-Nonce", nonce); headers.put("X-Owner-Signature", Base64.encodeToString(sg.sign(), Base64.NO_WRAP)); out = transport(method, path, null, body, headers).toString(); } catch (Exception e) { out = unavailable(); } callback(id, out); }, "IRON-owner-support").start();
    }
    /**
     * Only POST sends the body. A GET ignores it.
     */
    private static boolean validMethod(String m) { return "GET".equals(m) || "POST".equals(m); }
    /**
     * Status 0 separates this local failure from any real HTTP status.
     */
    private static String unavailable() { return "{\"ok\":false,\"status\":0,\"data\":{\"error\":\"Support is unavailable. Please open IRON admin on the PC and use the same Wi-Fi.\"}}"; }
    /**
     * Returns {ok, status, data}. For example, a 404 with body {"error":"x"} gives ok false,
     * status 404 and that data. A body that is empty or not a JSON object throws.
     */
    private JSONObject transport(String method, String p, String token, String body, Map<String,String> headers) throws Exception {
        HttpsURLConnection c = null;
        try {
            // Trust rests only on the leaf certificate: its DER SHA-256 must equal the pin setting
            // and it must be within its validity dates. Issuers are never checked, so a reissued
            // server certificate also needs a new PIN.
            X509TrustManager tm = new X509TrustManager() { public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException(); } public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { try { if (chain == null || chain.length == 0) throw new Exception(); chain[0].checkValidity(); if (!System.getProperty("iron.support.pin", PIN).equals(hash(chain[0].getEncoded()))) throw new Exception(); } catch (Exception e) { throw new CertificateException("Support server identity did not match"); } } public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; } };
            // This trust manager applies only to this context, not to other connections.
            SSLContext context = SSLContext.getInstance("TLS"); context.init(null, new TrustManager[] { tm }, new SecureRandom());
            // The hostname must be exactly the host setting and redirects are refused, so a request
            // cannot leave the configured server.
            String host = System.getProperty("iron.support.host", HOST);
            // The host is read once, so the URL and the verifier match the same value. Port 8443
            // is fixed. The timeouts are 8 s to connect and 10 s to read.
            c = (HttpsURLConnection) new URL("https://" + host + ":8443" + p).openConnection(); c.setSSLSocketFactory(context.getSocketFactory()); c.setHostnameVerifier((name, session) -> host.equals(name)); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestMethod(method);
            // Only /messages sends a token; the owner route passes null.
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Accept", "application/json"); for (Map.Entry<String,String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if ("POST".equals(method)) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8"); try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); } }
            // The size is checked before each write. For example, at 1,046,000 bytes a further
            // 4096-byte read would pass the 1 MiB cap, so it throws.
            int s = c.getResponseCode(); try (InputStream in = s >= 200 && s < 300 ? c.getInputStream() : c.getErrorStream()) { ByteArrayOutputStream b = new ByteArrayOutputStream(); if (in != null) { byte[] k = new byte[4096]; for (int n; (n = in.read(k)) != -1;) { if (b.size() + n > 1024 * 1024) throw new Exception(); b.write(k, 0, n); } } return new JSONObject().put("ok", s >= 200 && s < 300).put("status", s).put("data", new JSONObject(b.toString("UTF-8"))); }
        } finally { if (c != null) c.disconnect(); }
    }
}
