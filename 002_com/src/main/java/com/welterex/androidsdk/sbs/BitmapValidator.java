package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

/**
 * Checks on the bitmaps handed to the native library.
 */
public class BitmapValidator {

    private final ViewSynthesizer nativeLib;

    public BitmapValidator(ViewSynthesizer nativeLib) {
        this.nativeLib = nativeLib;
    }

    /**
     * @throws IllegalArgumentException if the two bitmaps differ in width or height.
     */
    public static void assertSameDimensions(Bitmap a, Bitmap b) {
        // Only width and height must match; the pixel config is not compared.
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            throw new IllegalArgumentException("Bitmaps must be of same resolution: "
                    + a.getWidth() + "x" + a.getHeight() + " vs " + b.getWidth() + "x" + b.getHeight());
        }
    }
}
