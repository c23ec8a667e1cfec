/*
 * Unity host activity that records how the app was opened (a remote push, a local notification or
 * a deep link) and hands that on to Unity. Push taps arrive through the GrowthPush receive handler
 * installed in onCreate. In the foreground, the push extras go straight to a Unity receiver as
 * JSON; otherwise they are stored as the start source. Local-notification and deep-link intents
 * are checked both in onCreate and in onNewIntent. Stored values go into the same named
 * preferences file that the notifications Utilities class opens, where they persist until read
 * back.
 */
package com.galnetra.pgreetingkit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AttoUnityActivity extends UnityPlayerActivity {
  /**
   * Each start-source writer sets both flags and the payload, so recording one source always
   * clears the other.
   */
  private final static String APP_START_FROM_REMOTE_NOTIFICATION = "StartFromRemoteNotification";
  private static final String APP_START_FROM_LOCAL_NOTIFICATION = "StartFromLocalNotification";
  private static final String NOTIFICATION_OPEN_DATA = "NotificationOpenData";
  private static final String PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_GAME_OBJECT = "RemoteNotificationReceiverGameObject";
  private static final String PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_METHOD = "RemoteNotificationReceiverMethod";
  private static final String SHARED_PREFERENCE_KEY = "com.bralera.unity";

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Stops and drops any player still held before the superclass onCreate runs.
    if (mUnityPlayer != null) {
      mUnityPlayer.quit();
      mUnityPlayer = null;
    }
    // The handler is installed before super.onCreate, so it is in place before Unity starts.
    GrowthPush.getInstance()
      .setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
        @Override public void onOpen(Context context, Intent intent) {
          // Default open handling runs first, then the start source is recorded.
          super.onOpen(context, intent);
          setStartFrom(context, intent);
        }
      }));
    super.onCreate(savedInstanceState);
    // The launch intent is checked here; intents delivered later arrive through onNewIntent.
    onDeepLink(getIntent());
    addLocalNotification(getIntent());
    try {
      // Loads the AsyncTask class up front; any failure is swallowed.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
    }

    Log.d("AttoUnity", "onCreate");
  }

  @Override public void onResume() {
    super.onResume();
    Log.d("AttoUnity", "onResume");
  }

  /**
   * アプリ起動元判定処理
   */
  private void setStartFrom(Context context, Intent intent) {
    // Process importance decides here, not the top task as in Utilities.
    if (isApplicationOnForeground()) {
      //フォアグランドの場合はユニティへ遷移
      sendNotificationToUnity(context, intent);
    } else {
      //バックグランドの場合はアプリを起動後通知センターからの起動と設定
      addRemoteNotification(intent);
    }
  }

  private void setPrefBoolean(String key, boolean value) {
    // Uses this activity's preferences, while the string helpers go through
    // UnityPlayer.currentActivity; both open the same named file.
    SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = pref.edit();
    edit.putBoolean(key, value);
    edit.commit();
  }

  private void setPrefString(String key, String value) {
    SharedPreferences pref =
      UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
    if (pref == null) return;
    SharedPreferences.Editor edit = pref.edit();
    edit.putString(key, value);
    edit.commit();
  }

  private String getPrefString(String key) {
    SharedPreferences pref =
      UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
    if (pref == null) return "";
    return pref.getString(key, "");
  }

  private void sendNotificationToUnity(Context context, Intent intent) {
    // With no extras, nothing is sent to Unity.
    Bundle extras = intent.getExtras();
    if (extras == null) return;

    JSONObject data = new JSONObject();
    for (String key : extras.keySet()) {
      try {
        // Each extra becomes one JSON field, and a key whose value cannot be put is skipped while
        // the rest still go; e.g. extras message="hi" and id=5 give {"message":"hi","id":5}.
        data.put(key, JSONObject.wrap(extras.get(key)));
      } catch (JSONException e) {
      }
    }
    // Receiver names come from this activity's own keys, not the in-app keys in Utilities; unset
    // names are passed as empty strings.
    String objectName = getPrefString(PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_GAME_OBJECT);
    String methodName = getPrefString(PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_METHOD);
    UnityPlayer.UnitySendMessage(objectName, methodName, data.toString());
  }

  private void addRemoteNotification(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) return;

    JSONObject data = new JSONObject();
    for (String key : extras.keySet()) {
      try {
        data.put(key, JSONObject.wrap(extras.get(key)));
      } catch (JSONException e) {
      }
    }
    // The local flag is cleared and any earlier payload is replaced with this push's extras.
    setPrefBoolean(APP_START_FROM_REMOTE_NOTIFICATION, true);
    setPrefBoolean(APP_START_FROM_LOCAL_NOTIFICATION, false);
    setPrefString(NOTIFICATION_OPEN_DATA, data.toString());
  }

  private void addLocalNotification(Intent intent) {
    // The tap intent that AlarmReceiver builds marks local as the start source, clears the remote
    // flag, and replaces any earlier stored payload.
    if (!"local".equals(intent.getStringExtra("startfrom"))) return;
    setPrefBoolean(APP_START_FROM_REMOTE_NOTIFICATION, false);
    setPrefBoolean(APP_START_FROM_LOCAL_NOTIFICATION, true);
    setPrefString(NOTIFICATION_OPEN_DATA, intent.getStringExtra("notificationData"));
  }

  private boolean isApplicationOnForeground() {
    ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(appProcessInfo);
    // getMyMemoryState fills in this process's importance; both foreground and visible importance
    // count as in front.
    return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
      || appProcessInfo.importance
      == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
  }

  //DeepLinkからの起動を拾う用
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Same checks as onCreate, for intents delivered to the already running activity.
    onDeepLink(intent);
    addLocalNotification(intent);
  }

  protected void onDeepLink(Intent intent) {
    // Only VIEW intents that carry a data string are treated as deep links.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      String deepLinkUrl = intent.getDataString();
      if (deepLinkUrl != null) {
        String objectName = getPrefString("deepLinkCallbackObjName");
        String methodName = getPrefString("deepLinkCallbackMethodName");
        // Until Unity has stored both callback names, the URL is kept under deepLinkUrl instead of
        // being sent, and a later link overwrites it.
        if (objectName.isEmpty() || methodName.isEmpty()) {
          setPrefString("deepLinkUrl", deepLinkUrl);
        } else {
          UnityPlayer.UnitySendMessage(objectName, methodName, deepLinkUrl);
        }
      }
    }
  }
}
