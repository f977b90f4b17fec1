// Stands in for the 3D display device's SDK: the query of the display's view grid and sharpening.
package com.welterex.androidsdk.display;

import android.content.Context;

public class SimpleDisplayQuery {
  public SimpleDisplayQuery(Context context) {}

  /** Views across and down the display's lens, e.g. {8, 1}. */
  public int[] getNumAvailableViews() {
    return DisplayStandIn.viewGrid.clone();
  }

  /** Share of light each pixel leaks into its neighbours 1, 2, ... pixels away. */
  public float[] getViewSharpening() {
    return DisplayStandIn.viewSharpening.clone();
  }
}
