package com.welterex.androidsdk.sbs;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;

/**
 * This class is for processing single view input MultiviewImages. In other words, it populates
 * disparity maps for mono input images.
 */
public class MonoDisparityProcessorImpl {

    private ViewSynthesizer nativeLib;

    public MonoDisparityProcessorImpl(ViewSynthesizer nativeMultiviewLib) {
        this.nativeLib = nativeMultiviewLib;
    }

    /**
     * Populate the disparity info of the monoImage, which must already carry a disparity map from a known source.
     */
    public MultiviewImage populateDisparityMap(MultiviewImage monoImage) {
        // The zeroth view point must already carry a disparity map; only its metadata is filled in
        // here.
        if (MultiviewImageUtil.checkHasMonoDepth(monoImage)) {
            // The native call needs to know where the disparity came from, so UNKNOWN is rejected
            // before it is made.
            if (monoImage.getDisparitySource() == DisparitySource.UNKNOWN) {
                throw new IllegalArgumentException("The monodisparity image has to have a known disparity source");
            }

            // The image is changed in place and the same object is returned.
            this.nativeLib.nativePopulateMonoDisparityInfo(monoImage);
            return monoImage;
        } else {
            throw new UnsupportedOperationException("Not implemented, yet");
        }
    }
}
