package com.welterex.androidsdk.photoformat;

/**
 * @deprecated SwissArmyMultiviewImageDecoder is deprecated, Use {@link CompositeMultiviewImageDecoder} instead.
 */
@Deprecated
public class SwissArmyMultiviewImageDecoder extends CompositeMultiviewImageDecoder {}
