// Stands in for the 3D display device's SDK: not part of it, but the one place where a test or an
// example plays the device, since this machine has none. No device is there until connect.
package com.welterex.androidsdk.display;

public final class DisplayStandIn {
  static volatile LeiaDisplayManager manager;
  static volatile int[] viewGrid = {0, 0};
  static volatile float[] viewSharpening = {};

  private DisplayStandIn() {}

  /**
   * Plays a device with a display of columns x rows views and the given sharpening weights, its
   * backlight in 2D.
   */
  public static void connect(int columns, int rows, float... sharpening) {
    viewGrid = new int[] {columns, rows};
    viewSharpening = sharpening.clone();
    manager = new LeiaDisplayManager();
  }

  /** Plays a device without the 3D display: LeiaSDK hands out no display manager. */
  public static void disconnect() {
    manager = null;
  }

  /** Switches the connected device's backlight; its listeners hear of it on the main thread. */
  public static void setBacklightMode(LeiaDisplayManager.BacklightMode mode) {
    manager.switchBacklight(mode);
  }
}
