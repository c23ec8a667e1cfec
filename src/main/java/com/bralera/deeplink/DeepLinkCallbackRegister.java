/*
 * Stores a Unity callback target (object and method names) and a pending deep-link URL under
 * deepLinkUrl in the private com.bralera.unity preference file. If a URL is already stored when
 * the callback is registered, it is sent to that target at once and then cleared.
 */
package com.bralera.deeplink;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class DeepLinkCallbackRegister {
	private static final String SHARED_PREFERENCE_KEY = "com.bralera.unity";

	public static void registerDeeplinksCallback(String objectName, String methodName) {
		DeepLinkCallbackRegister.setPrefString("deepLinkCallbackObjName", objectName);
		DeepLinkCallbackRegister.setPrefString("deepLinkCallbackMethodName", methodName);
		String url = DeepLinkCallbackRegister.getPrefString("deepLinkUrl");
		// An empty string means no link is pending, because getPrefString returns empty for a
		// missing key. Clearing the URL after sending means each stored URL is delivered at most
		// once.
		if (!"".equals(url)) {
			UnityPlayer.UnitySendMessage(objectName, methodName, url);
			DeepLinkCallbackRegister.setPrefString("deepLinkUrl", "");
		}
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

		return sharedPreferences.getString(key, "");
	}
}
