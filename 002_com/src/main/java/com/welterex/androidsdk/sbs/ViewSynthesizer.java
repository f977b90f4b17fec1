/*
 * Declares the native library's work on a MultiviewImage: filling disparity info for stereo or
 * mono input, writing an evenly spaced viewpoint pattern into a caller's array, synthesizing views
 * and tiling them into one bitmap.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;

/**
 * The view synthesis calls of the native multiview library.
 */
public interface ViewSynthesizer {

    MultiviewImage synthesizeViews(MultiviewImage multiviewImage, float[] multiviewViewPointX, float multiviewViewpointsOffset, boolean shouldCutoverToBaselineView);

    void getEvenlySpacedViewpointPatternFixedFov(float[] multiviewViewpointPattern);

    void populateDisparityInfo(MultiviewImage multiviewImage, boolean isNNStereo);

    void nativePopulateMonoDisparityInfo(MultiviewImage multiviewImage);

    Bitmap toTiledBitmap(MultiviewImage multiviewImage);
}
