/*
 * Tests local notifications under Robolectric. Each test schedules through NotificationController,
 * which is expected to set an alarm aimed at AlarmReceiver. The test then fires that alarm by hand
 * and checks whether a system notification was posted, a message reached Unity (read back through
 * AttoUnityActivityTest.sentToUnity), or neither. Setup launches AttoUnityActivity first so that a
 * current activity exists, and tests that null UnityPlayer.currentActivity reach the paths without
 * one. The channel test checks how registerChannel, getChannelIdOrCreate and deleteAllChannel
 * share one channel list in the notification manager.
 */
package com.bralera.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.galnetra.pgreetingkit.AttoUnityActivity;
import com.galnetra.pgreetingkit.AttoUnityActivityTest;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test object for each test, so every test starts with its own controller.
   */
  private final NotificationController controller = new NotificationController();
  private ShadowAlarmManager alarms;
  private NotificationManager notifications;

  /**
   * Scheduling needs a current activity: it returns -1 without one. Building and setting up the
   * activity here provides one for every test that does not clear it.
   */
  @Before public void startApp() {
    Robolectric.buildActivity(AttoUnityActivity.class).setup();
    // The shadow records alarms instead of delivering them, so tests fire them through
    // fireNextAlarm.
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Only sound and icon vary between calls. Delay 60 and id 7 are fixed, and the first test shows
   * that 60 becomes an alarm 60 000 ms ahead, so the delay is in seconds.
   */
  private int schedule(String sound, String icon) {
    return controller.scheduleNotification(60, "Title", "Sub", "Ticker", "Body", 7, sound, icon);
  }

  /**
   * Fires the earliest recorded alarm and needs one to be scheduled. It then idles the main looper
   * so that work the receiver queued there has run before any assertion reads notifications or the
   * log.
   */
  private void fireNextAlarm() {
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<Notification> posted() {
    return shadowOf(notifications).getAllNotifications();
  }

  /**
   * Makes the activity manager report AttoUnityActivity as the top activity, which is how the
   * in-app delivery tests put the app in front.
   */
  private void bringAppToFront() {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(app, AttoUnityActivity.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
      .setTasks(Collections.singletonList(task));
  }

  /**
   * RTC counts wall-clock time and does not wake the device. Discarding with the returned code
   * must remove the alarm, so that code has to identify the alarm's pending intent.
   */
  @Test public void scheduleSetsAnRtcAlarmForTheReceiverAndDiscardCancelsIt() {
    long before = System.currentTimeMillis();
    int code = schedule("default", "app_icon");

    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, alarm.type);
    // The trigger must lie between the two clock readings plus 60 000 ms. For example, if before
    // is 1000 and the call returns at 1005, the trigger must fall in 61000..61005.
    assertTrue(alarm.triggerAtTime >= before + 60_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000);
    Intent intent = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
    assertEquals("Body", intent.getStringExtra(Utilities.NOTIFICATION_MESSAGE_CONTENT));
    assertEquals(AttoUnityActivity.class.getName(), intent.getStringExtra(Utilities.NOTIFICATION_CURRENT_ACTIVITY));
    assertEquals(7, intent.getIntExtra(Utilities.NOTIFY_ID, 0));

    controller.discardScheduledNotification(code);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void scheduleWithoutACurrentActivityReturnsMinusOne() {
    UnityPlayer.currentActivity = null;
    // An empty sound and a null icon are accepted here, but with no activity the call yields -1
    // and sets no alarm.
    assertEquals(-1, schedule("", null));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  /**
   * With no in-app receiver registered, the fired alarm posts a notification under id 7. An icon
   * name that names no drawable falls back to the application icon. The sound name becomes a raw
   * resource URI under the package, and tapping the notification opens the activity with startfrom
   * "local" and the body as notificationData.
   */
  @Test public void firedAlarmPostsTheNotificationOnTheAppChannelOpeningTheActivity() {
    schedule("chime", "no_such_drawable");
    fireNextAlarm();

    Notification notification = shadowOf(notifications).getNotification(7);
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Sub", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Ticker", notification.tickerText.toString());
    assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    assertEquals("default", notification.getChannelId());
    NotificationChannel channel = notifications.getNotificationChannel("default");
    assertEquals("pgreetingkit", channel.getName().toString());
    assertEquals(Uri.parse("android.resource://com.galnetra.pgreetingkit/raw/chime"), channel.getSound());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(AttoUnityActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("local", tap.getStringExtra("startfrom"));
    assertEquals("Body", tap.getStringExtra("notificationData"));
    assertTrue(AttoUnityActivityTest.sentToUnity().isEmpty());
  }

  /**
   * Registering the receiver and putting the app in front sends one message to Unity instead of
   * posting anything. The message is "Notice.OnLocal: " followed by JSON with the body, a badge of
   * "0" and the sound. Once the keyguard reports a locked screen, the next alarm posts a
   * notification and adds nothing to Unity.
   */
  @Test public void inAppDeliveryGoesToUnityOnlyWithTheAppInFrontAndTheScreenUnlocked() throws Exception {
    controller.registerLocalNotificationReceiver(true, "Notice", "OnLocal");
    bringAppToFront();
    // The body has a quote, a backslash and a newline, so the JSON parses back to the same text
    // only if each one is escaped.
    controller.scheduleNotification(60, "Title", "Sub", "Ticker", "Say \"hi\" to C:\\games\nnow", 7, "default", null);
    fireNextAlarm();

    List<String> sent = AttoUnityActivityTest.sentToUnity();
    assertEquals(1, sent.size());
    assertTrue(sent.get(0).startsWith("Notice.OnLocal: "));
    JSONObject json = new JSONObject(sent.get(0).substring("Notice.OnLocal: ".length()));
    assertEquals("Say \"hi\" to C:\\games\nnow", json.getString("message"));
    assertEquals("0", json.getString("badge"));
    assertEquals("default", json.getString("sound"));
    assertTrue(posted().isEmpty());

    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    schedule("default", null);
    fireNextAlarm();
    assertEquals(1, posted().size());
    assertEquals(1, AttoUnityActivityTest.sentToUnity().size());
  }

  /**
   * Three cases each post one notification: a receiver registered with the app not in front, the
   * receiver switched off with the app in front, and no current activity when the alarm fires.
   * cancelAll between cases makes each count start from zero.
   */
  @Test public void inAppDeliveryOffAppBehindOrAppNotRunningPostsASystemNotification() {
    controller.registerLocalNotificationReceiver(true, "Notice", "OnLocal");
    schedule("", null);
    fireNextAlarm();
    assertEquals(1, posted().size());

    notifications.cancelAll();
    controller.registerLocalNotificationReceiver(false, "Notice", "OnLocal");
    bringAppToFront();
    schedule("", null);
    fireNextAlarm();
    assertEquals(1, posted().size());
    assertTrue(AttoUnityActivityTest.sentToUnity().isEmpty());

    notifications.cancelAll();
    schedule("", null);
    // Cleared after scheduling, since scheduling itself returns -1 without an activity.
    UnityPlayer.currentActivity = null;
    fireNextAlarm();
    assertEquals(1, posted().size());
  }

  /**
   * Local notifications start enabled. Switching them off stops both posting and sending to Unity,
   * even with a receiver registered.
   */
  @Test public void localNotificationsSwitchedOffPostAndSendNothing() {
    assertTrue(Utilities.getLocalNotificationEnabled());
    controller.registerLocalNotificationReceiver(true, "Notice", "OnLocal");
    Utilities.setLocalNotificationEnabled(false);
    schedule("", null);
    fireNextAlarm();

    assertTrue(posted().isEmpty());
    assertTrue(AttoUnityActivityTest.sentToUnity().isEmpty());
  }

  /**
   * Registering an id that already exists returns it without renaming it, and an empty id in
   * getChannelIdOrCreate reuses the existing app channel. Registering a new id deletes the
   * previous app channel and keeps "miscellaneous", which deleteAllChannel also keeps. An empty
   * sound or "default" gives the system default notification sound.
   */
  @Test public void channelsKeepOneAppChannelAndTheSystemFallback() {
    assertEquals("news", NotificationController.registerChannel(app, "news", "News", "chime"));

    assertEquals("news", NotificationController.registerChannel(app, "news", "Renamed", ""));
    assertEquals("News", notifications.getNotificationChannel("news").getName().toString());
    assertEquals("news", NotificationController.getChannelIdOrCreate(app, ""));

    notifications.createNotificationChannel(
      new NotificationChannel("miscellaneous", "Misc", NotificationManager.IMPORTANCE_LOW));
    // The overload without a context still creates the channel here. It returns "" once there is
    // no current activity, as the end of the test shows.
    assertEquals("other", NotificationController.registerChannel("other", "Other", ""));
    assertNull(notifications.getNotificationChannel("news"));
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("other").getSound());
    assertEquals(2, notifications.getNotificationChannels().size());

    NotificationController.deleteAllChannel(app);
    assertEquals(Collections.singletonList("miscellaneous"), channelIds());
    NotificationController.registerChannel(app, "plain", "Plain", "default");
    assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel("plain").getSound());

    UnityPlayer.currentActivity = null;
    assertEquals("", NotificationController.registerChannel("late", "Late", ""));
  }

  /**
   * Collects channel ids in the order the manager returns them, for comparison as a list.
   */
  private List<String> channelIds() {
    List<String> ids = new ArrayList<>();
    for (NotificationChannel channel : notifications.getNotificationChannels()) ids.add(channel.getId());
    return ids;
  }
}
