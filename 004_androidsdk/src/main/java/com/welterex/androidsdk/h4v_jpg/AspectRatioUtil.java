/*
 * Checks whether every view of a multiview image (its albedo plus any disparity and mono disparity
 * bitmaps) has the same width-to-height ratio as the first view's albedo. When any one differs, it
 * resizes all of those bitmaps to the first albedo's exact pixel size. Both the check and the
 * resize use the first albedo as the reference, so the image needs at least one view.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.List;

public class AspectRatioUtil {
    /**
     * Rescales every bitmap to the size of the first albedo, unless all aspect ratios already match.
     */
    public static void unifyAspectRatios(@NonNull MultiviewImage image) {
        List<ViewPoint> views = image.getViewPoints();

        // Only an exact float match skips the resize. 1920x1080 and 1280x720 both give 16/9 and
        // are left alone, but a single mismatching bitmap makes every bitmap in every view,
        // including ones that already match, be scaled to the first albedo's width and height.
        if (areAspectRatiosConsistent(image))
            return;

        int newWidth = views.get(0).getAlbedo().getWidth();
        int newHeight = views.get(0).getAlbedo().getHeight();

        for (ViewPoint view : views) {
            Bitmap resized = Bitmap.createScaledBitmap(view.getAlbedo(), newWidth, newHeight, true);
            view.setAlbedo(resized);

            Bitmap disparity = view.getDisparity();
            if (disparity != null) {
                resized = Bitmap.createScaledBitmap(disparity, newWidth, newHeight, true);
                view.setDisparity(resized);
            }

            Bitmap monoDisparity = view.getMonoDisparity();
            if (monoDisparity != null) {
                resized = Bitmap.createScaledBitmap(monoDisparity, newWidth, newHeight, true);
                view.setMonoDisparity(resized);
            }
        }

    }


    public static boolean areAspectRatiosConsistent(@NonNull MultiviewImage image) {
        List<ViewPoint> views = image.getViewPoints();

        float referenceAspectRatio = aspectRatioOf(views.get(0).getAlbedo());
        for(ViewPoint view : views) {
            // The ratios are compared with != on floats, so the first bitmap whose ratio differs
            // even slightly ends the scan with false.
            if (aspectRatioOf(view.getAlbedo()) != referenceAspectRatio) {
                return false;
            }

            Bitmap disparity = view.getDisparity();
            if (disparity != null) {
                float disparityAspectRatio = (float) disparity.getWidth() / disparity.getHeight();
                if (disparityAspectRatio != referenceAspectRatio) {
                    return false;
                }
            }

            Bitmap monoDisparity = view.getMonoDisparity();
            if (monoDisparity != null) {
                float monoDisparityAspectRatio = (float) monoDisparity.getWidth() / monoDisparity.getHeight();
                if (monoDisparityAspectRatio != referenceAspectRatio) {
                    return false;
                }
            }
        }

        return true;
    }


    public static float aspectRatioOf(@NonNull Bitmap bitmap) {
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }
}
