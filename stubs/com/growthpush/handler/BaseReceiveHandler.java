/*
 * Stand-in for the GrowthPush SDK's receive handler, which no registry serves.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiveHandler {

  /** Where the SDK's receiver delivers a push that the user opened. */
  public abstract void onOpen(Context context, Intent intent);

  public static class Callback {
    /** By default opens the app's launch activity with the push's extras. */
    public void onOpen(Context context, Intent intent) {
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch == null) return;
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (intent.getExtras() != null) launch.putExtras(intent.getExtras());
      context.startActivity(launch);
    }
  }
}
