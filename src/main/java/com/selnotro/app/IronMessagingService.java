/*
 * Turns incoming Firebase push messages into system notifications that open MainActivity, governed
 * by an "enabled" flag in the "iron-push" preferences that defaults to on. While the flag is on,
 * onNewToken stores the push token; when it is off, the token is deleted instead.
 * onMessageReceived drops messages when pushes are off or notification permission is missing.
 */
package com.selnotro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class IronMessagingService extends FirebaseMessagingService{

@Override public void onNewToken(String token){
if(!getSharedPreferences("iron-push",MODE_PRIVATE).getBoolean("enabled",true)){FirebaseMessaging.getInstance().deleteToken();return;}
getSharedPreferences("iron-push",MODE_PRIVATE).edit().putString("token",token).apply();}

@Override public void onMessageReceived(RemoteMessage message){
if(!getSharedPreferences("iron-push",MODE_PRIVATE).getBoolean("enabled",true))return;
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
PushBridge.createChannel(this);

RemoteMessage.Notification n=message.getNotification();
// Title and body come from the notification payload when present, otherwise from the data map.
String title=n!=null?n.getTitle():message.getData().get("title");
String body=n!=null?n.getBody():message.getData().get("body");
if(title==null||title.isBlank())title="IRON Fitness";
if(body==null)body="";

Intent open=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
if("messages".equals(message.getData().get("screen")))open.putExtra("screen","messages");
String download=message.getData().get("download_url");if(download!=null)open.putExtra("download_url",download);
// Uses the message id's hash, or else the hash of title plus body, both as the PendingIntent
// request code and as the notification id, so a repeat replaces the earlier notification.
int id=(message.getMessageId()!=null?message.getMessageId():title+body).hashCode();
PendingIntent pi=PendingIntent.getActivity(this,id,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
Notification.Builder b=new Notification.Builder(this,PushBridge.CHANNEL)
.setSmallIcon(R.drawable.ic_notification).setColor(0xFFD7FA70).setContentTitle(title).setContentText(body)
.setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pi).setAutoCancel(true);
getSystemService(NotificationManager.class).notify(id,b.build());}
}
