/*
 * Stand-in for the GrowthPush SDK's default receive handler, which no registry serves: it hands a
 * push open on to its callback.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class DefaultReceiveHandler extends BaseReceiveHandler {
  private final Callback callback;

  public DefaultReceiveHandler(Callback callback) {
    this.callback = callback;
  }

  @Override public void onOpen(Context context, Intent intent) {
    callback.onOpen(context, intent);
  }
}
