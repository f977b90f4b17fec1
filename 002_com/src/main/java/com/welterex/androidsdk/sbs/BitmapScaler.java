package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Keeps the aspect ratio; the integer division truncates the short side.
 */
class BitmapScaler {
    /**
     * Scales a Bitmap so that its longer side matches the given longer side value.
     *
     * @param input the input Bitmap to be scaled
     * @param scaledLongSide the expected length of the resulting longer side
     * @return the resized bitmap
     */
    public static Bitmap scaleToLongerSide(@NonNull Bitmap input, int scaledLongSide) {
        int w = input.getWidth();
        int h = input.getHeight();

        if (w > h) {
            // For example 4000x3000 scaled to a long side of 2880 gives 2880x2160.
            h = scaledLongSide * h / w;
            w = scaledLongSide;
        } else {
            // A square input takes this branch and gives scaledLongSide on both sides.
            w = scaledLongSide * w / h;
            h = scaledLongSide;
        }

        return Bitmap.createScaledBitmap(input, w, h, true);
    }
}
