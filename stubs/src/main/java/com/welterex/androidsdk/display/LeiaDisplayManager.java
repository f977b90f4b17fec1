// Stands in for the 3D display device's SDK: the manager of the display's backlight.
package com.welterex.androidsdk.display;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LeiaDisplayManager {
  /** MODE_2D lights the panel evenly; MODE_3D lights it through the lens, one view per angle. */
  public enum BacklightMode { MODE_2D, MODE_3D }

  private final Set<BacklightEventListener> listeners = new CopyOnWriteArraySet<>();
  private volatile BacklightMode backlightMode = BacklightMode.MODE_2D;

  LeiaDisplayManager() {}

  public BacklightMode getBacklightMode() {
    return backlightMode;
  }

  public void registerBacklightEventListener(BacklightEventListener listener) {
    listeners.add(listener);
  }

  public void deregisterBacklightEventListener(BacklightEventListener listener) {
    listeners.remove(listener);
  }

  /** Switches the backlight and tells the registered listeners on the main thread. */
  void switchBacklight(BacklightMode mode) {
    if (backlightMode == mode) {
      return;
    }
    backlightMode = mode;
    new Handler(Looper.getMainLooper()).post(() -> {
      for (BacklightEventListener listener : listeners) {
        listener.onBacklightModeChanged(mode);
      }
    });
  }
}
