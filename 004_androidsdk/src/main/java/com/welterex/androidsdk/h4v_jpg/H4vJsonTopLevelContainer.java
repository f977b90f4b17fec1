package com.welterex.androidsdk.h4v_jpg;

import androidx.annotation.Nullable;

import com.welterex.androidsdk.photoformat.DisparitySource;

/**
 * Simple top level container for the JSON format of H4V_JPG.
 * Used for parsing the JSON embedded in H4V_JPG files.
 *
 * <h1>Definitions</h1>
 * <p>
 * convergence - a convergence value usually sent to the LeiaSDK Clipper.
 * preConvergence - a preConvergence value usually sent to the LeiaSDK Clipper.
 * depthOfField - a depthOfField value usually sent to the LeiaSDK Clipper.
 * disparitySource - see {@link DisparitySource}.
 * gain - describes the range of perceived 3d (depth) relative to the physical range the camera sensors can sense.
 * views - see: {@link H4vJsonCameraView}.
 * </p>
 * <p>
 * The root of the json is an object of the type used for JSON quoted parameter fields:
 * {@link com.welterex.androidsdk.h4v_jpg.H4vJsonTopLevelContainer}
 *
 * The list of ids array is an object of the type used for listing the ids:
 * {@link H4vJsonCameraView}
 *</p>
 *
 */
public class H4vJsonTopLevelContainer {

    /**
     * Boxed and nullable so an unset value stays null, distinct from 0. Unboxing a null one throws
     * NullPointerException, so check before reading it as a float.
     */
    @Nullable
    public Float convergence;
    @Nullable
    public Float preConvergence;
    @Nullable
    public Float depthOfField;
    @Nullable
    public DisparitySource disparitySource;
    @Nullable
    public Float gain;

    /**
     * Has no initializer and no annotation, so it is null until assigned. It may also be empty.
     */
    public H4vJsonCameraView[] views;
}
