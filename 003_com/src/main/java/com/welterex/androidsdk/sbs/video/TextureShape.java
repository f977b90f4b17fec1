package com.welterex.androidsdk.sbs.video;

/**
 * Enumeration to configure the expected input shape of the input video or camera stream.
 */
public enum TextureShape
{
    /**
     * Selects the NN model for wider-than-tall video and camera input
     */
    LANDSCAPE(ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE),
    /**
     * Selects the NN model for taller-than-wide video and camera input
     */
    PORTRAIT(ModelDef.DISPARITY_NN_c075ccc_PORTRAIT);

    /**
     * Each shape is tied to one model, whose dimensions set the input size for the estimator.
     */
    final ModelDef modelDef;

    TextureShape(ModelDef modelDef)
    {
        this.modelDef = modelDef;
    }
}
