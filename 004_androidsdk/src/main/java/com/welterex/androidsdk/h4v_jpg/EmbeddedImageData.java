package com.welterex.androidsdk.h4v_jpg;

/**
 * A data structure containing meta data for an embedded image.
 */
public class EmbeddedImageData {

  /**
   * The key of the field, such as an {@link XmpPropertyKey} index or an image id.
   */
  public int type;

  /**
   * The raw embedded image data.
   */
  public byte[] data;
}
