package com.welterex.androidsdk.h4v_jpg;

import androidx.annotation.Nullable;

import com.welterex.androidsdk.photoformat.DisparitySource;

/**
 * A data structure containing meta data for a multiview image.
 */
public class MultiviewMetadata {

  /**
   * A list of view points meta data.
   */
  public ViewPointLayout[] viewPoints;

  /**
   * The source of the disparity channel, if any.
   */
  @Nullable
  public DisparitySource disparitySource;

  /**
   * The gain of the layer.
   */
  @Nullable
  public Float gain;

  /**
   * A value which controls the center depth of the image.
   */
  @Nullable
  public Float convergence;

  /**
   * A value which controls the depth of field of the image.
   */
  @Nullable
  public Float depthOfField;

  /**
   * A value which controls the rotation of the image.
   */
  @Nullable
  public Float rotation;
}
