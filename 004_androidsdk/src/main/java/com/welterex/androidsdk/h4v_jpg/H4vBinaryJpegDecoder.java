/*
 * Reads the layout that H4vBinaryJpegEncoder writes: a primary JPEG, then a field count, keyed
 * length-prefixed fields, a 4-byte trailer size and a 2-byte end marker. getFileType walks the
 * fields only to find the version pair. unsafeDecode splits off the primary JPEG, collects the
 * fields into an H4vBinaryMeta, parses the JSON field with Gson and decodes each view's bitmaps
 * through decodeScaled before equalising aspect ratios. Framing problems yield null, while a major
 * version below 3 or an unreadable primary image throws.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class H4vBinaryJpegDecoder extends MultiviewImageDecoder {

    @Override
    @Nullable
    public MultiviewFileType getFileType(@NonNull byte[] data) {
        Pair<Integer, Integer> version = null;

        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data))) {
            int fileSize = data.length;

            // Check the footer marker, then read the metadata size stored before it
            stream.skip(fileSize - 2L);
            // The last two bytes, read big-endian, must equal the marker the encoder writes;
            // otherwise the version stays null and the type is unknown.
            if (stream.readUnsignedShort() == 7706) {

                // No mark was ever set, so reset returns to the start of the array and each skip
                // below counts from offset zero.
                stream.reset();
                stream.skipBytes(fileSize - 6);
                // The four bytes before the marker hold the length of the whole trailer, from the
                // field count through the marker. For a 50000-byte JPEG with fields of 4, 4 and
                // 200 bytes this is 4 + 12 + 12 + 208 + 6 = 242, so in a 50242-byte file the
                // fields start at 50242 - 242 = 50000.
                int metadataSize = stream.readInt();
                if (metadataSize < 0 || metadataSize > fileSize) {
                    return null;
                }
                stream.reset();
                stream.skipBytes(fileSize - metadataSize);

                int numElements = stream.readInt();
                int major = -1;
                int minor = -1;
                for (int i = 0; i < numElements; i++) {
                    int key = stream.readInt();
                    int size;

                    if (key == XmpPropertyKey.MAJOR_VERSION.index) {
                        size = stream.readInt();
                        // available() is the number of bytes left in the array, so a larger size
                        // is refused before a buffer of that size is allocated.
                        if (size < 0 || size > stream.available()) {
                            return null;
                        }
                        byte[] buffer = new byte[size];
                        if (stream.read(buffer) == size) {
                            major = H4vBinaryMeta.parseInt(buffer);
                        } else {
                            return null; // Unable to read data
                        }
                    } else if (key == XmpPropertyKey.MINOR_VERSION.index) {
                        size = stream.readInt();
                        if (size < 0 || size > stream.available()) {
                            return null;
                        }
                        byte[] buffer = new byte[size];
                        if (stream.read(buffer) == size) {
                            minor = H4vBinaryMeta.parseInt(buffer);
                        } else {
                            return null; // Unable to read data
                        }
                    } else {
                        stream.skipBytes(stream.readInt());
                    }
                }
                // Both version parts must be present; a file carrying only one of them is reported
                // as unknown.
                if (minor >= 0 && major >= 0) {
                    version = new Pair<>(major, minor);
                }
            }
        } catch (IOException exception) {
            // Invalid stream; the type stays unknown.
            exception.printStackTrace();
        }

        // Every major up to 4 is accepted here, while unsafeDecode decodes only majors 3 and 4.
        if (version == null)
            return null;
        else if (version.first <= 4)
            return MultiviewFileType.H4V_BINARY;

        return null;
    }

    @Override
    @Nullable
    public MultiviewImage unsafeDecode(@NonNull byte[] data, int outputNumPixels) {
        H4vBinaryMeta meta = null;

        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data))) {
            // Extract the metadata
            int fileSize = data.length;

            // Check the footer marker, then read the metadata size stored before it
            stream.skip(fileSize - 2L);
            if (stream.readUnsignedShort() == 7706) {

                stream.reset();
                stream.skipBytes(fileSize - 6);
                int metadataSize = stream.readInt();
                if (metadataSize < 0 || metadataSize > fileSize) {
                    return null;
                }
                stream.reset();
                stream.skipBytes(fileSize - metadataSize);
                // The primary JPEG precedes the metadata block
                int graphicSize = fileSize - metadataSize;

                // Create an H4V meta object
                meta = new H4vBinaryMeta();
                meta.source = Arrays.copyOf(data, graphicSize);

                // Read the keyed fields
                int numElements = stream.readInt();
                for (int i = 0; i < numElements; i++) {
                    // The field key comes first, then the byte length.
                    EmbeddedImageData image = new EmbeddedImageData();
                    meta.fields.add(image);

                    image.type = stream.readInt();
                    int length = stream.readInt();
                    // A bad length or a short read discards the whole parse, so a partly read file
                    // yields null rather than a meta with a truncated field.
                    if (length < 0 || length > stream.available()) {
                        meta = null;
                        break;
                    }
                    byte[] binToRead = new byte[length];
                    image.data = binToRead;
                    if (stream.read(binToRead) != binToRead.length){
                        meta = null;
                        break;
                    }
                }
            }
        } catch (IOException exception) {
            // Invalid stream
            meta = null;
        }

        MultiviewImage multiviewImage;
        if (meta == null) {
            return null;
        } else {
            multiviewImage = new MultiviewImage();
        }

        // Decode the top level image
        Bitmap source = decodeScaled(meta.source, outputNumPixels, false, -1f);

        // The JSON metadata field is required.
        XmpPropertyKey jsonKey = XmpPropertyKey.JSON_META;
        boolean jsonPresent = false;
        for (int i = 0; i < meta.fields.size(); i++) {
            if (meta.fields.get(i).type == jsonKey.index) {
                jsonPresent = true;
                break;
            }
        }
        // Without the JSON field there is no view layout, so decoding stops with null.
        if (!jsonPresent)
            return null;

        // Obtain metadata including version to use in various parsing of different things
        int majorVersion = meta.getInt(XmpPropertyKey.MAJOR_VERSION);
        int minorVersion = meta.getInt(XmpPropertyKey.MINOR_VERSION);

        if (majorVersion >= 3) {
            if (majorVersion > 4)
                return null;

            String string = new String(meta.getBytes(XmpPropertyKey.JSON_META.index));

            Gson gson = new Gson();
            H4vJsonTopLevelContainer json = gson.fromJson(string, H4vJsonTopLevelContainer.class);

            multiviewImage.setConvergence(json.convergence);
            multiviewImage.setGain(json.gain);
            multiviewImage.setDepthOfFieldMultiplier(json.depthOfField);
            multiviewImage.setPreConvergence(json.preConvergence);
            if (json.disparitySource == null)
                multiviewImage.setDisparitySource(DisparitySource.UNKNOWN);
            else
                multiviewImage.setDisparitySource(json.disparitySource);

            // Read the bounds of the primary image to get the reference aspect ratio.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the dimensions of the leading JPEG in the full
            // file buffer are read. outWidth and outHeight are -1 when that header cannot be
            // decoded, which leads to the IllegalStateException below.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth != -1 && options.outHeight != -1) {
                // For a 4000x3000 primary image the reference ratio is 4000 / 3000 = 1.3333334f.
                // The version test that follows turns on the exact check at 4.1, since 4 + 1 *
                // 0.1F reaches 4.1F; version 4.0 stays below it and leaves embedded images
                // unchecked.
                float aspectRatio = ((float) options.outWidth) / options.outHeight;

                // From version 4.1 on, every embedded image must match the reference aspect ratio.
                boolean requireAspectMatch = majorVersion + minorVersion * 0.1F >= 4.1F;

                // Rebuild the image from JSON at the requested size
                for (int i = 0; i < json.views.length; i++) {
                    Bitmap albedo = null;
                    Bitmap disparity = null;
                    Bitmap monoDisparity = null;
                    H4vJsonCameraView layout = json.views[i];

                    // SOURCE_ID reuses the primary bitmap that was already decoded. EMPTY_ID
                    // leaves the albedo null, which requireNonNull turns into a
                    // NullPointerException because every view needs an albedo.
                    if (layout.albedoId == H4vBinaryMeta.SOURCE_ID)
                        albedo = source;
                    else if (layout.albedoId != H4vBinaryMeta.EMPTY_ID)
                        albedo = decodeScaled(meta.getBytes(layout.albedoId), outputNumPixels, requireAspectMatch, aspectRatio);
                    Objects.requireNonNull(albedo);

                   // Disparity ids name keyed fields; EMPTY_ID means the view has none, and the
                   // slot stays null.
                   if (layout.disparityId != H4vBinaryMeta.EMPTY_ID) {
                        disparity = decodeScaled(meta.getBytes(layout.disparityId), outputNumPixels, requireAspectMatch, aspectRatio);
                   }

                    if (layout.monodisparityId != H4vBinaryMeta.EMPTY_ID) {
                        // Mono disparity
                        monoDisparity = decodeScaled(meta.getBytes(layout.monodisparityId), outputNumPixels, requireAspectMatch, aspectRatio);
                    }

                    ViewPoint view = new ViewPoint(albedo, disparity, monoDisparity, layout.xLocation, layout.yLocation);
                    multiviewImage.getViewPoints().add(view);
                }

                // Files older than 4.1 may hold images with differing ratios; this resizes every
                // bitmap to the first view's albedo size whenever any ratio differs.
                AspectRatioUtil.unifyAspectRatios(multiviewImage);
            } else {
                throw new IllegalStateException();
            }

        } else {
            // Unknown major version
            throw new IllegalStateException("Unexpected major version: " + majorVersion);
        }

        multiviewImage.validateFields();
        return multiviewImage;
    }

    /**
     * @param requireAspectMatch if true the image must have the given aspect ratio
     * @param aspectRatio aspect ratio to match before scaling
     */
    public final Bitmap decodeScaled (@NonNull byte[] data, int desiredPixels, boolean requireAspectMatch, float aspectRatio){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (requireAspectMatch && ((float) options.outWidth) / options.outHeight != aspectRatio)
            throw new IllegalStateException("All aspect ratios must match");

        if (desiredPixels > 0) {
            int inputPixels = options.outWidth * options.outHeight;
            options.inSampleSize = getDecodeScalar(inputPixels, desiredPixels);
        }
        // The same Options object is reused, so the inSampleSize set above applies to this full
        // decode.
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return BitmapUtil.rescaleForResolution(decoded, desiredPixels);
    }

}
