/*
 * Schedules and cancels local notifications for the current Unity activity, and manages the
 * notification channels they are posted to. scheduleNotification packs the notification fields
 * into an intent for AlarmReceiver and sets a one-shot RTC alarm under a random request code,
 * which it returns. discardScheduledNotification cancels the alarm by that code. On Android O and
 * later, the channel helpers find or create the channel AlarmReceiver posts to. Creating a new
 * channel first deletes every existing channel except miscellaneous.
 */
package com.bralera.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class NotificationController {

    private static final String DEFAULT_CHANNEL = "default";

    public int scheduleNotification(int timeToSend, String title, String subTitle, String tickerText, String contentText, int notifyId, String soundName, String iconName) {
        Activity activity = UnityPlayer.currentActivity;
        // Without a current Unity activity, nothing is scheduled and -1 is returned.
        if (activity == null) return -1;
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Asia/Tokyo"));
        // Adding timeToSend seconds to the current instant gives the trigger time. The time zone
        // does not change the epoch milliseconds read later, so a value of 60 fires one minute
        // from now.
        calendar.add(Calendar.SECOND, timeToSend);

        Intent myIntent = new Intent(activity, AlarmReceiver.class);
        myIntent.putExtra("NotificationTitle", title);
        myIntent.putExtra("NotificationSubTitle", subTitle);
        myIntent.putExtra("NotificationTickerText", tickerText);
        myIntent.putExtra("NotificationMessageContent", contentText);
        // AlarmReceiver later builds the tap target from this activity class name.
        myIntent.putExtra("NotificationCurrentActivity", activity.getClass().getName());
        myIntent.putExtra("NotifyId", notifyId);
        myIntent.putExtra("NotificationSoundName", soundName);
        myIntent.putExtra("NotificationIcon", iconName);

        // The random request code keeps each alarm's PendingIntent distinct, since intents that
        // differ only in extras would otherwise be merged. The caller keeps the returned code to
        // cancel the alarm.
        int intentId = new Random().nextInt();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intentId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms fire at wall-clock time but do not wake a sleeping device, so delivery waits
        // until the device is awake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        Log.d("LOCAL NOTIFICATIONS LOG", "START SCHEDULE NEW NOTIFICATION");
        return intentId;
    }

    public boolean discardScheduledNotification(int intentId) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        // PendingIntent matching ignores extras, so a bare intent to AlarmReceiver with the same
        // request code finds the scheduled alarm. The method returns true whenever an activity
        // exists, whether or not an alarm matched.
        Intent myIntent = new Intent(activity, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, intentId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        return true;
    }

    public void registerLocalNotificationReceiver(boolean state, String unityGameObjectName, String unityMethodName) {
        Utilities.setInAppNotificationSetting(state, unityGameObjectName, unityMethodName);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String registerChannel(String channelId, String channelName, String soundName) {
        // With a null context, the other overload falls back to Utilities.getUnityContext().
        return registerChannel(null, channelId, channelName, soundName);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String registerChannel(Context context, String channelId, String channelName, String soundName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context == null) {
                context = Utilities.getUnityContext();
            }
            if (context == null) {
                return "";
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel with this id is returned unchanged, and a channel's sound cannot
            // change once created. A different sound therefore needs a new channel id.
            NotificationChannel channel = nm.getNotificationChannel(channelId);
            if (channel == null) {
                // Every other channel except miscellaneous is deleted first. After this call the
                // app holds this channel and at most miscellaneous.
                deleteAllChannel(context);
                channel = new NotificationChannel(channelId
                        , channelName
                        , NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.enableLights(true);
                // Without setSound, and for AlarmReceiver's default sound name, the channel keeps
                // the system's default sound.
                if (!TextUtils.isEmpty(soundName) && !TextUtils.equals(soundName, AlarmReceiver.DEFAULT_SOUND_NAME)) {
                    AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
                    audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                    channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName), audioAttributesBuilder.build());
                }
                nm.createNotificationChannel(channel);
            }

            return channel.getId();
        }
        return "";
    }

    public static String getChannelIdOrCreate(Context context, String soundName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first listed channel is reused, whatever its sound. soundName only matters when the
        // app has no channels yet; then a channel with id default, named after the application
        // title, is created.
        List<NotificationChannel> channels = nm.getNotificationChannels();
        NotificationChannel channel = null;
        if (channels.size() > 0) {
            channel = channels.get(0);
        }

        if (channel == null) {
            return registerChannel(context, DEFAULT_CHANNEL, Utilities.getApplicationTitle(context), soundName);
        }

        return channel.getId();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void deleteAllChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> channels = nm.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                String channelId = channel.getId();
                // miscellaneous is the id Android uses for its fallback channel, and it is left in
                // place.
                if (!"miscellaneous".equals(channelId)) {
                    nm.deleteNotificationChannel(channelId);
                }
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so registerChannel still goes on to create its
            // channel.
            Log.e("LOCAL NOTIFICATIONS LOG", ex.getMessage());
        }
    }
}
