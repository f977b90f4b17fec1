/*
 * Recognizes side-by-side stereo images by file name and splits each decoded bitmap into two
 * views. getFileType(Context, Uri) accepts a name only when, lowercased, it ends with a listed
 * extension and contains "_2x1"; the byte-array overloads always return null, because the layout
 * is known only from the name. unsafeDecode(Context, Uri, ...) repeats that check, decodes the
 * bitmap (optionally subsampled, then rescaled), cuts it into halves and returns them as a
 * validated MultiviewImage.
 */
package com.welterex.androidsdk.layoutformats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.photoformat.utils.UriHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TwoByOneDecoder extends MultiviewImageDecoder {

    /**
     * Matched with endsWith against the lowercased name, so "Photo_2x1.JPG" passes.
     */
    public static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList(".png", ".jpg", ".jpeg", ".webp");

    @Nullable
    @Override
    public MultiviewFileType getFileType(@NonNull byte[] imageData) {
        return null;
    }

    @Nullable
    @Override
    public MultiviewFileType getFileType(@NonNull Context context, @NonNull Uri uri) {
        String fileName = UriHelper.getFileNameFromUri(context, uri);
        if (fileName == null) {
            return null;
        }
        boolean isSupportedExtension = false;
        // Locale.ROOT keeps the lowercasing independent of the device language.
        fileName = fileName.toLowerCase(Locale.ROOT);
        for (String extension : SUPPORTED_EXTENSIONS) {
            if (fileName.endsWith(extension)) {
                isSupportedExtension = true;
                break;
            }
        }
        if (!isSupportedExtension) {
            return null;
        }
        // Tested on the lowercased name, so "_2X1" also matches.
        if (!(fileName.contains("_2x1"))) {
            return null;
        }

        return MultiviewFileType.TWO_BY_ONE;
    }

    @Nullable
    @Override
    public MultiviewImage unsafeDecode(@NonNull byte[] imageData, int outputNumPixels) {
        return null;
    }

    @Nullable
    @Override
    public MultiviewImage unsafeDecode(@NonNull Context context, @NonNull Uri uri, int outputNumPixels) {
        // Byte-array input can never reach this path. Exceptions thrown later turn into null when
        // called through the base class's decode.
        if (getFileType(context, uri) != MultiviewFileType.TWO_BY_ONE) {
            return null;
        }

        Bitmap theBitmap = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }

            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Non-positive values, such as the -1 that decode passes for full resolution, skip
            // both the size probe and the later rescale.
            if (outputNumPixels > 0) {
                opts.inJustDecodeBounds = true;
                // An unbounded mark lets reset() rewind after the bounds-only pass, whatever the
                // header size or the stream's available() estimate.
                bufferedInputStream.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(bufferedInputStream, null, opts);
                // The bitmap holds two views, so the target is twice outputNumPixels. Example:
                // 4000x3000 (12,000,000 pixels) with outputNumPixels 1,000,000 gives sqrt(6)≈2.45,
                // which rounds down to sample size 2 and decodes at 2000x1500.
                opts.inSampleSize = getDecodeScalar(opts.outWidth * opts.outHeight, 2 * outputNumPixels);
                opts.inJustDecodeBounds = false;
                // Rewinds to the mark so the full decode starts again from the first byte.
                bufferedInputStream.reset();
            }
            theBitmap = BitmapFactory.decodeStream(bufferedInputStream, null, opts);

        } catch (IOException e) {
            // Also reached if closing the stream fails.
            e.printStackTrace();
            return null;
        }
        if (theBitmap == null) {
            return null;
        }
        Bitmap bmp = theBitmap;
        if (outputNumPixels > 0) {
            // Sample sizes are powers of two, so this trims the 3,000,000-pixel example down to
            // about 2,000,000.
            bmp = BitmapUtil.rescaleForResolution(theBitmap, 2 * outputNumPixels);
        }

        // Split the bitmap into its left and right halves
        Bitmap leftImage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth() / 2, bmp.getHeight());
        Bitmap rightImage = Bitmap.createBitmap(
                bmp, bmp.getWidth() / 2, 0, bmp.getWidth() / 2, bmp.getHeight());

        // Check whether the bitmap is meant for only half the screen
        if (UriHelper.getFileNameFromUri(context, uri).contains("_half")) {
            // Doubles only the width, so views stored squeezed to half width get back full-frame
            // proportions.
            leftImage = Bitmap.createScaledBitmap(leftImage, leftImage.getWidth() * 2, leftImage.getHeight(), true);
            rightImage = Bitmap.createScaledBitmap(rightImage, rightImage.getWidth() * 2, rightImage.getHeight(), true);
        }

        // Return the resulting multiview image
        MultiviewImage multiviewImage = new MultiviewImage();
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();
        // The left view gets 0 and the right view gets 1 in the third argument.
        viewPoints.add(new ViewPoint(leftImage, null, 0f, 0f));
        viewPoints.add(new ViewPoint(rightImage, null, 1f, 0f));
        // Throws IllegalStateException if the halves' aspect ratios differ. With two views, the
        // single-view disparity rule does not apply.
        multiviewImage.validateFields();

        return multiviewImage;
    }
}
