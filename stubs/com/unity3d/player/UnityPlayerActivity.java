/*
 * Stand-in for Unity's player activity (com.unity3d.player), which no registry serves: it creates
 * the stand-in player for itself, as Unity's activity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
  protected UnityPlayer mUnityPlayer;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mUnityPlayer = new UnityPlayer(this);
  }
}
