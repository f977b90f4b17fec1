package com.welterex.androidsdk.h4v_jpg;

/**
 * A data structure containing meta data for the width, height and location of a ViewPoint.
 */
public class ViewPointLayout {

  /**
   * The viewpoint kind
   */
  public int kind;

  /**
   * The width in pixels.
   */
  public int widthPx;

  /**
   * The height in pixels.
   */
  public int heightPx;

  /**
   * The x position.
   */
  public float offsetX;

  /**
   * The y position.
   */
  public float offsetY;
}
