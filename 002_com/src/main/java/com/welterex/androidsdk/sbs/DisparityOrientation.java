/*
 * Classifies the disparity of a two-view image into one of four directions, each tied to a
 * multiple of 90 degrees, and turns such directions by further multiples of 90.
 * getDisparityOrientationForImage reads the view locations, and fromDegrees and rotate both go
 * through the same angle normalization.
 */
package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

/**
 * Direction of the disparity between the two views of a stereo image, as a rotation in degrees.
 */
public enum DisparityOrientation {
  HORIZONTAL(0),
  VERTICAL(90),
  REVERSE_HORIZONTAL(180),
  REVERSE_VERTICAL(270);

  final int degrees;

  DisparityOrientation(int degrees) {
    this.degrees = degrees;
  }

  public static DisparityOrientation getDisparityOrientationForImage(MultiviewImage input) {
    if (input.getViewPoints().size() != 2) {
      throw new IllegalStateException("Only implemented for 2 views");
    }
    if (input.getViewPoints().get(0).getLocation().equals(0f, 0f)) {
      ViewPoint viewPoint = input.getViewPoints().get(1);

      if (viewPoint.getLocation().equals(1f, 0f)) return DisparityOrientation.HORIZONTAL;
      // The first view must sit at (0,0), and the sign of y is inverted here: a second view at
      // (0,1) gives 270 and one at (0,-1) gives 90.
      if (viewPoint.getLocation().equals(0f, 1f)) return DisparityOrientation.REVERSE_VERTICAL;
      if (viewPoint.getLocation().equals(-1f, 0f)) return DisparityOrientation.REVERSE_HORIZONTAL;
      if (viewPoint.getLocation().equals(0f, -1f)) return DisparityOrientation.VERTICAL;

      throw new IllegalStateException("Unexpected camera location: " + viewPoint.getLocation());
    } else {
      throw new IllegalStateException("The primary view is expected to be at the origin");
    }
  }

  public static DisparityOrientation fromDegrees(int degrees) {
    return HORIZONTAL.rotate(degrees);
  }

  public int getValueInDegrees() {
    return this.degrees;
  }

  public DisparityOrientation rotate(int degrees) {
    // Adding 360 after the first modulo keeps negative sums in range: REVERSE_VERTICAL rotated by
    // -360 gives -90, then -90 % 360 = -90 and (-90 + 360) % 360 = 270. Any sum that is not a
    // multiple of 90 reaches the default branch and throws.
    int positiveMod = ((((this.degrees + degrees) % 360) + 360) % 360);

    switch (positiveMod) {
      case 0:
        return HORIZONTAL;
      case 90:
        return VERTICAL;
      case 180:
        return REVERSE_HORIZONTAL;
      case 270:
        return REVERSE_VERTICAL;
      default:
        throw new IllegalArgumentException("Angle of rotation must be a multiple of 90.");
    }
  }

}
