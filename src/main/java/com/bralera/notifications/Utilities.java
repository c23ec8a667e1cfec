/*
 * Stores notification settings in a private SharedPreferences file reached through the Unity
 * activity, and answers two questions about the app: whether it is in the foreground and what its
 * title is. The setters commit at once, so a getter called right after sees the new value. Each
 * getter falls back to a fixed default (false, true or "") when the key is absent or no activity
 * exists. The foreground check first looks at the lock screen and only then at the top running
 * task.
 */
package com.bralera.notifications;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Static helpers for notification settings. Most calls read UnityPlayer.currentActivity: without
 * the Unity activity, the preference getters return their defaults and the setters do nothing.
 */
public class Utilities {
    public static final String DEBUG_TAG = "LOCAL NOTIFICATIONS LOG";

    public static final String NOTIFICATION_TICKER_TEXT = "NotificationTickerText";
    public static final String NOTIFICATION_TITLE = "NotificationTitle";
    public static final String NOTIFICATION_SUB_TITLE = "NotificationSubTitle";
    public static final String NOTIFICATION_MESSAGE_CONTENT = "NotificationMessageContent";
    public static final String NOTIFICATION_ICON = "NotificationIcon";
    public static final String NOTIFICATION_SOUND_NAME = "NotificationSoundName";
    public static final String NOTIFICATION_CURRENT_ACTIVITY = "NotificationCurrentActivity";
    public static final String NOTIFY_ID = "NotifyId";
    /**
     * Unlike the other flags, this one reads as true when it was never stored.
     */
    public static final String PROPERTY_LOCAL_NOTIFICATION_ENABLED = "LocalNotificationSetting";
    public static final String PROPERTY_IN_APP_NOTIFICATION_ENABLED = "NotificationInAppNotificationEnabled";
    public static final String PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT = "NotificationInAppNotificationTargetGameObject";
    public static final String PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD = "NotificationInAppNotificationTargetReceiverMethod";
    public static final String CONFIG_LOCAL_NOTIFICATION = "ConfigLocalNotification";
    /**
     * Names the preferences file itself, not a key inside it.
     */
    private static final String SHARED_PREFERENCE_KEY = "com.bralera.unity";

    /**
     * Opens the file named by SHARED_PREFERENCE_KEY, which the getters read. Returns null while no
     * Unity activity is set.
     */
    private static SharedPreferences getSharedPreference() {
        if (UnityPlayer.currentActivity != null) {
            return UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
        }
        return null;
    }

    public static void setPrefBoolean(String key, boolean value) {
        SharedPreferences pref = getSharedPreference();
        if (pref == null) return;
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);
        // commit() writes synchronously before returning, so the stored value is in place when
        // this method ends.
        edit.commit();
    }

    /**
     * An absent key and a missing activity both read as false.
     */
    public static boolean getPrefBoolean(String key) {
        return getPrefBoolean(key, false);
    }

    public static boolean getPrefBoolean(String key, boolean def) {
        SharedPreferences pref = getSharedPreference();
        // Without an activity the caller's default comes back unchanged; with one, a missing key
        // also yields the default.
        if (pref == null) return def;
        return pref.getBoolean(key, def);
    }

    public static void setPrefString(String key, String value) {
        SharedPreferences pref = getSharedPreference();
        if (pref == null) return;
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static String getPrefString(String key) {
        SharedPreferences pref = getSharedPreference();
        // An unset key, a missing activity and a stored empty string all return "", so callers
        // cannot tell them apart.
        if (pref == null) return "";
        return pref.getString(key, "");
    }

    public static void setLocalNotificationEnabled(boolean value) {
       setPrefBoolean(PROPERTY_LOCAL_NOTIFICATION_ENABLED, value);
    }

    public static boolean getLocalNotificationEnabled() {
        // Local notifications count as on until setLocalNotificationEnabled(false) has been
        // stored.
        return getPrefBoolean(PROPERTY_LOCAL_NOTIFICATION_ENABLED, true);
    }

    /**
     * All three values go into one editor and one commit, so they are saved together; with no
     * activity none of them is saved.
     */
    public static void setInAppNotificationSetting(boolean isEnabled, String receiverGameObject, String receiverMethod) {
        SharedPreferences pref = getSharedPreference();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PROPERTY_IN_APP_NOTIFICATION_ENABLED, isEnabled);
            editor.putString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT, receiverGameObject);
            editor.putString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD, receiverMethod);
            editor.commit();
        }
    }

    public static boolean getInAppNotificationEnabled() {
        // In-app notifications default to off when never configured.
        return getPrefBoolean(PROPERTY_IN_APP_NOTIFICATION_ENABLED);
    }

    public static String getInAppNotificationReceiverGameObject() {
        return getPrefString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_GAME_OBJECT);
    }

    public static String getInAppNotificationReceiverMethod() {
        return getPrefString(PROPERTY_IN_APP_NOTIFICATION_RECEIVER_METHOD);
    }

    /**
     * 自身のアプリがフォアグランドかどうか判定する
     *
     * @return true:フォアグランドで動作中　false:今は動いてない
     */
    public static boolean isApplicationOnForeground(Context context) {
        boolean isActive = false;

        // スクリーンロック状態のチェック
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen counts as background even when this app's activity is on top.
        if (km.inKeyguardRestrictedInputMode()) {
            return isActive;
        }

        // タスクの先頭にあるアプリを取得
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent, whose top activity is the one the user sees.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        // An empty list leaves isActive false.
        if (!runningTasks.isEmpty()) {
            ComponentName topApp = runningTasks.get(0).topActivity;

            // 自身のアプリチェック
            String packageName = context.getPackageName();
            // Only the package is compared, so any activity of this app on top counts as
            // foreground.
            if (topApp.getPackageName().equals(packageName)) {
                isActive = true;
            }
        }

        return isActive;
    }

    /**
     * アプリケーションタイトル
     */
    public static String getApplicationTitle(Context context) {
        // A null context falls back to the Unity activity's application context; if that is absent
        // too, the title is "".
        if (context == null) {
            context = getUnityContext();
        }
        if (context == null) {
            return "";
        }
        // labelRes is the resource ID of the app label declared in the manifest, resolved here to
        // its text.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static Context getUnityContext() {
        if (UnityPlayer.currentActivity == null) {
            return null;
        }
        // The application context is returned rather than the activity, so holding it does not
        // keep the activity alive.
        return UnityPlayer.currentActivity.getApplicationContext();
    }
}
