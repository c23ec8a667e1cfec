/*
 * Tests AttoUnityActivity as the entry point for launches, deep links, GrowthPush opens and tapped
 * local notifications. Each test builds the activity with Robolectric and drives intents into it,
 * or into the receive handler it installs on the GrowthPush singleton. It then checks what reached
 * Unity through sentToUnity and what NotificationOpenHelper reports as the start source.
 * sentToUnity is public and static because NotificationControllerTest reads Unity messages through
 * it as well.
 */
package com.galnetra.pgreetingkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bralera.deeplink.DeepLinkCallbackRegister;
import com.bralera.notifications.NotificationCallbackRegister;
import com.bralera.notifications.NotificationController;
import com.bralera.notifications.NotificationOpenHelper;
import com.growthpush.GrowthPush;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttoUnityActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Both holders are static, so they are cleared to make each test start with no current activity
   * and no handler. Any activity or handler a test then sees is one that the test itself created.
   */
  @Before public void resetHost() {
    UnityPlayer.currentActivity = null;
    GrowthPush.getInstance().setReceiveHandler(null);
  }

  /** What reached Unity: the stand-in player logs each message under the tag "Unity". */
  public static List<String> sentToUnity() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
    return messages;
  }

  private static Intent view(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  /**
   * Reports this process to the activity manager with the given importance. FOREGROUND makes a
   * push open count as on screen, and CACHED makes it count as off screen.
   */
  private void setImportance(int importance) {
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = android.os.Process.myPid();
    process.processName = app.getPackageName();
    process.importance = importance;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
      .setProcesses(Collections.singletonList(process));
  }

  /**
   * Calls the handler the way the push SDK's receiver would. The handler exists only after an
   * activity has been set up, so each caller builds one first.
   */
  private void openPush(Intent push) {
    GrowthPush.getInstance().getReceiveHandler().onOpen(app, push);
  }

  /**
   * The launcher intent must resolve to AttoUnityActivity. Setting it up makes it the current
   * activity and installs a push handler, but nothing is sent to Unity.
   */
  @Test public void launcherStartCreatesPlayerAndInstallsPushHandler() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(AttoUnityActivity.class.getName(), launch.getComponent().getClassName());

    AttoUnityActivity activity = Robolectric.buildActivity(AttoUnityActivity.class, launch).setup().get();

    assertSame(activity, UnityPlayer.currentActivity);
    assertNotNull(GrowthPush.getInstance().getReceiveHandler());
    assertEquals(Collections.emptyList(), sentToUnity());
  }

  /**
   * Links that arrive before any callback is registered are held, and the newer one replaces the
   * older. Registering twice still sends only "second" once, so the held link is cleared when it
   * is delivered.
   */
  @Test public void deepLinksWaitForTheCallbackKeepingTheLatestAndAreDeliveredOnce() {
    ActivityController<AttoUnityActivity> controller =
      Robolectric.buildActivity(AttoUnityActivity.class, view("pgreetingkit://first")).setup();
    controller.newIntent(view("pgreetingkit://second"));
    assertTrue(sentToUnity().isEmpty());

    DeepLinkCallbackRegister.registerDeeplinksCallback("Links", "OnLink");
    DeepLinkCallbackRegister.registerDeeplinksCallback("Links", "OnLink");

    assertEquals(Collections.singletonList("Links.OnLink: pgreetingkit://second"), sentToUnity());
  }

  /**
   * Once a callback is registered, a VIEW intent with data is sent at once, both through
   * onNewIntent and at launch. A VIEW with no data and a MAIN with data send nothing, and the
   * stored "deepLinkUrl" ends up "".
   */
  @Test public void deepLinksGoStraightToARegisteredCallbackAtLaunchAndLater() {
    ActivityController<AttoUnityActivity> first = Robolectric.buildActivity(AttoUnityActivity.class).setup();
    DeepLinkCallbackRegister.registerDeeplinksCallback("Links", "OnLink");
    first.newIntent(view("pgreetingkit://later"));
    first.newIntent(new Intent(Intent.ACTION_VIEW));
    first.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("pgreetingkit://not-a-view")));
    Robolectric.buildActivity(AttoUnityActivity.class, view("pgreetingkit://launch")).setup();

    assertEquals(List.of("Links.OnLink: pgreetingkit://later", "Links.OnLink: pgreetingkit://launch"),
      sentToUnity());
    assertEquals("", DeepLinkCallbackRegister.getPrefString("deepLinkUrl"));
  }

  /**
   * With the process in the foreground, the push extras reach Push.OnPush as JSON. The int extra
   * stays a number, and the open is not recorded as a remote start.
   */
  @Test public void pushOpenedOnScreenSendsItsExtrasToTheRegisteredTarget() throws Exception {
    Robolectric.buildActivity(AttoUnityActivity.class).setup();
    NotificationCallbackRegister.registerCallbackForNotification("Push", "OnPush");
    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

    openPush(new Intent().putExtra("message", "hello").putExtra("count", 2));

    List<String> sent = sentToUnity();
    assertEquals(1, sent.size());
    assertTrue(sent.get(0).startsWith("Push.OnPush: "));
    JSONObject data = new JSONObject(sent.get(0).substring("Push.OnPush: ".length()));
    assertEquals("hello", data.getString("message"));
    assertEquals(2, data.getInt("count"));
    assertFalse(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
  }

  /**
   * With the process cached, a push with no extras changes nothing. One with extras is stored as
   * the remote start with its data as JSON, sends nothing to Unity, and starts the activity
   * carrying those extras. clear resets the flag and empties the data.
   */
  @Test public void pushOpenedOffScreenIsStoredAsTheRemoteStart() throws Exception {
    Robolectric.buildActivity(AttoUnityActivity.class).setup();
    setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

    openPush(new Intent());
    assertFalse(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());

    openPush(new Intent().putExtra("message", "hello"));

    assertTrue(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
    assertFalse(NotificationOpenHelper.applicationIsStartedFromLocalNotification());
    assertEquals("hello", new JSONObject(NotificationOpenHelper.getNotificationData()).getString("message"));
    assertTrue(sentToUnity().isEmpty());
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(AttoUnityActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("hello", opened.getStringExtra("message"));

    NotificationOpenHelper.clear();
    assertFalse(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
    assertEquals("", NotificationOpenHelper.getNotificationData());
  }

  /**
   * Takes the tap intent from the notification posted under id 3 and launches a new activity with
   * it, which records a local start with "Body" as the data. After clear, handing the same intent
   * to the already running activity records the local start again.
   */
  @Test public void tappedLocalNotificationIsReportedAsTheStartUntilCleared() {
    ActivityController<AttoUnityActivity> running = Robolectric.buildActivity(AttoUnityActivity.class).setup();
    new NotificationController().scheduleNotification(5, "Title", "Sub", "Ticker", "Body", 3, "", null);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent tap = shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent();

    Robolectric.buildActivity(AttoUnityActivity.class, tap).setup();

    assertTrue(NotificationOpenHelper.applicationIsStartedFromLocalNotification());
    assertFalse(NotificationOpenHelper.applicationIsStartedFromRemoteNotification());
    assertEquals("Body", NotificationOpenHelper.getNotificationData());
    NotificationOpenHelper.clear();
    assertFalse(NotificationOpenHelper.applicationIsStartedFromLocalNotification());
    assertEquals("", NotificationOpenHelper.getNotificationData());

    running.newIntent(tap);
    assertTrue(NotificationOpenHelper.applicationIsStartedFromLocalNotification());
  }
}
