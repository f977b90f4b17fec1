/*
 * Declares native bitmap and float-array routines from the bitmapconverter library, which the
 * static block loads when the class is first initialized; DisparityEstimator uses the two
 * conversions before and after running the network.
 */
package com.welterex.androidsdk.sbs.video;

import android.graphics.Bitmap;

class BitmapConverter
{

    static
    {
        System.loadLibrary("bitmapconverter");
    }

    static native void convertBitmapToFloatArray(Bitmap src, float[] dst);
    static native void addDisparityMaps(Bitmap dst, Bitmap src);
    static native void decayDisparityMap(Bitmap bitmap, float decay);

    static native float calculateStdDeviation(Bitmap bitmap);
    static native float calculateReconvergence(Bitmap left, Bitmap right);

    static native void convertFloatArrayToBitmap(float[] src, Bitmap dst);
}
