/*
 * Tests PushBridge and IronMessagingService together. Messages are delivered as RemoteMessage
 * bundles straight to the service, and the tests check the notifications posted, what tapping one
 * does through the activity's onNewIntent, the token being dropped when push is off, and how a
 * denied notification permission is handled. Each test starts with the permission granted unless
 * it revokes it.
 */
package com.selnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.selnotro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<MainActivity> controller;
    private PushBridge push;
    private NotificationManager notifications;

    @Before
    public void start() {
        controller = Phone.start();
        push = Phone.bridge(controller.get(), "IronPush");
        notifications = controller.get().getSystemService(NotificationManager.class);
        // The permission is granted by default so that delivered messages can post notifications.
        Phone.grant(true, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The notification fields go under the gcm.n. keys that RemoteMessage reads, and the rest go
     * in as data key and value pairs, so the data list must have an even length.
     */
    private static void deliver(String id, String title, String body, String... data) {
        Bundle bundle = new Bundle();
        if (id != null) bundle.putString("google.message_id", id);
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        Phone.messaging().onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification only() {
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void aMessageNotificationOpensTheMessagesOnce() throws Exception {
        deliver("m1", "New reply", "Open your messages", "screen", "messages");
        Notification shown = only();
        assertEquals(PushBridge.CHANNEL, shown.getChannelId());
        assertEquals("New reply", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Replaying the notification's saved intent runs onNewIntent and so open(), which stores
        // the flag that is then consumed exactly once.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(push.consumeMessageOpen());
        assertFalse(push.consumeMessageOpen());
    }

    @Test
    public void theNotificationPayloadWinsAndAnEmptyTitleGetsTheAppName() {
        // When both a notification title and a data title are present, the notification title is
        // shown.
        deliver("m1", "From payload", "Body", "title", "From data");
        assertEquals("From payload", only().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The second message has the same id and only one notification stays active; its blank
        // data title is replaced by the app name.
        deliver("m1", null, null, "title", " ", "body", "Second");
        Notification replaced = only();
        assertEquals("IRON Fitness", replaced.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Second", replaced.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void turningPushOffDropsTheTokenAndEveryNotification() {
        IronMessagingService service = Phone.messaging();
        service.onNewToken("token-1");
        assertEquals("token-1", push.getToken());
        deliver("m1", "Hello", "Body");
        // Turning push off clears the token and removes the notifications already shown; later
        // messages and new tokens are ignored until it is turned back on.
        push.setEnabled(false);
        assertEquals("", push.getToken());
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(push.isEnabled());
        deliver("m2", "Dropped", "Body");
        service.onNewToken("token-2");
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("", push.getToken());
        push.setEnabled(true);
        assertTrue(push.isEnabled());
    }

    @Test
    public void turningPushOnAfterTheUserDeniedNotificationsOpensTheirSettings() throws Exception {
        // This positive button belongs to the dialog the first start showed, and the permission
        // request it leads to is then denied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        Phone.answer(controller.get(), false);
        assertFalse(push.isEnabled());
        // After that denial, turning push on opens this app's notification settings instead of
        // asking again.
        push.setEnabled(true);
        Phone.settle();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.selnotro.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void withoutThePermissionTheAppAsksOnceAndDropsMessages() throws Exception {
        // With the permission revoked, the message is dropped and an explanation dialog is shown.
        Phone.grant(false, Manifest.permission.POST_NOTIFICATIONS);
        deliver("m1", "Hello", "Body");
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals("IRON update notifications", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        int shown = ShadowDialog.getShownDialogs().size();
        // A new activity after the refusal shows no further dialog, so the question is asked only
        // once.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
