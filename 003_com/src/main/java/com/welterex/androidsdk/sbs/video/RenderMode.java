package com.welterex.androidsdk.sbs.video;

/**
 * Render mode
 */
public enum RenderMode
{
    /**
     * GO4V
     */
    GO4V,
    /**
     * Side-by-side
     */
    STEREO,
    /**
     * Disparity only
     */
    DISPARITY,
    /**
     * SBS video shown directly
     */
    PASSTHRU,


}
