/*
 * Exposes NFC chip programming to the page in a WebView, with every JavaScript entry point gated
 * on the owner check from SupportBridge. The page calls start to pick read or write and a link
 * source. A write first goes through a confirmation dialog; then arm turns on reader mode with a
 * 45-second timeout, and tag runs the chip work through Ntag215Tag on a worker thread. Results are
 * not returned to the caller: each step sets the shared message field, which the page reads back
 * through status. The 4-byte chip password is stored AES-GCM encrypted under an Android Keystore
 * key in private SharedPreferences.
 */
package com.selnotro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Owner-only interface for writing and verifying NTAG215 tracking-link tags. No web or NFC value sets the password. */
public final class NfcWriterBridge {
  private final Activity activity;
  private final WebView web;
  private final SupportBridge owner;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set only by the compareAndSet in tag and cleared in that worker's finally block, so at most
   * one chip is handled per arm, and start, arm, cancel and pause all back off while it is true.
   */
  private final AtomicBoolean processing = new AtomicBoolean(false);
  /**
   * True from arm until the first accepted tag or stop; volatile because tag and status read it
   * off the UI thread.
   */
  private volatile boolean armed = false;
  /**
   * Written only by pause and resume; arm refuses to start reader mode unless resume has run since
   * the last pause.
   */
  private boolean resumed = false;
  /**
   * Incremented by each arm and each stop; the timeout posted in arm only fires if the value still
   * matches its ticket, so a stale timer from an earlier run cannot stop a newer one.
   */
  private long generation = 0L;
  /**
   * Operation, link source and protect flag chosen by the last arm; tag copies them into locals
   * before its worker starts.
   */
  private String action = "", source = "";
  private boolean protect = true;
  /**
   * Only channel for reporting outcomes to the page: set on the UI thread and on the worker
   * thread, read by status, hence volatile.
   */
  private volatile String message = "Choose a chip link, then write or read/check a chip.";

  public NfcWriterBridge(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    this.owner = new SupportBridge(web);
  }

  /**
   * Re-evaluated on every call; entry points check it on the calling thread and again inside the
   * work posted to the UI thread.
   */
  private boolean allowed() { return owner.isOwner(); }

  @JavascriptInterface
  public boolean isOwner() { return allowed(); }

  /**
   * Builds the JSON snapshot the page reads. For a non-owner no adapter is looked up, so available
   * and enabled are false and the message is replaced by a fixed notice; any JSON failure yields
   * an empty object.
   */
  @JavascriptInterface
  public String status() {
    try {
      boolean own = allowed();
      NfcAdapter adapter = own ? NfcAdapter.getDefaultAdapter(activity) : null;
      return new JSONObject().put("owner", own)
        .put("available", adapter != null)
        .put("enabled", adapter != null && adapter.isEnabled())
        .put("busy", armed || processing.get())
        .put("message", own ? message : "NFC programming is restricted to the registered owner phone.")
        .toString();
    } catch (Exception ignored) { return "{}"; }
  }

  /**
   * Maps the two accepted source names to their links; any other value yields null, which start
   * treats as invalid and never arms.
   */
  private static String url(String source) {
    if ("poster".equals(source)) return "https://gym.example/nfc/poster";
    if ("business-card".equals(source)) return "https://gym.example/nfc/business-card";
    return null;
  }

