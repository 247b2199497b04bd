/*
 * The README's start: runs the real MainActivity under Robolectric (sdk 35, the app's manifest,
 * resources and assets) and stands in for the phone and its WebView's JavaScript engine. Each line
 * of standard input is one call that the page would make, such as IronLicence.startTrial(), or one
 * device line (see HELP). It prints each return value and, as they happen, the scripts that the app
 * evaluates in the page, toasts, the clipboard's text, dialogs, notifications and the activities
 * that the app starts. It ends at the end of its input. Its one optional argument is the APK that
 * the release server offers (the build's release by default), or "off" for no release server.
 */
package com.selnotro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;
import com.selnotro.app.MainActivity;
import com.selnotro.stubs.LocalHttps;
import com.selnotro.stubs.Ntag215Chip;
import com.selnotro.stubs.Phone;
import com.selnotro.stubs.RecordingWebView;
import com.selnotro.stubs.ReleaseServer;
import com.selnotro.stubs.SupportServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as a Robolectric JUnit test so the activity gets its Android environment; main starts it
 * through JUnitCore and run reads commands until standard input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * Printed by help and by any line that is not a page call and whose first word is no device
     * word.
     */
    static final String HELP = String.join("\n",
            "Page calls: Bridge.method(arguments as JSON), e.g. IronLicence.activate(\"ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2\")",
            "Device lines:",
            "  press <button>          press that button of the newest dialog that has it",
            "  type <text>             type into the dialog's text field",
            "  allow | deny            answer the app's permission request",
            "  pick <path> ...         answer the open document picker with these files",
            "  pick                    cancel the open document picker",
            "  push {data}[, \"title\", \"body\"]  deliver a push message to IronMessagingService",
            "  token <value>           Firebase hands IronMessagingService a new notification token",
            "  tap                     tap the newest notification",
            "  chip [new]              hold this run's NTAG215 chip (or a factory-fresh one) to the phone",
            "  allow-installs          allow this app to install packages, as in Android's settings",
            "  release <apk> | off     the release server serves this APK from now on, or stops",
            "  get <url>               a request of the page, through the activity's asset loader",
            "  pause | resume          pause or resume the activity",
            "  help                    this text");
    /**
     * Group 3 is greedy, from the first "(" to the last ")", and is wrapped in brackets to parse
     * as a JSON array: IronMusic.importFiles("main"); gives bridge IronMusic, method importFiles
     * and arguments ["main"].
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * How many toasts and dialogs are already printed, so report prints only those shown since.
     */
    private int toasts, dialogs;
    /**
     * The newest dialog seen; type writes into its text field and its progress bar is watched.
     */
    private Dialog lastDialog;
    /**
     * Minus one so the first value, even 0, prints; it is reset for each new dialog.
     */
    private int lastProgress = -1;
    /**
     * The notification last seen under each id, compared by identity to spot new and reposted
     * ones.
     */
    private final Map<Integer, Notification> notifications = new HashMap<>();
    /**
     * The most recently posted or reposted notification, which tap opens.
     */
    private Notification newest;
    /**
     * Kept across chip lines so the same chip, with whatever the app wrote to it, is held again.
     */
    private Ntag215Chip chip;
    private ReleaseServer releases;

    public static void main(String[] args) {
        // JUnitCore creates the test instance itself, so the argument reaches run through a system
        // property.
        System.setProperty("start.release", args.length > 0 ? args[0] : ReleaseServer.APK.getPath());
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit status 0 only when run succeeded; an error in a single input line is caught in run
        // and does not fail it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        new SupportServer().open();
        releases = new ReleaseServer();
        // The server object exists either way, so a later release line can use it; off only skips
        // opening it.
        if (!System.getProperty("start.release").equals("off")) releases.open(new File(System.getProperty("start.release")));
        controller = Phone.start();
        activity = controller.get();
        web = Phone.web(activity);
        Phone.makeOwner();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Prints the clipboard's text each time the app sets a new clip.
        clipboard.addPrimaryClipChangedListener(() -> print("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText()));
        print("started " + activity.getLocalClassName() + ", page " + shadowOf(web).getLastLoadedUrl());
        // Prints what startup produced, such as the first resume's update check, before the first
        // input line.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without echo.
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            // An exception from one line is printed and the loop goes on; settling after each line
            // prints its effects right after its echo.
            try { perform(line); }
            catch (Exception error) { print("error: " + error); }
            settle();
        }
        // Tears the activity down and prints what that produces.
        controller.pause().stop().destroy();
        settle();
    }

    private void perform(String line) throws Exception {
        Matcher call = CALL.matcher(line);
        // word is the first token and rest the trimmed remainder; a line matching CALL is a page
        // call whatever its first word.
        String word = line.split("\\s+", 2)[0], rest = line.substring(word.length()).trim();
        if (call.matches()) call(call.group(1), call.group(2), new JSONArray("[" + call.group(3) + "]"));
        else if (word.equals("press")) press(rest);
        else if (word.equals("type")) ((EditText) find(shadowOf((AlertDialog) lastDialog).getView(), EditText.class)).setText(rest);
        else if (word.equals("allow") || word.equals("deny")) Phone.answer(activity, word.equals("allow"));
        else if (word.equals("pick")) {
            List<File> files = new ArrayList<>();
            // With no paths the picker gets no files, which cancels it.
            for (String path : rest.isEmpty() ? new String[0] : rest.split("\\s+")) files.add(new File(path));
            Phone.pick(activity, files.toArray(new File[0]));
        }
        else if (word.equals("push")) push(new JSONArray("[" + rest + "]"));
        else if (word.equals("token")) Phone.messaging().onNewToken(rest);
        else if (word.equals("tap")) tap();
        else if (word.equals("chip")) {
            if (chip == null || rest.equals("new")) chip = new Ntag215Chip();
            Phone.hold(activity, chip);
        }
        else if (word.equals("get")) get(rest);
        else if (word.equals("allow-installs")) shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        else if (word.equals("release") && rest.equals("off")) releases.stop();
        else if (word.equals("release")) releases.serve(new File(rest));
        else if (word.equals("pause")) controller.pause();
        else if (word.equals("resume")) controller.resume();
        else print(HELP);
    }

    /** A page call: the method of that name on the object that the activity registered. */
    private void call(String bridge, String name, JSONArray arguments) throws Exception {
        // The object the activity registered under this name with the WebView, looked up through
        // its shadow.
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        if (target == null) { print("error: no bridge " + bridge); return; }
        // The first public @JavascriptInterface method with this name and argument count is used;
        // overloads are told apart only by count.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)
                    || method.getParameterCount() != arguments.length()) continue;
            Object[] values = new Object[arguments.length()];
            Class<?>[] types = method.getParameterTypes();
            // boolean, int and long parameters take the JSON value as such; any other parameter
            // gets JSON null as null and anything else as its text, so {"a":1} arrives as the
            // string {"a":1}.
            for (int i = 0; i < values.length; i++) {
                Object value = arguments.get(i);
                if (types[i] == boolean.class) values[i] = (Boolean) value;
                else if (types[i] == int.class) values[i] = ((Number) value).intValue();
                else if (types[i] == long.class) values[i] = ((Number) value).longValue();
                else values[i] = value == JSONObject.NULL ? null : value.toString();
            }
            // Needed when the bridge class is not public, since invoking even a public method of
            // it reflectively would be refused.
            method.setAccessible(true);
            Object result = method.invoke(target, values);
            // Void methods print nothing; a returned null prints as = null.
            if (method.getReturnType() != void.class) print("= " + result);
            return;
        }
        print("error: " + bridge + " has no page method " + name + " taking " + arguments.length() + " arguments");
    }

    /** Presses the button of this label on the newest dialog on screen that has one. */
    private void press(String label) {
        // Searched from the newest shown dialog back, and only among AlertDialogs still showing;
        // labels match ignoring case.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = shown.get(i) instanceof AlertDialog && shown.get(i).isShowing() ? ((AlertDialog) shown.get(i)).getButton(which) : null;
                if (button != null && button.getText().toString().equalsIgnoreCase(label)) { button.performClick(); return; }
            }
        print("error: no button " + label + " on screen");
    }

    private void push(JSONArray message) throws Exception {
        Bundle bundle = new Bundle();
        JSONObject data = message.getJSONObject(0);
        // Every data value is taken with getString, so numbers arrive as text.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) { String key = keys.next(); bundle.putString(key, data.getString(key)); }
        // With a title, notification keys are added beside the data, so the message also carries a
        // notification; the body defaults to empty.
        if (message.length() > 1) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", message.getString(1));
            bundle.putString("gcm.n.body", message.optString(2, ""));
        }
        Phone.messaging().onMessageReceived(new RemoteMessage(bundle));
    }

    /** The tap opens what the notification's PendingIntent holds, as the launcher would. */
    private void tap() {
        if (newest == null) { print("error: no notification"); return; }
        Intent intent = shadowOf(newest.contentIntent).getSavedIntent();
        print("tapped: " + describe(intent));
        // Only an intent aimed at MainActivity reaches the running activity, through newIntent;
        // others are just printed.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) controller.newIntent(intent);
    }

    private void get(String url) throws Exception {
        WebResourceResponse response = Phone.request(web, url);
        // A null response from the loader is printed as a 404.
        if (response == null) { print("= no response (404)"); return; }
        byte[] body = response.getData().readAllBytes();
        // The status code appears only when positive; the body is summed up by length and SHA-256
        // so it can be compared without printing it.
        print("= " + (response.getStatusCode() > 0 ? response.getStatusCode() + " " : "") + response.getMimeType() + ", " + body.length + " bytes, sha256 " + LocalHttps.hex(MessageDigest.getInstance("SHA-256").digest(body)));
    }

    private void settle() throws Exception { Phone.settle(this::report); }

    /**
     * Prints, in this order, new scripts, toasts, dialogs, a changed progress value, started
     * activities and notification changes.
     */
    private void report() {
        for (String script : RecordingWebView.take()) print("script: " + script);
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // The toast's text is read from a field of its shadow by reflection.
        for (; toasts < shown.size(); toasts++) print("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (; dialogs < all.size(); dialogs++) { lastDialog = all.get(dialogs); lastProgress = -1; print("dialog: " + describe(lastDialog)); }
        // Progress is only read when the newest dialog's own view is a ProgressBar, and printed
        // when the value changes.
        View view = lastDialog instanceof AlertDialog ? shadowOf((AlertDialog) lastDialog).getView() : null;
        if (view instanceof ProgressBar && ((ProgressBar) view).getProgress() != lastProgress) {
            lastProgress = ((ProgressBar) view).getProgress();
            print("progress: " + lastProgress + "%");
        }
        // Taking each started activity drains the queue, so each prints once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            print("activity started: " + describe(intent));
        notifications();
    }

    private void notifications() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
            // Identity, not equality: posting again under the same id with a new Notification
            // object counts as new and moves newest to it.
            if (notifications.get(posted.getId()) != posted.getNotification()) {
                newest = posted.getNotification();
                Bundle extras = newest.extras;
                print("notification " + posted.getId() + " on " + newest.getChannelId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Ids active at the last report but not now are reported removed before the map is
        // replaced.
        for (Integer id : notifications.keySet()) if (!now.containsKey(id)) print("notification " + id + " removed");
        notifications.clear();
        notifications.putAll(now);
    }

    /**
     * Gives title | message, then the text field's contents if any, then each visible button with
     * a label in brackets; other dialogs print their toString.
     */
    private static String describe(Dialog dialog) {
        if (!(dialog instanceof AlertDialog)) return dialog.toString();
        AlertDialog alert = (AlertDialog) dialog;
        StringBuilder out = new StringBuilder().append(shadowOf(alert).getTitle()).append(" | ").append(shadowOf(alert).getMessage());
        EditText field = (EditText) find(shadowOf(alert).getView(), EditText.class);
        if (field != null) out.append(" | field: ").append(field.getText());
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) out.append(" [").append(button.getText()).append("]");
        }
        return out.toString();
    }

    /**
     * Depth first, the view itself before its children and children in order; the first match
     * wins, and it gives null when there is none or the view is null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Gives the action ("null" when absent), the component's short class name, data, type and
     * every extra; array extras print their elements.
     */
    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) out.append(" ").append(intent.getComponent().getShortClassName());
        if (intent.getData() != null) out.append(" ").append(intent.getData());
        if (intent.getType() != null) out.append(" type ").append(intent.getType());
        if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            out.append(" ").append(key).append("=").append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return out.toString();
    }

    /**
     * Flushed at once so output keeps pace with piped input.
     */
    private static void print(String line) { System.out.println(line); System.out.flush(); }
}
