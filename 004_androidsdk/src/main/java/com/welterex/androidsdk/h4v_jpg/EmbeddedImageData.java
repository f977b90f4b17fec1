package com.welterex.androidsdk.h4v_jpg;

/**
 * A data structure containing meta data for an embedded image.
 */
public class EmbeddedImageData {

  /**
   * The number of bytes of image data.
   */
  public int size;

  /**
   * The raw embedded image data.
   */
  public byte[] data;
}
