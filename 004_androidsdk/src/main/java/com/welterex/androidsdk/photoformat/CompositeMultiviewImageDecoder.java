/*
 * Decodes multiview images by trying several format decoders in a fixed order and returning the
 * first non-null result, or null if none matches. For Uri input it asks the two-by-one layout
 * decoder, then the two-by-two one, and finally the parent class; for byte arrays it asks the
 * H4vBinaryJpegDecoder and then the H4vXmpJpegDecoder, with no parent fallback. The four decoders
 * are created once in the constructor and kept in public final fields.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welterex.androidsdk.h4v_jpg.H4vBinaryJpegDecoder;
import com.welterex.androidsdk.h4v_jpg.H4vXmpJpegDecoder;
import com.welterex.androidsdk.layoutformats.TwoByOneDecoder;
import com.welterex.androidsdk.layoutformats.TwoByTwoDecoder;

public class CompositeMultiviewImageDecoder extends MultiviewImageDecoder {
    public final TwoByOneDecoder twoByOneDecoder;
    public final TwoByTwoDecoder twoByTwoDecoder;
    public final H4vXmpJpegDecoder h4vXmpJpegDecoder;
    public final H4vBinaryJpegDecoder h4vBinaryJpegDecoder;

    public CompositeMultiviewImageDecoder() {
        twoByOneDecoder = new TwoByOneDecoder();
        twoByTwoDecoder = new TwoByTwoDecoder();
        h4vXmpJpegDecoder = new H4vXmpJpegDecoder();
        h4vBinaryJpegDecoder = new H4vBinaryJpegDecoder();
    }

    @Override
    @Nullable
    public MultiviewFileType getFileType(@NonNull Context context, @NonNull Uri source) {
        MultiviewFileType fileType;

        fileType = twoByOneDecoder.getFileType(context, source);
        if (fileType != null) {
            return fileType;
        }

        fileType = twoByTwoDecoder.getFileType(context, source);
        if (fileType != null) {
            return fileType;
        }

        // Only reached when neither layout decoder recognises the Uri, so the parent class's own
        // detection decides the result.
        return super.getFileType(context, source);
    }

    @Override
    @Nullable
    public MultiviewFileType getFileType(@NonNull byte[] source) {
        MultiviewFileType fileType;

        fileType = h4vBinaryJpegDecoder.getFileType(source);
        if (fileType != null) {
            return fileType;
        }

        // Byte input has no super fallback, so a null here means neither JPEG decoder matched.
        return h4vXmpJpegDecoder.getFileType(source);
    }

    @Override
    @Nullable
    public MultiviewImage unsafeDecode(@NonNull Context context, @NonNull Uri source, int outputNumPixels) throws Exception {
        MultiviewImage multiviewImage;

        // The first decoder to return non-null wins, so an input both layout decoders accept is
        // decoded as two-by-one. Exceptions are not caught, so one thrown here ends the chain
        // instead of moving on to the next decoder.
        multiviewImage = twoByOneDecoder.unsafeDecode(context, source, outputNumPixels);
        if (multiviewImage != null) {
            return multiviewImage;
        }

        multiviewImage = twoByTwoDecoder.unsafeDecode(context, source, outputNumPixels);
        if (multiviewImage != null) {
            return multiviewImage;
        }

        return super.unsafeDecode(context, source, outputNumPixels);
    }

    @Override
    @Nullable
    public MultiviewImage unsafeDecode(@NonNull byte[] source, int outputNumPixels) {
        MultiviewImage multiviewImage;

        multiviewImage = h4vBinaryJpegDecoder.unsafeDecode(source, outputNumPixels);
        if (multiviewImage != null) {
            return multiviewImage;
        }

        return h4vXmpJpegDecoder.unsafeDecode(source, outputNumPixels);
    }
}
