/*
 * Binds the ViewSynthesizer operations to native code. The static block loads the native library
 * when the class is first initialized, before any of these methods can run, and each override is a
 * native method with no Java body.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

class NativeMultiviewLibImpl implements ViewSynthesizer {

    static {
        System.loadLibrary("");
    }

    @Override
    public native MultiviewImage synthesizeViews(MultiviewImage multiviewImage, float[] multiviewViewPointX, float multiviewViewpointsOffset, boolean shouldCutoverToBaselineView);

    @Override
    public native void getEvenlySpacedViewpointPatternFixedFov(float[] multiviewViewpointPattern);

    @Override
    public native void populateDisparityInfo(MultiviewImage multiviewImage, boolean isNNStereo);

    @Override
    public native void nativePopulateMonoDisparityInfo(MultiviewImage multiviewImage);

    @Override
    public native Bitmap toTiledBitmap(MultiviewImage multiviewImage);
}
