package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base decoder; the public decode methods return null on failure, while the unsafeDecode methods
 * may throw.
 */
public abstract class MultiviewImageDecoder {
    /**
     * 32 MiB, the most bytes read from a URI before giving up.
     */
    private static final int MAX_PAYLOAD_SIZE = 32 * 1024 * 1024;
    private static final String TAG = "MultiviewImageDecoder";

    public static MultiviewImageDecoder getDefault() {
        // Returns a new instance on each call.
        return new CompositeMultiviewImageDecoder();
    }
    
    /**
     * If is downsampled by a factor of f, then the downsampled image will have target_pixel_count = fullres_pixel_count / f^2.
     * This function returns f.
     *
     * @param fullresPixelCount Number of pixels of full resolution image
     * @param targetPixelCount  Number of pixels of downsampled image
     * @return f
     */
    public static int getDecodeScalar(int fullresPixelCount, int targetPixelCount) {
        // For an image that is downsampled by a factor of f, target_pixel_count = fullres_pixel_count / f^2
        // So, f = sqrt(fullres_pixel_count / target_pixel_count)
        float downsampleFactor = (float) Math.sqrt((float) fullresPixelCount / targetPixelCount);

        // The input to BitmapFactory's inSampleSize is downsampleFactor, rounded down to the nearest power of two.
        int downsampleFactorRoundedDown = 1;
        // Smallest power of two f with 2f greater than the factor, which is the power of two at or
        // below it; for example, 5.7 gives 4, and anything under 2 gives 1.
        while (!(2 * downsampleFactorRoundedDown > downsampleFactor)) {
            downsampleFactorRoundedDown *= 2;
        }
        return downsampleFactorRoundedDown;
    }

    /**
     * Determines the file type of a given stream. Supports a maximum file size of 32 MB.
     *
     * @return the detected file type, or null if unknown or too large
     */
    @Nullable
    @WorkerThread
    public MultiviewFileType getFileType(@NonNull Context context, @NonNull Uri uri) {
        // Throws if called on the main thread.
        ThreadUtils.assertBackgroundThread();
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }
            // Files over the limit give null, meaning unknown, not an error.
            byte[] imageData = IOUtils.readUpToLimit(inputStream, MAX_PAYLOAD_SIZE);
            if (imageData == null) {
                return null;
            }
            return getFileType(imageData);
        } catch (IOException e) {
            // I/O failures surface as unchecked exceptions; decode() turns them into null.
            throw new RuntimeException(e);
        }
    }

    @Nullable
    @WorkerThread
    public abstract MultiviewFileType getFileType(@NonNull byte[] imageData);

    /**
     * Decode a multiview image from the given file bytes at the original image resolution.
     *
     * @param imageData The raw input stream, encoded image bytes.
     * @return a multiview image, or null if there was an error
     */
    @Nullable
    @WorkerThread
    public final MultiviewImage decode(@NonNull byte[] imageData) {
        // -1 means keep the original resolution; any value of 0 or less skips rescaling.
        return decode(imageData, -1);
    }

    /**
     * Decode a multiview image from the given file stream at the original image resolution.
     *
     * @param context  The Application Context
     * @param uri      The URI to the image to be decoded.
     * @return a multiview image, or null if there was an error
     */
    @Nullable
    @WorkerThread
    public final MultiviewImage decode(@NonNull Context context, @NonNull Uri uri) {
        return decode(context, uri, -1);
    }

    /**
     * Decode a multiview image from the given file stream. Works similarly to the above function except it takes in
     * an extra outputNumPixels field to set the size.
     *
     * @param context  The Application Context
     * @param uri      The URI to the image to be decoded.
     * @return a multiview image, or null if there was an error
     */
    @Nullable
    @WorkerThread
    public final MultiviewImage decode(@NonNull Context context, @NonNull Uri uri, int outputNumPixels) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(context, uri, outputNumPixels);
        } catch (Exception e) {
            // Every exception, including validation failures, is logged and mapped to null.
            Log.w(TAG, "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * This function works similarly to the previous function, except it takes in the input as a bytearray.
     *
     * @param imageData The raw input stream, encoded image bytes.
     * @return a multiview image, or null if there was an error
     */
    @Nullable
    @WorkerThread
    public final MultiviewImage decode(@NonNull byte[] imageData, int outputNumPixels) {
        ThreadUtils.assertBackgroundThread();
        try {
            return unsafeDecode(imageData, outputNumPixels);
        } catch (Exception e) {
            Log.w(TAG, "Failed to decode image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decode a multiview image from the given file bytes. Must be implemented by subclasses. outputNumPixels sets the size of the output image;
     * outputNumPixels = -1 keeps the original resolution.
     *
     * @param imageData       The encoded image bytes.
     * @param outputNumPixels The numberof pixels that the output should be rescaled to 
     * @return a multiview image, or null if there was an error
     */
    @Nullable
    @WorkerThread
    public abstract MultiviewImage unsafeDecode(@NonNull byte[] imageData, int outputNumPixels) throws Exception;

    /**
     * Decode a multiview image from the given file stream, reading at most 32 MB. outputNumPixels sets the size of the output image;
     * outputNumPixels = -1 keeps the original resolution.
     *
     * @param context         The Application Context
     * @param uri             The URI to the image to be decoded.
     * @param outputNumPixels The numberof pixels that the output should be rescaled to 
     * @return a multiview image, or null if there was an error
     */
    @Nullable
    @WorkerThread
    public MultiviewImage unsafeDecode(@NonNull Context context, @NonNull Uri uri, int outputNumPixels) throws Exception {
        ThreadUtils.assertBackgroundThread();
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }
            // The whole file is buffered in memory, up to 32 MiB.
            byte[] imageData = IOUtils.readUpToLimit(inputStream, MAX_PAYLOAD_SIZE);
            if (imageData == null) {
                return null;
            }
            return unsafeDecode(imageData, outputNumPixels);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
