/*
 * Exposes licence and trial state to a WebView's JavaScript and decides whether the app may be
 * used. Each check first derives a device code from a key held in the Android keystore. It then
 * accepts one of three licence forms: a 25-symbol short serial, a 25-symbol timed serial whose
 * first symbol sets its term in months, or an RSA-signed token bound to the device. Activation,
 * timed expiries, trial start and a monotonic trial clock all live in the "iron-licence"
 * preferences file. canUseApp combines them: a valid, unexpired licence, or an unexpired trial on
 * a device that has never activated.
 */
package com.selnotro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class OfflineLicence {
  /**
   * Base64 X.509 encoding of the RSA public key that verify uses to check signatures on IRON1
   * tokens.
   */
  private static final String PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp+rNrAL9SgVKK2cgt+jbFg5yqC/DxSSm"
    + "uPqvAIOFe9+PJG3MFygj33lOnhDmOegTcKADVzuxryB6SHFjBHHEA9Zw/1T3WrlZa2LsALsM386g"
    + "xnnh7j8iuMhPXYlbG/T4PnWscFZ1ECy4URJ0SxqVsKM5R5zlLIeBStbP+XyANNnbeRNRTDg41xti"
    + "Rr/hPzTvZd3Xxh+5jS+/w8aLMAeCU4grNBUtJTc2FUw5N1x+4enuD3+5A7kUdWOObcxqHmSKU1Bb"
    + "oNECEnTp/f0qDdBMml2GxH76xCYAfIM7E9iv26I+U0tKZTFgxlTFUrnGCEQGEKe92v3GVAaDndBs"
    + "DcRUnQIDAQAB";
  /**
   * Base64-decoded into the HMAC key shared by verifyShort and timedMonths, so serials only match
   * if they were issued with the same key bytes.
   */
  private static final String TIMED_LICENCE_SALT = "LICENCE_HMAC_KEY_PLACEHOLDER";
  private final Context context;

  public OfflineLicence(Context context) { this.context = context; }

  @JavascriptInterface
  public String getAppVersion() {
    // Any lookup failure yields an empty string instead of an exception reaching JavaScript.
    try {
      PackageInfo info = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), 0);
      return info.versionName;
    } catch (Exception error) { return ""; }
  }

  @JavascriptInterface
  public String getDeviceCode() {
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried.
      store.load(null);
      String alias = "iron-phone-identity";
      // The key pair is generated only once per alias and reused afterwards, so the device code
      // stays the same across calls while the key exists.
      if (!store.containsAlias(alias)) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256).build());
        generator.generateKeyPair();
      }
      // Only the public key's encoding is hashed; the private key never leaves the keystore.
      byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(store.getCertificate(alias).getPublicKey().getEncoded());
      StringBuilder code = new StringBuilder("IRON");
      // The 32 hash bytes get a hyphen before every fourth byte, giving "IRON" plus 8 groups of 8
      // uppercase hex digits, 76 characters in all.
      for (int index = 0; index < hash.length; index++) {
        if (index % 4 == 0) code.append('-');
        code.append(String.format("%02X", hash[index] & 0xff));
      }
      return code.toString();
    } catch (Exception error) {
      // An empty string signals failure, and each caller here rejects the licence when the code is
      // empty.
      return "";
    }
  }

  /**
   * Recomputes the one short serial valid for this device from an HMAC of the device code and
   * compares it with the normalised input.
   */
  private boolean verifyShort(String licence) {
    try {
      String serial = licence.trim()
        .toUpperCase(java.util.Locale.ROOT)
        .replace("-", "")
        .replace(" ", "");
      // After hyphens and spaces are stripped, 25 symbols of 5 bits each carry 125 bits.
      if (serial.length() != 25) return false;
      String deviceCode = getDeviceCode();
      if (deviceCode.isEmpty()) return false;
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(
        Base64.decode(TIMED_LICENCE_SALT, Base64.DEFAULT), "HmacSHA256"));
      byte[] result = mac.doFinal(deviceCode.getBytes(StandardCharsets.UTF_8));
      // The HMAC gives 256 bits; dropping the low 131 keeps the top 125, exactly 25 five-bit
      // groups.
      java.math.BigInteger value = new java.math.BigInteger(1, result)
        .shiftRight(131);
      String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
      StringBuilder expected = new StringBuilder();
      // Index 0 reads bits 124 to 120 and index 24 reads bits 4 to 0; the 32-symbol alphabet
      // leaves out I, O, 0 and 1.
      for (int index = 0; index < 25; index++)
        expected.append(alphabet.charAt(value.shiftRight(120 - index * 5)
          .and(java.math.BigInteger.valueOf(31))
          .intValue()));
      // The whole serial is compared in constant time rather than failing at the first differing
      // symbol.
      return java.security.MessageDigest.isEqual(
        serial.getBytes(StandardCharsets.UTF_8),
        expected.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception error) { return false; }
  }

  /**
   * Uses the same normalisation as verifyShort, so differently typed forms of one serial map to
   * the same expiry key.
   */
  private String compactCode(String licence) {
    return licence.trim().toUpperCase(java.util.Locale.ROOT)
      .replace("-", "").replace(" ", "");
  }

  /**
   * Returns the term in months of a valid timed serial for this device, or 0 for any other input
   * or any failure.
   */
  private int timedMonths(String licence) {
    try {
      String serial = compactCode(licence);
      // The first symbol encodes the term: 3 gives 3 months, 6 gives 6 months, Y gives 12 months.
      if (serial.length() != 25
        || (serial.charAt(0) != '3'
        && serial.charAt(0) != '6'
        && serial.charAt(0) != 'Y')) return 0;
      String prefix = serial.substring(0, 5);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(
        Base64.decode(TIMED_LICENCE_SALT, Base64.DEFAULT), "HmacSHA256"));
      // The five-symbol prefix is part of the MAC input, so changing the term symbol invalidates
      // the other 20 symbols.
      byte[] result = mac.doFinal(
        (getDeviceCode() + "|TIMED|" + prefix).getBytes(StandardCharsets.UTF_8));
      // 256 - 156 leaves 100 bits, which is 20 groups of 5; index 0 therefore shifts by 95.
      java.math.BigInteger value = new java.math.BigInteger(1, result)
        .shiftRight(156);
      String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
      StringBuilder expected = new StringBuilder(prefix);
      for (int index = 0; index < 20; index++)
        expected.append(alphabet.charAt(value.shiftRight(95 - index * 5)
          .and(java.math.BigInteger.valueOf(31)).intValue()));
      // For a digit prefix the term is its numeric value, for example '6' - '0' = 6.
      return java.security.MessageDigest.isEqual(
        serial.getBytes(StandardCharsets.UTF_8),
        expected.toString().getBytes(StandardCharsets.UTF_8))
        ? (serial.charAt(0) == 'Y' ? 12 : serial.charAt(0) - '0') : 0;
    } catch (Exception error) { return 0; }
  }

  @JavascriptInterface
  public long accessExpiry() {
    String licence = context.getSharedPreferences("iron-licence", Context.MODE_PRIVATE)
      .getString("serial", "");
    // Short serials and anything not timed have no expiry, reported as 0.
    if (verifyShort(licence) || timedMonths(licence) == 0) return 0;
    return context.getSharedPreferences("iron-licence", Context.MODE_PRIVATE)
      .getLong("expiry-" + compactCode(licence), 0);
  }

  /**
   * Accepts a short or timed serial first; otherwise checks for an RSA-signed token of the form
   * IRON1.<payload>.<signature>.
   */
  private boolean verify(String licence) {
    if (verifyShort(licence) || timedMonths(licence) > 0) return true;
    try {
      // The length cap bounds the work done before any decoding.
      if (licence.length() > 4096) return false;
      String[] parts = licence.trim().split("\\.");
      if (parts.length != 3 || !parts[0].equals("IRON1")) return false;
      byte[] payload = Base64.decode(parts[1],
        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
      byte[] signature = Base64.decode(parts[2],
        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
      byte[] key = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(key)));
      verifier.update(payload);
      // The signature covers the raw payload bytes, so it is checked before the JSON is parsed.
      if (!verifier.verify(signature)) return false;
      JSONObject data = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      String deviceCode = getDeviceCode();
      // The payload must name this device code, this package and version 1; a missing field throws
      // and yields false.
      return !deviceCode.isEmpty()
        && deviceCode.equals(data.getString("device"))
        && data.getString("app").equals("com.selnotro.app")
        && data.getInt("version") == 1;
    } catch (Exception error) { return false; }
  }

  @JavascriptInterface
  public synchronized boolean activate(String licence) {
    if (!verify(licence)) return false;
    SharedPreferences preferences = context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE);
    // A serial that passes verifyShort never gets an expiry, matching how accessExpiry treats it.
    int timedMonths = verifyShort(licence) ? 0 : timedMonths(licence);
    SharedPreferences.Editor editor = preferences.edit();
    if (timedMonths > 0) {
      String key = "expiry-" + compactCode(licence);
      long expiry = preferences.getLong(key, 0);
      // The expiry is fixed on first activation and reused afterwards, so re-entering the same
      // serial does not restart its term; plusMonths clamps a day past the end of the target month
      // to its last day.
      if (expiry == 0) {
        expiry = Instant.ofEpochMilli(trialNow()).atZone(ZoneId.systemDefault())
          .plusMonths(timedMonths).toInstant().toEpochMilli();
        editor.putLong(key, expiry);
      }
      // Returning here drops the pending edits, so an expired serial is not stored.
      if (trialNow() >= expiry) return false;
    }
    // commit writes synchronously; ever-activated stays set and permanently blocks the trial.
    return editor.putString("serial", licence.trim())
      .putBoolean("ever-activated", true).commit();
  }

  @JavascriptInterface
  public boolean isActivated() {
    SharedPreferences preferences = context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE);
    String licence = preferences.getString("serial", "");
    // The stored serial is re-verified on every call, so a changed device code deactivates it.
    if (!verify(licence)) return false;
    long expiry = accessExpiry();
    // Each trialNow call also moves the stored clock anchor forward.
    return expiry == 0 || trialNow() < expiry;
  }

  // Uses elapsed realtime since the last call so that moving the wall clock back does not rewind time.
  private synchronized long trialNow() {
    SharedPreferences preferences = context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE);
    // Example: stored last is 1000 and last elapsed is 500; with the wall clock moved back to 400
    // and elapsed now 800, delta is 300 and the result is max(400, 1300) = 1300.
    long now = System.currentTimeMillis();
    long elapsed = android.os.SystemClock.elapsedRealtime();
    long lastNow = preferences.getLong("trial-last", now);
    long lastElapsed = preferences.getLong("trial-elapsed", elapsed);
    // After a reboot elapsedRealtime restarts below the stored value, so delta is 0 and time
    // resumes from max(now, lastNow).
    long delta = elapsed >= lastElapsed ? elapsed - lastElapsed : 0;
    long anchored = Math.max(now, lastNow + delta);
    preferences.edit().putLong("trial-last", anchored)
      .putLong("trial-elapsed", elapsed).commit();
    return anchored;
  }

  @JavascriptInterface
  public boolean hasUsedTrial() {
    SharedPreferences preferences = context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE);
    // The trial counts as used once it has been started or after any successful activation.
    return preferences.getBoolean("ever-activated", false)
      || preferences.getLong("trial-start", 0) > 0;
  }

  @JavascriptInterface
  public synchronized boolean startTrial() {
    // trial-awaiting-date stays set until setTrialDate supplies the real start.
    if (isActivated() || hasUsedTrial()) return false;
    return context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE)
      .edit().putLong("trial-start", trialNow())
      .putBoolean("trial-awaiting-date", true).commit();
  }

  @JavascriptInterface
  public synchronized boolean setTrialDate(long trialStart) {
    SharedPreferences preferences = context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE);
    // Works once only: the mere presence of trial-date-fixed blocks any later call.
    if (isActivated() || !hasUsedTrial()
      || preferences.contains("trial-date-fixed")) return false;
    if (trialStart <= 0) return false;
    // Taking the minimum lets the start move earlier but never later than the anchored now, so the
    // trial cannot be lengthened.
    return preferences.edit()
      .putLong("trial-start", Math.min(trialStart, trialNow()))
      .putBoolean("trial-date-fixed", true)
      .putBoolean("trial-awaiting-date", false).commit();
  }

  @JavascriptInterface
  public long trialRemaining() {
    SharedPreferences preferences = context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE);
    // While the start date is pending, the full 14 days (1,209,600,000 ms) are reported.
    if (preferences.getBoolean("trial-awaiting-date", false))
      return 14L * 24L * 60L * 60L * 1000L;
    return TrialClock.remaining(preferences.getLong("trial-start", 0), trialNow());
  }

  @JavascriptInterface
  public boolean resetActivation() {
    // Only the serial is removed; ever-activated and the expiry entries remain, so the trial stays
    // blocked and a re-entered timed serial keeps its first expiry.
    return context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE)
      .edit().remove("serial").commit();
  }

  @JavascriptInterface
  public boolean canUseApp() {
    // Once any licence has been activated, an expired or removed licence cannot fall back to the
    // trial.
    return isActivated() || (!context.getSharedPreferences(
      "iron-licence", Context.MODE_PRIVATE).getBoolean("ever-activated", false)
      && trialRemaining() > 0);
  }
}
