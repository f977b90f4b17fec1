package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Bitmap helpers shared by the decoders.
 */
public class BitmapUtil {
    /**
     * Rescales the bitmap so that width times height is about numPixels, keeping its aspect ratio.
     * A numPixels of zero or less returns the bitmap unchanged.
     */
    @NonNull
    public static Bitmap rescaleForResolution(@NonNull Bitmap bitmap, int numPixels) {
        if (numPixels <= 0) {
            return bitmap;
        }
        float scale = (float) Math.sqrt((float) numPixels / ((float) bitmap.getWidth() * bitmap.getHeight()));
        int width = Math.max(1, Math.round(scale * bitmap.getWidth()));
        int height = Math.max(1, Math.round(scale * bitmap.getHeight()));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
