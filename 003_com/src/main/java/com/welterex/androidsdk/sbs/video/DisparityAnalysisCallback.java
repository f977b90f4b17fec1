package com.welterex.androidsdk.sbs.video;

/**
 * Listener for disparity analysis results.
 */
public interface DisparityAnalysisCallback
{
    /**
     * Called with the results of a disparity analysis.
     * @param reconvergence the reconvergence value
     * @param std the standard deviation of the disparity data
     */
    void onDisparityAnalysis(float reconvergence, float std);
}
