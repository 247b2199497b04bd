/*
 * Sends signed JSON POST requests to the app's purchase server. call accepts only a fixed set of
 * API paths, posts the body with an optional bearer session and parses a size-limited JSON
 * response. authenticate adds headers signed with the Android Keystore key under
 * "iron-phone-identity", which must already exist. Any failure, including an unknown path, a
 * non-200 status, an oversized body or bad JSON, reaches the caller as an exception.
 */
package com.selnotro.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PlayServerClient {
    static JSONObject call(String path, JSONObject request, String session) throws Exception {
        // The path allowlist is checked before any connection is opened.
        if (!Arrays.asList("/api/play/verify", "/api/play/challenge", "/api/play/session",
                "/api/play/signout", "/api/play/restore", "/api/play/referrals/status", "/api/play/referrals/claim",
                "/api/testers/enrol", "/api/testers/status", "/api/testers/progress").contains(path)) throw new Exception();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://workout-app.example" + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx response is a non-200 status and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // An empty session sends no Authorization header.
            if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
            byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
            // Headers must be set before the body is written, and the signature covers exactly
            // these bytes.
            authenticate(connection, bytes, path);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2_048]; int n;
                while ((n = input.read(buffer)) != -1) {
                    // Responses are capped at 20,000 bytes; after 19,000 bytes a further
                    // 2,048-byte read would make 21,048 and throw.
                    if (response.size() + n > 20_000) throw new Exception();
                    response.write(buffer, 0, n);
                }
            }
            return new JSONObject(response.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    private static void authenticate(HttpsURLConnection connection, byte[] body, String path) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // getCertificate returns null for a missing alias, so a device without the identity key
        // fails here with an exception.
        byte[] publicKey = store.getCertificate("iron-phone-identity").getPublicKey().getEncoded();
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder nonce = new StringBuilder(), digest = new StringBuilder();
        // 32 random bytes become 64 lowercase hex characters; masking with 255 turns a signed byte
        // such as -1 into "ff".
        for (byte value : random) nonce.append(String.format(Locale.ROOT, "%02x", value & 255));
        for (byte value : MessageDigest.getInstance("SHA-256").digest(body)) digest.append(String.format(Locale.ROOT, "%02x", value & 255));
        // The timestamp is in whole seconds.
        String stamp = Long.toString(System.currentTimeMillis() / 1_000);
        // The signature binds the version tag, method, path, time, nonce and body digest, one per
        // line; the layout must match whatever verifies the signature.
        String canonical = "IRON-PLAY-V1\nPOST\n" + path + "\n" + stamp + "\n" + nonce + "\n" + digest;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // Keystore keys are loaded with a null password.
        signature.initSign((PrivateKey) store.getKey("iron-phone-identity", null));
        signature.update(canonical.getBytes(StandardCharsets.UTF_8));
        connection.setRequestProperty("X-IRON-Time", stamp);
        connection.setRequestProperty("X-IRON-Nonce", nonce.toString());
        connection.setRequestProperty("X-IRON-Public-Key", Base64.encodeToString(publicKey, Base64.NO_WRAP));
        connection.setRequestProperty("X-IRON-Signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }
}
