/*
 * Connects Firebase Cloud Messaging and Android notification settings to a WebView's JavaScript.
 * start creates the notification channel, then either reapplies a stored opt-out or fetches the
 * messaging token and, on Android 13 and later, asks once for notification permission. The opt-in
 * flag and token live in the "iron-push" preferences file, which setEnabled and the asynchronous
 * token callbacks keep in step. Work that touches the UI is posted to the activity's main thread,
 * because bridge calls arrive on another thread.
 */
package com.selnotro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

public final class PushBridge {
  public static final String CHANNEL = "iron_updates";

  private final Activity activity;

  public PushBridge(Activity activity) { this.activity = activity; }

  /**
   * A channel is needed for notifications to appear on Android 8 and later; re-creating an
   * existing id keeps the user's own settings for it.
   */
  public static void createChannel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null)
      manager.createNotificationChannel(new NotificationChannel(
        CHANNEL, "IRON updates", NotificationManager.IMPORTANCE_DEFAULT));
  }

  public void start() {
    createChannel(activity);
    // Reapplying the opt-out turns auto-init off and clears any stale token.
    if (!getPreferenceEnabled()) {
      setEnabled(false);
      return;
    }
    // The token arrives asynchronously, so the preference is checked again and the token is
    // dropped if the user opted out in the meantime.
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      if (getPreferenceEnabled())
        activity.getSharedPreferences("iron-push", Context.MODE_PRIVATE)
          .edit()
          .putString("token", token)
          .apply();
    });
    // The prompt appears only on API 33 and later when permission is missing and not asked before;
    // push-asked is kept in the activity's own preferences, not in "iron-push".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED
      && !activity.getPreferences(Context.MODE_PRIVATE)
      .getBoolean("push-asked", false)) {
      activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
        .setTitle("IRON update notifications")
        .setMessage("Allow IRON to notify you about app updates? "
          + "You can keep using the app without notifications.")
        .setPositiveButton("Continue", (dialog, which) -> {
          // Both buttons record push-asked, so the dialog appears once even if the system request
          // is later declined.
          activity.getPreferences(Context.MODE_PRIVATE)
            .edit()
            .putBoolean("push-asked", true)
            .apply();
          activity.requestPermissions(new String[] {
            Manifest.permission.POST_NOTIFICATIONS
          }, 901);
        })
        .setNegativeButton("Not now", (dialog, which) -> activity
          .getPreferences(Context.MODE_PRIVATE)
          .edit()
          .putBoolean("push-asked", true)
          .apply())
        .show());
    }
  }

  @JavascriptInterface
  public String getToken() {
    return activity
      .getSharedPreferences("iron-push", Context.MODE_PRIVATE)
      .getString("token", "");
  }

  @JavascriptInterface
  public boolean consumeMessageOpen() {
    SharedPreferences preferences = activity.getSharedPreferences(
      "iron-push", Context.MODE_PRIVATE);
    // This one-shot flag is cleared as soon as it is read true, so it reports each set flag only
    // once.
    boolean opened = preferences.getBoolean("open-messages", false);
    if (opened) preferences.edit().remove("open-messages").apply();
    return opened;
  }

  @JavascriptInterface
  public boolean getPreferenceEnabled() {
    return activity
      .getSharedPreferences("iron-push", Context.MODE_PRIVATE)
      .getBoolean("enabled", true);
  }

  @JavascriptInterface
  public boolean isEnabled() {
    // Both the in-app opt-in, which defaults to true, and the system notification switch must
    // allow it.
    return getPreferenceEnabled()
      && activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  @JavascriptInterface
  public void setEnabled(boolean enabled) {
    // apply writes asynchronously, so an immediate getPreferenceEnabled still sees the new value
    // from memory.
    activity.getSharedPreferences("iron-push", Context.MODE_PRIVATE)
      .edit().putBoolean("enabled", enabled).apply();
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    messaging.setAutoInitEnabled(enabled);
    // Disabling removes the stored token, cancels shown notifications and deletes the messaging
    // token.
    if (!enabled) {
      activity.getSharedPreferences("iron-push", Context.MODE_PRIVATE)
        .edit().remove("token").apply();
      activity.getSystemService(NotificationManager.class).cancelAll();
      messaging.deleteToken();
    } else {
      messaging.getToken().addOnSuccessListener(token -> {
        if (getPreferenceEnabled())
          activity.getSharedPreferences("iron-push", Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .apply();
      });
      // If the system blocks notifications, the in-app switch alone cannot show any, so the user
      // is sent to the app's notification settings.
      if (!activity.getSystemService(NotificationManager.class).areNotificationsEnabled())
        openSettings();
    }
  }

  @JavascriptInterface
  public void openSettings() {
    // Starting the settings activity is posted to the UI thread because JavaScript bridge calls
    // run on a background thread.
    activity.runOnUiThread(() -> {
      Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
      activity.startActivity(intent);
    });
  }

  @JavascriptInterface
  public void copyToken() {
    activity.runOnUiThread(() -> {
      String token = getToken();
      // Nothing is copied and no toast appears while no token is stored.
      if (token.isEmpty()) return;
      ClipboardManager manager = (ClipboardManager)
        activity.getSystemService(Context.CLIPBOARD_SERVICE);
      manager.setPrimaryClip(ClipData.newPlainText("IRON notification token", token));
      Toast.makeText(activity, "Notification token copied", Toast.LENGTH_SHORT).show();
    });
  }
}
