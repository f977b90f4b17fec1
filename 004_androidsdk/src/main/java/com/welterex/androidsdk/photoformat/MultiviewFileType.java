/*
 * Layouts that the decoders' getFileType methods report; null means unrecognized.
 */
package com.welterex.androidsdk.photoformat;

public enum MultiviewFileType {
    TWO_BY_ONE,
    TWO_BY_TWO,
    H4V_XMP,
    H4V_BINARY,
    IPHONE_XS11_MONO
}
