// Stands in for the 3D display device's SDK: its entry point, which hands out the display manager.
package com.welterex.androidsdk.display;

import android.content.Context;

public final class LeiaSDK {
  private LeiaSDK() {}

  /** The device's display manager, or null on a device without the 3D display. */
  public static LeiaDisplayManager getDisplayManager(Context context) {
    return DisplayStandIn.manager;
  }
}
