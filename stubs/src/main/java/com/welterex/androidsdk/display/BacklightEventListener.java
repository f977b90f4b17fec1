// Stands in for the 3D display device's SDK: the listener told of backlight changes.
package com.welterex.androidsdk.display;

import java.util.Set;

public interface BacklightEventListener {
  void onBacklightModeChanged(LeiaDisplayManager.BacklightMode newMode);

  void onBacklightDisableReasonChanged(Set<BacklightDisableReason> backlightDisableReasons);
}
