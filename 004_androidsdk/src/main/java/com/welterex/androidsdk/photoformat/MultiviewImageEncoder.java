package com.welterex.androidsdk.photoformat;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.welterex.androidsdk.h4v_jpg.H4vBinaryJpegEncoder;
import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

/**
 * Turns a MultiviewImage into encoded bytes.
 */
public abstract class MultiviewImageEncoder {

    /**
     * Returns the default multiview image encoder.
     */
    public static MultiviewImageEncoder getDefault() {
        // The default output is the H4V binary JPEG format.
        return new H4vBinaryJpegEncoder();
    }

    /**
     * Encode a multiview image into raw JPEG bytes.
     */
    @NonNull
    @WorkerThread
    public byte[] encode(@NonNull MultiviewImage multiviewImage) {
        ThreadUtils.assertBackgroundThread();
        // Uses maximum JPEG quality, 100.
        return encode(multiviewImage, 100);
    }

    /**
     * Encode a multiview image into raw JPEG bytes.
     */
    @NonNull
    @WorkerThread
    public abstract byte[] encode(@NonNull MultiviewImage multiviewImage, int jpegQuality);
}
