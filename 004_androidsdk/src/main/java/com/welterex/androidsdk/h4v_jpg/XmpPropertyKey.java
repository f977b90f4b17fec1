package com.welterex.androidsdk.h4v_jpg;

/**
 * An XMP property key and its serialized name.
 */
public enum XmpPropertyKey {

  /**
   * The major version
   */
  MAJOR_VERSION(0, "LImage:MajorVersion"),
  /**
   * The minor version
   */
  MINOR_VERSION(1, "LImage:MinorVersion"),

  RIGHT_ALBEDO(2, "LImage:RightAlbedo"),

  CONVERGENCE(3, "LImage:Convergence"),

  GAIN(4, "LImage:Gain"),

  DEPTH_OF_FIELD(5, "LImage:DepthOfField"),

  ROTATION(6, "LImage:Rotation"),

  /**
   * This name is not an XMP property, so this key must not be used for XMP lookups.
   */
  JSON_META(7, "Not compatible with XMP");

  /**
   * The index is separate from ordinal() and stays fixed if the constants are reordered.
   */
  public final int index;
  public final String xmpName;

  XmpPropertyKey(int index, String xmpName) {
    this.index = index;
    this.xmpName = xmpName;
  }
}
