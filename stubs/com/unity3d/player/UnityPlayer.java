/*
 * Stand-in for Unity's player (com.unity3d.player), which no registry serves. It runs no engine:
 * it records the activity that created it and logs each message sent to a Unity script under the
 * tag "Unity", so a run shows what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  /** The activity that created the latest player. */
  public static Activity currentActivity;

  public UnityPlayer(Activity activity) {
    currentActivity = activity;
  }

  /** Hands a message to the named game object's method: here, to the log. */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i("Unity", gameObject + "." + method + ": " + message);
  }

  /** The stand-in has no engine to stop. */
  public void quit() {
  }
}
