/*
 * Handles the alarm broadcast that NotificationController schedules. When local notifications are
 * on, it either forwards the message to a Unity game object, if in-app delivery is enabled and the
 * app is in the foreground, or posts a system notification. The system path reads the title,
 * subtitle, ticker, message, sound, icon, target activity and id from the extras set at scheduling
 * time. It then resolves the icon and sound and builds with Notification.Builder before Android O,
 * or with a channel-bound NotificationCompat.Builder from O on.
 */
package com.bralera.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The name "default" means the system default sound, both here and in NotificationController.
     * Any other non-empty name is looked up as a raw resource.
     */
    static final String DEFAULT_SOUND_NAME = "default";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utilities.getLocalNotificationEnabled()) {
            // While the app is in the foreground with in-app delivery on, the message goes only to
            // Unity and no status-bar notification is posted.
            if (Utilities.getInAppNotificationEnabled() && Utilities.isApplicationOnForeground(context)) {
                sendNotificationUnity(context, intent);
            } else {
                sendNotification(context, intent);
            }
        } else {
            Log.d("LOCAL NOTIFICATIONS LOG", "Local Notification is OFF now");
        }
    }

    private void sendNotificationUnity(Context context, Intent intent) {
        String unityGameObjectName = Utilities.getInAppNotificationReceiverGameObject();
        String unityMethodName = Utilities.getInAppNotificationReceiverMethod();
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        // Example: content Hi and sound default give {"message" : "Hi","badge" : "0","sound" :
        // "default"}.
        if (extras == null) return;
        // A missing extra appears as the text null in this message. The badge is always "0". The
        // texts are quoted and escaped as JSON strings.
        UnityPlayer.UnitySendMessage(unityGameObjectName, unityMethodName, "{\"message\" : " + JSONObject.quote(String.valueOf(extras.getString("NotificationMessageContent"))) + ",\"badge\" : \"0\",\"sound\" : " + JSONObject.quote(String.valueOf(extras.getString("NotificationSoundName"))) + "}");
    }

    private void sendNotification(Context context, Intent intent) {
        Log.d("LOCAL NOTIFICATIONS LOG", "NATIVE --- PUSH NEW NOTIFICATION");
        Bundle extras = intent.getExtras();

        if (context == null || extras == null) {
            return;
        }

        // The activity class name was stored when the alarm was scheduled. Without it there is no
        // component to open on tap, so nothing is posted.
        String currentActivity = extras.getString("NotificationCurrentActivity");
        if (currentActivity == null || currentActivity.isEmpty()) {
            return;
        }

        // The component pairs this app's package with the stored class name, so a tap opens that
        // activity directly with the message as notificationData and startfrom set to local.
        ComponentName cn = new ComponentName(context, currentActivity);
        Intent notificationIntent = new Intent().setComponent(cn);
        notificationIntent.putExtra("notificationData", extras.getString("NotificationMessageContent"));
        notificationIntent.putExtra("startfrom", "local");
        // Request code 0 and the same target component make every call reuse one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with this message's.
        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String soundName = extras.getString("NotificationSoundName");

        // A null sound becomes empty, which the builders treat as lights and vibration with no
        // sound.
        if (soundName == null || soundName.length() <= 0) {
            soundName = "";
        }
        String iconName = extras.getString("NotificationIcon");
        int iconID = 0;

        if (iconName != null) {
            try {
                // getIdentifier returns 0 when no drawable has that name, so a missing or unknown
                // icon falls through to the application icon below.
                iconID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            } catch (Exception ex) {
                Log.e("LOCAL NOTIFICATIONS LOG", ex.toString());
            }
        }

        if (iconID == 0) {
            iconID = context.getApplicationInfo().icon;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyO(context, extras, pending, iconID, soundName);
        } else {
            notify(context, extras, pending, iconID, soundName);
        }
    }

    private void notify(Context context, Bundle extras, PendingIntent pending, int iconID, String soundName) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(extras.getString("NotificationTitle"));
        builder.setContentText(extras.getString("NotificationSubTitle"));
        builder.setContentIntent(pending);
        builder.setSmallIcon(iconID);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(extras.getString("NotificationTickerText"));
        builder.setAutoCancel(true);

        if (TextUtils.isEmpty(soundName)) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        } else if (TextUtils.equals(soundName, DEFAULT_SOUND_NAME)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            builder.setSound(sound);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        // getInt yields 0 when NotifyId is absent. Posting with an id that is already shown
        // replaces that notification.
        int notifyId = extras.getInt("NotifyId");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * From Android O on, sound, vibration and lights come from the channel returned by
     * getChannelIdOrCreate. The builder's defaults and setSound below therefore do not decide what
     * plays on those devices.
     */
    private void notifyO(Context context, Bundle extras, PendingIntent pending, int iconID, String soundName) {
        String channelId = NotificationController.getChannelIdOrCreate(context, soundName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(extras.getString("NotificationTitle"));
        builder.setContentText(extras.getString("NotificationSubTitle"));
        builder.setContentIntent(pending);
        builder.setSmallIcon(iconID);
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(extras.getString("NotificationTickerText"));
        builder.setAutoCancel(true);

        if (TextUtils.isEmpty(soundName)) {
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
        } else if (TextUtils.equals(soundName, DEFAULT_SOUND_NAME)) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        } else {
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            builder.setSound(sound);
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);
        }

        int notifyId = extras.getInt("NotifyId");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
    }
}
