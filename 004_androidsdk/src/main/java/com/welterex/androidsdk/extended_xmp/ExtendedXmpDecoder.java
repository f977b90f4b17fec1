package com.welterex.androidsdk.extended_xmp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the XMP packet of a JPEG, optionally joined with its extended XMP.
 * <p>
 * The main packet lives in an APP1 segment named {@link #XMP_NAMESPACE}; a packet too large for
 * one segment continues in APP1 segments named {@link #EXTENDED_XMP_NAMESPACE}, each holding a
 * 32-byte GUID, the full length, its offset and a chunk of the extended packet.
 */
public class ExtendedXmpDecoder {
    private static final String XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";
    private static final String EXTENDED_XMP_NAMESPACE = "http://ns.adobe.com/xmp/extension/\0";
    private static final int GUID_LENGTH = 32;

    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_EOI = 0xD9;

    /**
     * Reads the JPEG's segments up to its image data. The stream is neither closed nor read past
     * the start of the image data.
     *
     * @param includeExtended true to join the extended XMP into the result
     * @return the XMP metadata, or null when the JPEG has no XMP packet
     */
    @Nullable
    public XMPMeta extractXMPMeta(@NonNull InputStream inputStream, boolean includeExtended)
            throws IOException, XMPException {
        DataInputStream stream = new DataInputStream(inputStream);
        if (stream.readUnsignedByte() != 0xFF || stream.readUnsignedByte() != MARKER_SOI) {
            return null;
        }
        byte[] mainPacket = null;
        // Extended chunks ordered by their offset in the full packet
        TreeMap<Integer, byte[]> extendedChunks = new TreeMap<>();
        while (true) {
            int prefix = stream.read();
            if (prefix == -1) {
                break;
            }
            if (prefix != 0xFF) {
                return null;
            }
            int marker = stream.readUnsignedByte();
            while (marker == 0xFF) { // fill bytes
                marker = stream.readUnsignedByte();
            }
            if (marker == MARKER_SOS || marker == MARKER_EOI) {
                break;
            }
            int length = stream.readUnsignedShort() - 2;
            if (length < 0) {
                return null;
            }
            byte[] segment = new byte[length];
            stream.readFully(segment);
            if (marker != MARKER_APP1) {
                continue;
            }
            if (mainPacket == null && startsWith(segment, XMP_NAMESPACE)) {
                int start = XMP_NAMESPACE.length();
                mainPacket = copy(segment, start, length - start);
                if (!includeExtended) {
                    break;
                }
            } else if (includeExtended && startsWith(segment, EXTENDED_XMP_NAMESPACE)) {
                int start = EXTENDED_XMP_NAMESPACE.length() + GUID_LENGTH;
                if (length < start + 8) {
                    continue;
                }
                int offset = readInt(segment, start + 4);
                extendedChunks.put(offset, copy(segment, start + 8, length - start - 8));
            }
        }
        if (mainPacket == null) {
            return null;
        }
        XMPMeta meta = XMPMetaFactory.parseFromBuffer(mainPacket);
        if (!extendedChunks.isEmpty()) {
            ByteArrayOutputStream extended = new ByteArrayOutputStream();
            for (Map.Entry<Integer, byte[]> chunk : extendedChunks.entrySet()) {
                extended.write(chunk.getValue());
            }
            XMPUtils.appendProperties(XMPMetaFactory.parseFromBuffer(extended.toByteArray()), meta,
                    true, true);
        }
        return meta;
    }

    private static boolean startsWith(byte[] segment, String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
        if (segment.length < nameBytes.length) {
            return false;
        }
        for (int i = 0; i < nameBytes.length; i++) {
            if (segment[i] != nameBytes[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] copy(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    private static int readInt(byte[] data, int start) {
        return ((data[start] & 0xFF) << 24) | ((data[start + 1] & 0xFF) << 16)
                | ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF);
    }
}
