/*
 * Tries the XS11 decoder first and falls back to the composite decoder this class extends. Each of
 * the four overrides returns the XS11 result when it is non-null and otherwise defers to the
 * superclass, so XS11 detection takes precedence for both URIs and byte arrays.
 */
package com.welterex.androidsdk.photoformat;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welterex.androidsdk.iphone.XS11ImageDecoder;

public class AllFormatsMultiviewImageDecoder extends CompositeMultiviewImageDecoder {
    /**
     * A single instance, reused by every call on this decoder.
     */
    public final XS11ImageDecoder xs11Decoder = new XS11ImageDecoder();

    @Nullable
    @Override
    public MultiviewFileType getFileType(@NonNull Context context, @NonNull Uri uri) {
        MultiviewFileType type = xs11Decoder.getFileType(context, uri);
        if (type != null) {
            return type;
        }

        return super.getFileType(context, uri);
    }

    @Nullable
    @Override
    public MultiviewFileType getFileType(@NonNull byte[] imageData) {
        MultiviewFileType type = xs11Decoder.getFileType(imageData);
        if (type != null) {
            return type;
        }

        return super.getFileType(imageData);
    }

    @Nullable
    @Override
    public MultiviewImage unsafeDecode(@NonNull Context context, @NonNull Uri uri, int outputNumPixels) throws Exception {
        // Uses decode rather than unsafeDecode because decode logs an exception and returns null,
        // so an XS11 failure falls through to the superclass.
        MultiviewImage mvi = xs11Decoder.decode(context, uri, outputNumPixels);
        if (mvi != null) {
            return mvi;
        }
    
        return super.unsafeDecode(context, uri, outputNumPixels);
    }

    @Nullable
    @Override
    public MultiviewImage unsafeDecode(@NonNull byte[] imageData, int outputNumPixels) {
        MultiviewImage mvi = xs11Decoder.decode(imageData, outputNumPixels);
        if (mvi != null) {
            return mvi;
        }

        return super.unsafeDecode(imageData, outputNumPixels);
    }
}