  /**
   * Validates again on the UI thread, where dialogs and reader mode are set up. Unknown operations
   * or sources are dropped silently, and missing or disabled NFC only updates message. A read arms
   * at once; a write needs confirmation first.
   */
  @JavascriptInterface
  public void start(String operation, String selected, boolean passwordProtect) {
    if (!allowed()) return;
    activity.runOnUiThread(() -> {
      if (!allowed() || processing.get() || armed) return;
      if (!("read".equals(operation) || "write".equals(operation)) || url(selected) == null) return;
      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter == null) { message = "This phone does not have NFC."; return; }
      if (!adapter.isEnabled()) { message = "Turn NFC on in your phone settings, then try again."; return; }
      if ("read".equals(operation)) {
        arm(operation, selected, passwordProtect);
        return;
      }
      // password creates and stores a random password on first use, so a Keystore or storage
      // failure stops the write before any dialog or chip access.
      try { password(); } catch (Exception ignored) { message = "Owner password could not be stored securely. Nothing was written."; return; }
      // The reader is armed only from the Write button; Cancel leaves the bridge idle with its
      // current message.
      new AlertDialog.Builder(activity)
        .setTitle("Write NFC chip?")
        .setMessage("Replace this chip's contents with the " + ("poster".equals(selected) ? "poster" : "business card") + " tracking link?\n\n" + (passwordProtect ? "The chip will stay readable by everyone. Rewriting it will require your owner password. Save a backup using Owner password before reinstalling the app." : "Password protection is off. Anyone with an NFC writer could change an unprotected chip."))
        .setPositiveButton("Write", (dialog, which) -> arm(operation, selected, passwordProtect))
        .setNegativeButton("Cancel", null)
        .show();
    });
  }

  /**
   * Repeats the owner, lifecycle and adapter checks because it also runs from a dialog button,
   * some time after start checked them.
   */
  private void arm(String operation, String selected, boolean passwordProtect) {
    if (!allowed() || !resumed || processing.get()) return;
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
    if (adapter == null || !adapter.isEnabled()) return;
    action = operation;
    source = selected;
    protect = passwordProtect;
    armed = true;
    // Captures this run's generation; stop or a later arm increments generation, so the 45-second
    // timer below becomes a no-op.
    final long ticket = ++generation;
    message = "Hold one NTAG215 chip still against the back of your phone.";
    try {
      Bundle options = new Bundle();
      // Presence-check delay in milliseconds. Reader mode is limited to NFC-A and skips the
      // platform NDEF check, since Ntag215Tag reads raw pages itself.
      options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
      adapter.enableReaderMode(activity, this::tag, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);
      // Once a chip is accepted, tag has already cleared armed, so this timer does nothing even
      // with a matching ticket.
      handler.postDelayed(() -> { if (armed && generation == ticket) stop("No chip found. Choose write or read/check to try again."); }, 45000);
    } catch (Exception ignored) {
      // Any failure enabling reader mode goes through stop, which also clears armed and voids the
      // timer.
      stop("Unable to start NFC. Check that NFC is enabled.");
    }
  }

  /**
   * Reader-mode callback. compareAndSet lets exactly one tag through per arm; later taps return
   * early. armed is cleared before the worker starts, so the pending timeout cannot call stop
   * mid-operation.
   */
  private void tag(Tag tag) {
    if (!allowed() || !armed || !processing.compareAndSet(false, true)) return;
    // Local copies keep the worker on the settings in force when the chip was accepted.
    final String operation = action, selected = source;
    final boolean passwordProtect = protect;
    armed = false;
    message = "Keep the chip against the phone while it is checked...";
    new Thread(() -> {
      NfcA link = null;
      try {
        if (!allowed()) throw new SecurityException();
        link = NfcA.get(tag);
        if (link == null) throw new IOException("This is not a compatible NTAG215 chip.");
        link.connect();
        link.setTimeout(3000);
        // Ntag215Tag talks to the chip only through this transceive adapter.
        Ntag215Tag nfc = new Ntag215Tag(link::transceive);
        if ("write".equals(operation)) {
          // One URI record for the selected link; write rejects it if the encoded message reaches
          // 255 bytes or does not fit the chip.
          byte[] ndef = new NdefMessage(NdefRecord.createUri(url(selected)), new NdefRecord[0]).toByteArray();
          // The result reflects the chip after writing: it is true for a chip that was already
          // protected even when passwordProtect is false, since write never removes protection.
          boolean rewrite = nfc.write(ndef, passwordProtect, password());
          message = "Written and verified: " + ("poster".equals(selected) ? "Poster" : "Business card") + ". " + (rewrite ? "Owner password protection is on. Everyone can still read the link." : "Password protection is off.");
        } else {
          Ntag215Tag.Info info = nfc.inspect();
          byte[] ndef = nfc.readNdef(info);
          String url = "Blank chip";
          if (ndef.length > 0) {
            NdefMessage parsed = new NdefMessage(ndef);
            // The first record that converts to a URI wins; a non-empty message with no such
            // record is reported as non-website data.
            for (NdefRecord record : parsed.getRecords()) { Uri uri = record.toUri(); if (uri != null) { url = uri.toString(); break; } }
            if ("Blank chip".equals(url)) url = "Chip contains non-website data";
          }
          // A detected lock takes precedence over the protection state in the report.
          message = "NTAG215: " + url + ". " + (info.locked ? "Permanent/configuration lock detected." : info.protectedWrite ? "Password-protected writing is enabled." : "Writing is not password protected.");
        }
      } catch (Exception e) {
        // IOException messages from Ntag215Tag are already worded for the user and shown as is;
        // SecurityException and NDEF parse errors get a generic text.
        message = e instanceof IOException ? e.getMessage() : "Could not complete NFC operation. Keep the chip still and try again.";
      } finally {
        if (link != null) try { link.close(); } catch (Exception ignored) {}
        // Cleared before reader mode is turned off; reader mode is disabled after every chip, so
        // another tap needs a new start.
        processing.set(false);
        activity.runOnUiThread(() -> {
          NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
          if (adapter != null) try { adapter.disableReaderMode(activity); } catch (Exception ignored) {}
        });
      }
    }, "GYM-owner-NFC").start();
  }

  @JavascriptInterface
  public void cancel() {
    // While a chip is being processed this does nothing, leaving the worker to finish and report
    // its own result.
    if (!allowed()) return;
    activity.runOnUiThread(() -> { if (!processing.get()) stop("NFC operation cancelled."); });
  }

  /**
   * Shared shutdown for timeout, cancel, pause and arm failure: clearing armed and incrementing
   * generation voids any pending timer before reader mode is disabled.
   */
  private void stop(String text) {
    armed = false;
    generation++;
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
    if (adapter != null) try { adapter.disableReaderMode(activity); } catch (Exception ignored) {}
    message = text;
  }

  public void pause() {
    resumed = false;
    // If a worker is running, its finally block disables reader mode instead.
    if (!processing.get()) stop("NFC paused. Choose write or read/check when you return.");
  }

  public void resume() { resumed = true; }

  /**
   * Returns the Keystore AES key for GCM without padding, generating it under the alias on first
   * use; later calls load the same key.
   */
  private SecretKey vaultKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    String alias = "iron-nfc-owner-vault";
    if (!store.containsAlias(alias)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(alias, null);
  }

  /**
   * Synchronized together with savePassword so first-use generation and a restore cannot
   * interleave between the UI thread and the NFC worker. The stored value is Base64 of a 12-byte
   * IV, then the ciphertext and 16-byte tag: a 4-byte password gives 12 + 4 + 16 = 32 bytes, and
   * anything under 29 is rejected.
   */
  private synchronized byte[] password() throws Exception {
    if (!allowed()) throw new SecurityException();
    SharedPreferences preferences = activity.getSharedPreferences("iron-nfc-owner", Context.MODE_PRIVATE);
    String stored = preferences.getString("password", null);
    // On first use a random 4-byte password is saved before it is returned, so later writes and
    // authentications use the same value.
    if (stored == null) {
      byte[] generated = new byte[4];
      new SecureRandom().nextBytes(generated);
      savePassword(generated);
      return generated;
    }
    byte[] wrapped = Base64.decode(stored, Base64.NO_WRAP);
    if (wrapped.length < 29) throw new SecurityException();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Decryption throws if the stored bytes were altered or the Keystore key no longer matches,
    // and the exception propagates to the caller.
    cipher.init(Cipher.DECRYPT_MODE, vaultKey(), new GCMParameterSpec(128, Arrays.copyOfRange(wrapped, 0, 12)));
    byte[] password = cipher.doFinal(Arrays.copyOfRange(wrapped, 12, wrapped.length));
    if (password.length != 4) throw new SecurityException();
    return password;
  }

  /**
   * Encrypts with an IV chosen by the cipher and stores the IV followed by the ciphertext, the
   * layout password reads back. commit is synchronous, and a false result becomes an IOException,
   * so callers never report a save that did not happen.
   */
  private synchronized void savePassword(byte[] password) throws Exception {
    if (!allowed() || password.length != 4) throw new SecurityException();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, vaultKey());
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(password);
    byte[] out = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
    if (!activity.getSharedPreferences("iron-nfc-owner", Context.MODE_PRIVATE).edit().putString("password", Base64.encodeToString(out, Base64.NO_WRAP)).commit()) throw new IOException();
  }

  /**
   * Shows the current password as 8 hex digits and lets the owner replace it; refused while a chip
   * operation is armed or running.
   */
  @JavascriptInterface
  public void ownerPassword() {
    if (!allowed()) return;
    activity.runOnUiThread(() -> {
      if (!allowed() || armed || processing.get()) return;
      try {
        final byte[] password = password();
        StringBuilder builder = new StringBuilder();
        // Masking with 255 avoids sign extension: byte 0xA0 is -96, and -96 & 255 = 160, which
        // prints as A0.
        for (byte value : password) builder.append(String.format("%02X", value & 255));
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        field.setText(builder.toString());
        field.setSelectAllOnFocus(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        new AlertDialog.Builder(activity)
          .setTitle("NFC owner password")
          .setMessage("Record these 8 hexadecimal characters somewhere safe. They are stored encrypted on this phone.\n\nTo recover older chips after reinstalling, restore their original password here. Changing this value does not change passwords already on chips.")
          .setView(field)
          .setPositiveButton("Save / restore", (dialog, which) -> {
            String entered = field.getText().toString().trim();
            // The length filter only limits typing; trimming and this exact match reject short or
            // non-hex input before storage is touched.
            if (!entered.matches("[0-9A-Fa-f]{8}")) {
              message = "Password must contain exactly 8 hexadecimal characters (0-9 and A-F).";
              return;
            }
            try {
              byte[] restored = new byte[4];
              // Each pair of hex digits becomes one byte: A0 parses to 160 and the cast stores
              // -96, reversing the display loop.
              for (int i = 0; i < 4; i++) restored[i] = (byte) Integer.parseInt(entered.substring(i * 2, i * 2 + 2), 16);
              savePassword(restored);
              message = "Owner password stored securely on this phone.";
            } catch (Exception ignored) {
              message = "Password could not be saved. Nothing was changed on any chip.";
            }
          })
          .setNegativeButton("Close", null)
          .show();
      } catch (Exception ignored) {
        message = "Owner password could not be opened. Nothing was changed.";
      }
    });
  }
}
