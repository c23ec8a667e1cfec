/*
 * Stand-in for the GrowthPush SDK, which no registry serves. It keeps the receive handler that the
 * app installs; the SDK's receiver would hand each push that the user opens to that handler.
 */
package com.growthpush;

import com.growthpush.handler.BaseReceiveHandler;

public class GrowthPush {
  private static final GrowthPush instance = new GrowthPush();

  private BaseReceiveHandler receiveHandler;

  public static GrowthPush getInstance() {
    return instance;
  }

  public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
    this.receiveHandler = receiveHandler;
  }

  public BaseReceiveHandler getReceiveHandler() {
    return receiveHandler;
  }
}
