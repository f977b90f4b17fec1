// Stands in for the 3D display device's SDK: why the device holds the 3D backlight off. The code
// here names only the type, never a reason, so the stand-in lists none.
package com.welterex.androidsdk.display;

public enum BacklightDisableReason {
}
