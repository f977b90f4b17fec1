package com.welterex.androidsdk.h4v_jpg;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Binary metadata of an H4V JPEG: the top-level JPEG plus a list of keyed fields.
 */
public class H4vBinaryMeta {
    /**
     * Marks a view whose albedo is the top-level image.
     */
    public static final int SOURCE_ID = -1;

    /**
     * Marks that the image and/or disparity is missing.
     */
    public static final int EMPTY_ID = 0;
    /**
     * Keys are unique because the setters replace existing entries.
     */
    public ArrayList<EmbeddedImageData> fields = new ArrayList<>();
    public byte[] source;


    /**
     * @return float value
     */
    public static float parseFloat(byte[] data) {
        if (data.length == 4) {
            return ByteBuffer.wrap(data).getFloat();
        } else {
            throw new AssertionError("Must have 4 bytes.");
        }
    }

    /**
     * @return int value
     */
    public static int parseInt(byte[] data) {
        // Big-endian, matching the DataInputStream and DataOutputStream used for the rest of the
        // file.
        if (data.length == 4) {
            return ByteBuffer.wrap(data).getInt();
        } else {
            throw new AssertionError("Must have 4 bytes.");
        }
    }

    /**
     * Replaces the value of an existing key, otherwise appends, so field order follows first
     * insertion.
     */
    public void setInt(XmpPropertyKey property, int data) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).type == property.index) {
                fields.get(i).data = ByteBuffer.allocate(4).putInt(data).array();
                return;
            }
        }

        EmbeddedImageData image = new EmbeddedImageData();
        image.type = property.index;
        image.data = ByteBuffer.allocate(4).putInt(data).array();
        fields.add(image);
    }

    public void setBytes(int type, byte[] data) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).type == type) {
                // The array is stored without copying, so later changes by the caller show up in
                // the field.
                fields.get(i).data = data;
                return;
            }
        }

        EmbeddedImageData image = new EmbeddedImageData();
        image.type = type;
        image.data = data;
        fields.add(image);
    }


    /**
     * @param property Field type
     * @return the field's int value, or 0 if the field is missing
     */
    public int getInt(XmpPropertyKey property) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).type == property.index) {
                return parseInt(fields.get(i).data);
            }
        }
        // A missing field cannot be told apart from a stored 0.
        return 0;
    }

    /**
     * @param type Field type of the byte buffer to retrieve
     * @return the field's bytes, or an empty array if the field is missing
     */
    public byte[] getBytes(int type) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).type == type) {
                return fields.get(i).data;
            }
        }
        // A missing field returns an empty array, which later fails image decoding instead of
        // returning null here.
        return new byte[]{};
    }
}
