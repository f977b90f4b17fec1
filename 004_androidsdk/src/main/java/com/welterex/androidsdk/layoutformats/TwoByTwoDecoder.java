/*
 * Recognizes 2x2 grid images by file name and splits each decoded bitmap into four quadrant views.
 * getFileType(Context, Uri) requires a lowercased name ending in a listed extension and containing
 * "_2x2"; the byte-array overloads always return null. unsafeDecode(Context, Uri, ...) repeats the
 * check, decodes with optional subsampling and rescaling, cuts out the quadrants and returns them
 * as a validated MultiviewImage.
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

public class TwoByTwoDecoder extends MultiviewImageDecoder {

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
        // Locale.ROOT keeps the lowercasing independent of the device language, so "IMG_2X2.PNG"
        // is accepted.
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
        if (!(fileName.contains("_2x2"))) {
            return null;
        }
        return MultiviewFileType.TWO_BY_TWO;
    }

    @Nullable
    @Override
    public MultiviewImage unsafeDecode(@NonNull byte[] imageData, int outputNumPixels) {
        return null;
    }

    @Nullable
    @Override
    public MultiviewImage unsafeDecode(@NonNull Context context, @NonNull Uri uri, int outputNumPixels) {
        // Byte-array input can never reach this path; later exceptions become null through the
        // base class's decode.
        if (getFileType(context, uri) != MultiviewFileType.TWO_BY_TWO) {
            return null;
        }

        Bitmap theBitmap = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }

            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (outputNumPixels > 0) {
                opts.inJustDecodeBounds = true;
                // An unbounded mark lets reset() rewind after the bounds-only pass.
                bufferedInputStream.mark(Integer.MAX_VALUE);
                BitmapFactory.decodeStream(bufferedInputStream, null, opts);
                // Four views share the bitmap, so the target is four times outputNumPixels.
                // Example: 4000x3000 with outputNumPixels 1,000,000 gives sqrt(3)≈1.73, so the
                // sample size is 1 and the image decodes at full size before the rescale.
                opts.inSampleSize = getDecodeScalar(opts.outWidth * opts.outHeight, 4 * outputNumPixels);
                opts.inJustDecodeBounds = false;
                bufferedInputStream.reset();
            }
            // When outputNumPixels <= 0, opts keeps its defaults and the image decodes at full
            // size.
            theBitmap = BitmapFactory.decodeStream(bufferedInputStream, null, opts);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if (theBitmap == null) {
            return null;
        }

        // Resizes the image
        Bitmap bmp = theBitmap;
        if (outputNumPixels > 0) {
            // Skipped for non-positive outputNumPixels, so full-resolution requests keep the
            // decoded size.
            bmp = BitmapUtil.rescaleForResolution(theBitmap, 4 * outputNumPixels);
        }

        // Split the bitmap into its four quadrants
        Bitmap topLeft = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth()/2, bmp.getHeight()/2);
        Bitmap topRight = Bitmap.createBitmap(bmp, bmp.getWidth()/2, 0, bmp.getWidth()/2, bmp.getHeight()/2);
        Bitmap bottomLeft = Bitmap.createBitmap(bmp, 0, bmp.getHeight()/2, bmp.getWidth()/2, bmp.getHeight()/2);
        Bitmap bottomRight = Bitmap.createBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, bmp.getHeight()/2);

        // Return the resulting multiview image
        MultiviewImage multiviewImage = new MultiviewImage();
        List<ViewPoint> viewPoints = multiviewImage.getViewPoints();
        // Views are added row by row and numbered 0 to 3 in the third argument.
        viewPoints.add(new ViewPoint(topLeft, null, 0f, 0f));
        viewPoints.add(new ViewPoint(topRight, null, 1f, 0f));
        viewPoints.add(new ViewPoint(bottomLeft, null, 2f, 0f));
        viewPoints.add(new ViewPoint(bottomRight, null, 3f, 0f));
        // Throws IllegalStateException if the quadrants' aspect ratios differ.
        multiviewImage.validateFields();

        return multiviewImage;
    }

}
