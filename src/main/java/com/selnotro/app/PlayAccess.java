/*
 * Checks a signed access token and keeps it in the app's private preferences. validateFor splits
 * the token into a fixed prefix, a URL-safe Base64 JSON payload and an RSA SHA-256 signature over
 * the payload bytes. It then requires the payload to name this package and device, a known plan
 * and a short validity window. validate supplies the build's verification key, the package name
 * and the OfflineLicence device code, current rechecks the stored token on every read, and save
 * stores a token only if it validates first.
 */
package com.selnotro.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class PlayAccess {
    static JSONObject validate(Context context, String signed, long now) {
        return validateFor(signed, now, BuildConfig.PLAY_VERIFICATION_KEY, context.getPackageName(), new OfflineLicence(context).getDeviceCode());
    }

    static JSONObject validateFor(String signed, long now, String key, String packageName, String device) {
        try {
            // The 16,384-character cap bounds decoding and parsing work before any cryptography
            // runs.
            if (key.isEmpty() || signed.length() > 16_384) return null;
            String[] parts = signed.split("\\.");
            if (parts.length != 3 || !parts[0].equals("IRONPLAY1")) return null;
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            // The key is standard Base64 of an X.509 public key, while the payload and signature
            // parts use the URL-safe alphabet.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
            verifier.update(payload);
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
            JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!data.getString("package").equals(packageName) || !data.getString("device").equals(device)) return null;
            String plan = data.getString("plan");
            if (!plan.equals("monthly") && !plan.equals("yearly") && !plan.equals("lifetime")) return null;
            long issued = data.getLong("issuedAt");
            long until = data.getLong("validUntil");
            long expiry = data.getLong("accessExpiry");
            // issuedAt may be at most five minutes ahead of now, and validUntil must lie after
            // both now and issuedAt and no more than 604,800,000 ms (seven days) after issuedAt;
            // issued at 0 with validUntil 604,800,001 is rejected.
            if (issued > now + 5 * 60_000 || until <= now || until <= issued || until - issued > 7 * 24 * 60 * 60_000) return null;
            // Lifetime requires accessExpiry of exactly 0, while monthly and yearly require
            // accessExpiry at or after validUntil, so the token never outlasts the access it
            // grants.
            if (plan.equals("lifetime") ? expiry != 0 : expiry < until) return null;
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    static JSONObject current(Context context, long now) {
        String signed = context.getSharedPreferences("iron-play-access", Context.MODE_PRIVATE).getString("signed", "");
        return validate(context, signed, now);
    }

    static boolean save(Context context, String signed, long now) {
        if (validate(context, signed, now) == null) return false;
        // commit writes synchronously and returns whether storage succeeded.
        return context.getSharedPreferences("iron-play-access", Context.MODE_PRIVATE).edit().putString("signed", signed).commit();
    }
}
