package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.MultiviewImage;

/**
 * Populates the disparity maps and disparity info of stereo images.
 */
public interface DisparityEstimator {

    void initializeStereoDisparityNN();

    MultiviewImage populateDisparityMap(MultiviewImage input, boolean isNNStereo, boolean requiresDisparityMapEstimate);
}
