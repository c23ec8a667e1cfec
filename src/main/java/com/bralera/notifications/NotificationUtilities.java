/*
 * Defines preference key names for notification launch state and the remote-notification Unity
 * receiver. It reads and writes boolean and string values in the private com.bralera.unity
 * preference file through the current Unity activity.
 */
package com.bralera.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

/**
 * All keys live in the "com.bralera.unity" preference file, which DeepLinkCallbackRegister also uses,
 * so key names must stay distinct across both classes.
 */
public class NotificationUtilities {
	/**
	 * These key names identify values stored through the methods below. Renaming one leaves values
	 * already saved under the old name unreadable.
	 */
	public static final String APP_START_FROM_REMOTE_NOTIFICATION = "StartFromRemoteNotification";
	public static final String APP_START_FROM_LOCAL_NOTIFICATION = "StartFromLocalNotification";
	public static final String NOTIFICATION_OPEN_DATA = "NotificationOpenData";
	public static final String PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_GAME_OBJECT = "RemoteNotificationReceiverGameObject";
	public static final String PROPERTY_IN_APP_REMOTE_NOTIFICATION_RECEIVER_METHOD = "RemoteNotificationReceiverMethod";
	private static final String SHARED_PREFERENCE_KEY = "com.bralera.unity";

	/**
	 * Each call opens the file through UnityPlayer.currentActivity, which must be set. commit
	 * writes synchronously, so the value is on disk before the method returns.
	 */
	public static void setPrefBoolean(String key, boolean value) {
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getPrefBoolean(String key) {
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences == null) {
			return false;
		}

		// A key that was never written reads as false, the same as a stored false.
		return sharedPreferences.getBoolean(key, false);

	}

	public static void setPrefString(String key, String value) {
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getPrefString(String key) {
		SharedPreferences sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);

		if (sharedPreferences == null) {
			return "";
		}

		// A missing key reads as an empty string and cannot be told apart from a stored empty
		// string.
		return sharedPreferences.getString(key, "");
	}
}
