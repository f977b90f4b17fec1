package com.welterex.androidsdk.photoformat;

/**
 * Indicates the source of the disparity embedded in the file.
 */
public enum DisparitySource {
    /**
     * AI-generated disparity
     */
    NEURAL_2DTO3D,
    /**
     * Stereo matching was used to generate the disparity.
     */
    NEURAL_STEREO,
    /**
     * The disparity was generated using the Samsung S10 Depth API
     */
    SAMSUNG_S10,
    LEIA_STEREO,
    /**
     * The origin of the disparity has not been specified
     */
    UNKNOWN,
}
