/*
 * Helpers that copy a stream into a byte array. Neither method closes the stream; that stays with
 * the caller.
 */
package com.welterex.androidsdk.photoformat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    @NonNull
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        return readUpToLimit(inputStream, Integer.MAX_VALUE);
    }

    // Reads an input stream up to a given limit. If the size is exceeded, returns null.
    @Nullable
    public static byte[] readUpToLimit(InputStream inputStream, int byteLimit) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Loops until read returns -1 at the end of the stream.
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);

            // The check runs after each write, so up to 1023 bytes past the limit are buffered
            // before null is returned. Exactly byteLimit bytes still succeed.
            if (outputStream.size() > byteLimit) {
                return null;
            }
        }
        return outputStream.toByteArray();
    }

}
