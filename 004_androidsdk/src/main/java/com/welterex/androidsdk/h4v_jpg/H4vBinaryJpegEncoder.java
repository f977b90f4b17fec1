/*
 * Packs a multiview image into one file that starts with the primary view's JPEG and ends with a
 * binary trailer of keyed fields. The trailer holds version 4.1, one JPEG per non-primary albedo
 * and per disparity, and a JSON layout that maps each view to those field keys. The trailer's
 * order (field count; key, length and payload for each field; trailer size; marker) is what
 * H4vBinaryJpegDecoder walks backwards from the end of the file.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageEncoder;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.photoformat.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class H4vBinaryJpegEncoder extends MultiviewImageEncoder {

    public static byte[] compressToJpeg(@NonNull Bitmap image, int jpegQuality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
        return outputStream.toByteArray();
    }

    @NonNull
    @Override
    @WorkerThread
    public byte[] encode(@NonNull MultiviewImage multiviewImage, int jpegQuality) {
        ThreadUtils.assertBackgroundThread();

        // Verify the data fields within multiviewImage
        multiviewImage.validateFields();
        H4vBinaryMeta h4vBinaryMeta = new H4vBinaryMeta();

        h4vBinaryMeta.setInt(XmpPropertyKey.MAJOR_VERSION, 4);
        // Version 4.1 is the threshold at which the decoder requires every embedded image to match
        // the primary image's aspect ratio.
        h4vBinaryMeta.setInt(XmpPropertyKey.MINOR_VERSION, 1);

        H4vJsonTopLevelContainer jsonMetadata = new H4vJsonTopLevelContainer();
        jsonMetadata.views = new H4vJsonCameraView[multiviewImage.getViewPoints().size()];

        // Build JSON metadata and image array
        int fieldId = 1000000;
        for (int i = 0; i < multiviewImage.getViewPoints().size(); i++) {
            ViewPoint view = multiviewImage.getViewPoints().get(i);
            jsonMetadata.views[i] = new H4vJsonCameraView();


            // Albedo
            if (view.isPrimaryView()) {
                // The primary view is stored as the top-level JPEG
                h4vBinaryMeta.source = compressToJpeg(view.getAlbedo(), jpegQuality);
                jsonMetadata.views[i].albedoId = H4vBinaryMeta.SOURCE_ID;
            } else {
                h4vBinaryMeta.setBytes(++fieldId, compressToJpeg(view.getAlbedo(), jpegQuality));
                jsonMetadata.views[i].albedoId = fieldId;
            }

            // Disparity
            if (view.getDisparity() != null) {
                // Only the view's disparity bitmap is written; no mono disparity bitmap is read
                // from the view here.
                h4vBinaryMeta.setBytes(++fieldId, compressToJpeg(view.getDisparity(), jpegQuality));
                // A single-view image stores its disparity as mono disparity.
                if (multiviewImage.getViewPoints().size() == 1) {
                    jsonMetadata.views[i].monodisparityId = fieldId;
                } else {
                    jsonMetadata.views[i].disparityId = fieldId;
                }
            }

            jsonMetadata.views[i].xLocation = view.getLocation().x;
            jsonMetadata.views[i].yLocation = view.getLocation().y;
        }

        // Parameters
        jsonMetadata.gain = multiviewImage.getGain();
        jsonMetadata.convergence = multiviewImage.getConvergence();
        jsonMetadata.depthOfField = multiviewImage.getDepthOfFieldMultiplier();
        jsonMetadata.preConvergence = multiviewImage.getPreConvergence();
        jsonMetadata.disparitySource = multiviewImage.getDisparitySource();

        // Store the JSON as a field
        XmpPropertyKey jsonKey = XmpPropertyKey.JSON_META;
        Gson gson = new Gson();
        String json = gson.toJson(jsonMetadata);
        h4vBinaryMeta.setBytes(jsonKey.index, json.getBytes());

        // Build the binary data
        ByteArrayOutputStream outputStream;
        try {
            // Count how many bytes the meta will be
            int headerSize = 4;
            for (int i = 0; i < h4vBinaryMeta.fields.size(); i++) { /* 8 bytes for key and len */
                headerSize += 8 + h4vBinaryMeta.fields.get(i).data.length;
            }

            // We will also write the total header size (4 bytes) and the end marker (2 bytes).
            headerSize += 4 + 2;
            // The capacity is only a starting size; the buffer grows to hold the JPEG that is
            // written first.
            outputStream = new ByteArrayOutputStream(headerSize);

            DataOutputStream iostream = new DataOutputStream(outputStream);
            iostream.write(h4vBinaryMeta.source);

            // Write header data
            iostream.writeInt(h4vBinaryMeta.fields.size());
            for (int i = 0; i < h4vBinaryMeta.fields.size(); i++) {
                iostream.writeInt(h4vBinaryMeta.fields.get(i).type); // type
                iostream.writeInt(h4vBinaryMeta.fields.get(i).data.length); // length
                iostream.write(h4vBinaryMeta.fields.get(i).data);
            }
            iostream.writeInt(headerSize);
            // writeShort emits the value big-endian, which is how the decoder's readUnsignedShort
            // compares it with the same constant.
            iostream.writeShort(7706); // write marker

        } catch (IOException exception) {
            // Fall back to the plain JPEG.
            return h4vBinaryMeta.source;
        }

        return outputStream.toByteArray();
    }
}
