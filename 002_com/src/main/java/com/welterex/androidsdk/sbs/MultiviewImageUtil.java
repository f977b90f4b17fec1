package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.List;

/**
 * A utility class for dealing with MultiviewImage objects.
 */
public class MultiviewImageUtil {

    /**
     * Convert each bitmap to format ARGB_8888.
     *
     * @param multiviewImage A MultiviewImage object.
     * @return multiviewImage.
     * @throws IllegalArgumentException Bitmap conversion fails.
     */
    protected static MultiviewImage convertToARGB_8888(MultiviewImage multiviewImage) {
        // Bitmaps are replaced on the view points of the given image, so the caller's image is
        // changed in place.
        for (ViewPoint viewPoint : multiviewImage.getViewPoints()) {
            if (viewPoint.getAlbedo().getConfig() != Bitmap.Config.ARGB_8888) {
                // Bitmap.copy returns null when the conversion is not possible, which is turned
                // into an exception below.
                Bitmap albedo = viewPoint.getAlbedo().copy(Bitmap.Config.ARGB_8888, true);
                if (albedo != null) {
                    // set converted bitmap to albedo
                    viewPoint.setAlbedo(albedo);
                } else {
                    throw new IllegalArgumentException("Failed to convert Bitmap from "
                            + viewPoint.getAlbedo().getConfig().toString()
                            + " to ARGB_8888 config. For more info, see"
                            + " https://developer.android.com/reference/android/graphics/Bitmap.html#copy");
                }
            }
        }
        return multiviewImage;
    }

    /**
     * Checks for a view point in {@link MultiviewImage} being primary and having a null disparity/depth
     * map. If so, that indicates that we need to re-estimate disparity.
     */
    protected static boolean requiresDisparityMapEstimate(MultiviewImage multiviewImage) {
        boolean rv = false;
        for (ViewPoint vp : multiviewImage.getViewPoints()) {
            // Only a primary view without disparity counts; a secondary view missing disparity
            // does not trigger an estimate.
            if (vp.isPrimaryView() && vp.getDisparity() == null) {
                rv = true;
                break;
            }
        }

        return rv;
    }

    /**
     * Returns true if the input only contains a single primary view point.
     *
     * @throws AssertionError if the single view point is not a primary view.
     */
    protected static boolean checkHasSingleView(MultiviewImage multiviewImage) {
        boolean rv = false;
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();
        // Zero or two or more view points return false; a lone non-primary view is treated as a
        // broken invariant and throws.
        if (viewPoints.size() == 1) {
            if (viewPoints.get(0).isPrimaryView()) {
                rv = true;
            } else {
                throw new AssertionError("The single view point is not a primary view.");
            }
        }
        return rv;
    }

    protected static boolean checkHasMonoDepth(MultiviewImage multiviewImage) {
        // primary view is the zeroth in viewpoints list
        boolean rv = false;
        // Assumes at least one view point; an empty list throws IndexOutOfBoundsException.
        if (multiviewImage.getViewPoints().get(0).getDisparity() != null) {
            rv = true;
        }
        return rv;
    }

    protected static boolean requiresGainConvergenceEstimate(MultiviewImage multiviewImage) {
        // Either value missing is enough to need an estimate; both are produced together.
        return multiviewImage.getGain() == null || multiviewImage.getConvergence() == null;
    }

    /**
     * Checks that two MultiviewImages have albedos of the same size
     * @param synthesizedViews Result of synthesizeViews
     * @param input Input to synthesizeView
     * @return Whether or not they have the same size
     */
    public static boolean checkSizeMatch(MultiviewImage synthesizedViews, MultiviewImage input) {
        // Only the first view point of each image is compared.
        int synthesizedHeight = synthesizedViews.getViewPoints().get(0).getAlbedo().getHeight();
        int synthesizedWidth = synthesizedViews.getViewPoints().get(0).getAlbedo().getWidth();
        int inputHeight = input.getViewPoints().get(0).getAlbedo().getHeight();
        int inputWidth = input.getViewPoints().get(0).getAlbedo().getWidth();

        return (synthesizedHeight == inputHeight && synthesizedWidth == inputWidth);
    }
}
