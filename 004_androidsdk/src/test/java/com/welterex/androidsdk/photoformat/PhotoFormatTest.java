package com.welterex.androidsdk.photoformat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.welterex.androidsdk.iphone.XS11ImageDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoFormatTest {
    private static final String NS = "http://ns.welterex.com/photos/1.0/image/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final MultiviewImageDecoder decoder = MultiviewImageDecoder.getDefault();

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 24);
        assertEquals(Color.green(expected), Color.green(actual), 24);
        assertEquals(Color.blue(expected), Color.blue(actual), 24);
    }

    private static int center(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private Uri file(String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    /** Names each content Uri's file, by its last path segment, under one column. */
    public static class Names extends ContentProvider {
        static String column;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {column});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A content Uri whose provider names it under the given column and streams it as a pipe would, with nothing available ahead. */
    private Uri content(String name, String column, byte[] data) {
        Names.column = column;
        Robolectric.setupContentProvider(Names.class, "photos");
        Uri uri = Uri.parse("content://photos/" + name);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new FilterInputStream(new ByteArrayInputStream(data)) {
                    @Override public int available() {
                        return 0;
                    }
                });
        return uri;
    }

    private static MultiviewImage image(int views, boolean withDisparity) {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        MultiviewImage image = new MultiviewImage();
        for (int i = 0; i < views; i++) {
            Bitmap disparity = withDisparity ? solid(40, 20, Color.rgb(40 * i + 60, 40 * i + 60, 40 * i + 60)) : null;
            image.getViewPoints().add(new ViewPoint(solid(40, 20, colors[i]), disparity, i, 0));
        }
        image.setGain(1.5f);
        image.setConvergence(0.25f);
        image.setPreConvergence(-0.5f);
        image.setDepthOfFieldMultiplier(2f);
        image.setDisparitySource(DisparitySource.NEURAL_STEREO);
        return image;
    }

    /** A JPEG with an H4V XMP packet; the right albedo goes into two extended chunks, written last first. */
    private static byte[] xmpJpeg(int major, boolean withRightAlbedo) throws Exception {
        XMPMetaFactory.getSchemaRegistry().registerNamespace(NS, "LImage");
        XMPMeta main = XMPMetaFactory.create();
        main.setPropertyInteger(NS, "LImage:MajorVersion", major);
        main.setPropertyInteger(NS, "LImage:MinorVersion", 0);
        main.setPropertyDouble(NS, "LImage:Gain", 2.0);
        main.setPropertyDouble(NS, "LImage:Convergence", -0.5);
        main.setPropertyDouble(NS, "LImage:DepthOfField", 3.0);
        main.setPropertyInteger(NS, "LImage:Rotation", 90);
        ByteArrayOutputStream segments = new ByteArrayOutputStream();
        segment(segments, "http://ns.adobe.com/xap/1.0/\0", XMPMetaFactory.serializeToBuffer(main, null));
        if (withRightAlbedo) {
            XMPMeta extended = XMPMetaFactory.create();
            extended.setPropertyBase64(NS, "LImage:RightAlbedo", jpeg(solid(40, 20, Color.BLUE)));
            byte[] packet = XMPMetaFactory.serializeToBuffer(extended, null);
            int half = packet.length / 2;
            for (int offset : new int[]{half, 0}) {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write("0123456789ABCDEF0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));
                chunk.write(new byte[]{0, 0, (byte) (packet.length >> 8), (byte) packet.length, 0, 0, (byte) (offset >> 8), (byte) offset});
                chunk.write(packet, offset, offset == 0 ? half : packet.length - half);
                segment(segments, "http://ns.adobe.com/xmp/extension/\0", chunk.toByteArray());
            }
        }
        byte[] image = jpeg(solid(40, 20, Color.RED));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(image, 0, 2);
        out.write(segments.toByteArray());
        out.write(image, 2, image.length - 2);
        return out.toByteArray();
    }

    private static void segment(ByteArrayOutputStream out, String name, byte[] body) throws Exception {
        byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
        int length = 2 + nameBytes.length + body.length;
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.write(nameBytes);
        out.write(body);
    }

    @Test
    public void encodeAndDecodeKeepViewsAndValues() {
        for (int views : new int[]{1, 2, 4}) {
            byte[] bytes = MultiviewImageEncoder.getDefault().encode(image(views, views == 1));
            MultiviewImage decoded = decoder.decode(bytes);
            assertEquals(views, decoded.getViewPoints().size());
            assertEquals(1.5f, decoded.getGain(), 0);
            assertEquals(0.25f, decoded.getConvergence(), 0);
            assertEquals(-0.5f, decoded.getPreConvergence(), 0);
            assertEquals(2f, decoded.getDepthOfFieldMultiplier(), 0);
            assertEquals(DisparitySource.NEURAL_STEREO, decoded.getDisparitySource());
            MultiviewImage original = image(views, views == 1);
            for (int i = 0; i < views; i++) {
                ViewPoint view = decoded.getViewPoints().get(i);
                assertEquals(i, view.getLocation().x, 0);
                assertEquals(40, view.getAlbedo().getWidth());
                assertEquals(20, view.getAlbedo().getHeight());
                assertColor(center(original.getViewPoints().get(i).getAlbedo()), center(view.getAlbedo()));
            }
            assertEquals(views == 1, decoded.getViewPoints().get(0).getDisparity() != null);
            if (views == 1) {
                assertColor(Color.rgb(60, 60, 60), center(decoded.getViewPoints().get(0).getDisparity()));
            }
            MultiviewImage small = decoder.decode(bytes, 200);
            for (ViewPoint view : small.getViewPoints()) {
                assertEquals(200, view.getAlbedo().getWidth() * view.getAlbedo().getHeight(), 20);
            }
        }
    }

    @Test
    public void detectsFileTypes() throws Exception {
        assertEquals(MultiviewFileType.H4V_BINARY,
                decoder.getFileType(MultiviewImageEncoder.getDefault().encode(image(2, false))));
        assertEquals(MultiviewFileType.H4V_XMP, decoder.getFileType(xmpJpeg(2, true)));
        assertNull(decoder.getFileType(xmpJpeg(3, true)));
        assertNull(decoder.getFileType(jpeg(solid(8, 8, Color.RED))));
        byte[] plain = jpeg(solid(80, 20, Color.RED));
        assertEquals(MultiviewFileType.TWO_BY_ONE, decoder.getFileType(context, file("a_2x1.jpg", plain)));
        assertEquals(MultiviewFileType.TWO_BY_TWO, decoder.getFileType(context, file("a_2X2.PNG", plain)));
        assertNull(decoder.getFileType(context, file("a_2x1.gif", plain)));
        assertNull(decoder.getFileType(context, file("plain.jpg", plain)));
        assertNull(decoder.getFileType(context, content("a_2x1.jpg", "title", plain)));
    }

    @Test
    public void decodesXmpJpegWithExtendedRightAlbedo() throws Exception {
        MultiviewImage image = decoder.decode(xmpJpeg(2, true));
        assertEquals(2, image.getViewPoints().size());
        assertColor(Color.RED, center(image.getViewPoints().get(0).getAlbedo()));
        assertColor(Color.BLUE, center(image.getViewPoints().get(1).getAlbedo()));
        assertEquals(2f, image.getGain(), 0);
        assertEquals(-0.5f, image.getConvergence(), 0);
        assertEquals(3f, image.getDepthOfFieldMultiplier(), 0);
        // Rotation by 90 degrees turns the right view's location (1, 0) to (0, 1).
        assertEquals(0, image.getViewPoints().get(1).getLocation().x, 1e-5);
        assertEquals(1, image.getViewPoints().get(1).getLocation().y, 1e-5);
        assertNull(decoder.decode(xmpJpeg(2, false)));
        assertNull(decoder.decode(xmpJpeg(3, true)));
    }

    @Test
    public void decodesLayoutsAndH4vFromUri() throws Exception {
        Bitmap sideBySide = solid(80, 20, Color.RED);
        sideBySide.eraseColor(Color.RED);
        for (int x = 40; x < 80; x++) for (int y = 0; y < 20; y++) sideBySide.setPixel(x, y, Color.BLUE);
        MultiviewImage twoByOne = decoder.decode(context, file("s_2x1.png", jpeg(sideBySide)), 400);
        assertEquals(2, twoByOne.getViewPoints().size());
        Bitmap left = twoByOne.getViewPoints().get(0).getAlbedo();
        assertEquals(400, left.getWidth() * left.getHeight(), 20);
        assertColor(Color.RED, center(twoByOne.getViewPoints().get(0).getAlbedo()));
        assertColor(Color.BLUE, center(twoByOne.getViewPoints().get(1).getAlbedo()));
        // A 20000-byte comment ahead of the image data, as a camera's EXIF may be, from a stream
        // that tells nothing of its length.
        byte[] plain = jpeg(sideBySide);
        ByteArrayOutputStream commented = new ByteArrayOutputStream();
        commented.write(plain, 0, 2);
        commented.write(new byte[] {(byte) 0xff, (byte) 0xfe, 0x4e, 0x22});
        commented.write(new byte[20000]);
        commented.write(plain, 2, plain.length - 2);
        Uri named = content("c_2x1.jpg", OpenableColumns.DISPLAY_NAME, commented.toByteArray());
        assertEquals(2, decoder.decode(context, named, 400).getViewPoints().size());
        MultiviewImage half = decoder.decode(context, file("s_2x1_half.jpg", jpeg(sideBySide)), -1);
        assertEquals(80, half.getViewPoints().get(0).getAlbedo().getWidth());

        MultiviewImage quad = decoder.decode(context, file("q_2x2.jpg", jpeg(solid(80, 40, Color.GREEN))), 100);
        assertEquals(4, quad.getViewPoints().size());
        assertEquals(3, quad.getViewPoints().get(3).getLocation().x, 0);
        assertEquals(100, quad.getViewPoints().get(3).getAlbedo().getWidth() * quad.getViewPoints().get(3).getAlbedo().getHeight(), 10);

        Uri h4v = file("photo.jpg", MultiviewImageEncoder.getDefault().encode(image(2, false)));
        assertEquals(2, decoder.decode(context, h4v, 200).getViewPoints().size());
    }

    @Test
    public void decodesXs11PortraitWithDepth() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg(solid(40, 20, Color.RED)));
        byte[] signature = XS11ImageDecoder.signatureBytes.clone();
        // The decoder scans backwards, so the signature is laid down from its last byte.
        for (int i = 0; i < signature.length / 2; i++) {
            byte b = signature[i];
            signature[i] = signature[signature.length - 1 - i];
            signature[signature.length - 1 - i] = b;
        }
        out.write(signature);
        out.write(new byte[38]);
        // The decoder puts back a JFIF header that ends with the DQT marker, so the depth JPEG goes on after it.
        byte[] depth = jpeg(solid(20, 10, Color.GRAY));
        int dqt = 2;
        while (depth[dqt] != (byte) 0xFF || depth[dqt + 1] != (byte) 0xDB) dqt++;
        out.write(depth, dqt + 2, depth.length - dqt - 2);
        byte[] data = out.toByteArray();

        AllFormatsMultiviewImageDecoder allFormats = new AllFormatsMultiviewImageDecoder();
        assertEquals(MultiviewFileType.IPHONE_XS11_MONO, allFormats.getFileType(data));
        MultiviewImage image = allFormats.decode(data);
        assertEquals(1, image.getViewPoints().size());
        assertColor(Color.RED, center(image.getViewPoints().get(0).getAlbedo()));
        assertEquals(20, image.getViewPoints().get(0).getDisparity().getWidth());
        assertColor(Color.GRAY, center(image.getViewPoints().get(0).getDisparity()));
    }

    @Test
    public void rotatorTurnsBitmapsAndLocationsTogether() {
        MultiviewImage image = image(2, true);
        Bitmap albedo = image.getViewPoints().get(1).getAlbedo();
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) albedo.setPixel(x, y, Color.RED);
        MultiviewImage rotated = new MultiviewImageRotator().rotate(image, 90);
        ViewPoint right = rotated.getViewPoints().get(1);
        assertEquals(0, right.getLocation().x, 1e-5);
        assertEquals(1, right.getLocation().y, 1e-5);
        assertEquals(20, right.getAlbedo().getWidth());
        assertEquals(40, right.getDisparity().getHeight());
        assertColor(Color.RED, right.getAlbedo().getPixel(10, 5));
        assertColor(Color.GREEN, right.getAlbedo().getPixel(10, 35));
        assertEquals(1, image.getViewPoints().get(1).getLocation().x, 0);
    }

    @Test
    public void refusesBadDataAndValues() throws Exception {
        assertNull(decoder.decode(new byte[]{1, 2, 3}));
        byte[] encoded = MultiviewImageEncoder.getDefault().encode(image(2, false));
        assertNull(decoder.decode(Arrays.copyOfRange(encoded, 0, encoded.length / 2)));
        byte[] corrupt = encoded.clone();
        corrupt[corrupt.length - 3] = 0x7F; // metadata size past the file
        assertNull(decoder.decode(corrupt));

        MultiviewImage image = new MultiviewImage();
        for (Runnable bad : new Runnable[]{() -> image.setGain(0f), () -> image.setGain(10.5f),
                () -> image.setConvergence(1.5f), () -> image.setPreConvergence(-1.5f),
                () -> image.setDepthOfFieldMultiplier(0f)}) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
        assertThrows(IllegalStateException.class, image::validateFields);
        image.getViewPoints().add(new ViewPoint(solid(40, 20, Color.RED), null, 0, 0));
        assertThrows(IllegalStateException.class, image::validateFields);
        image.getViewPoints().add(new ViewPoint(solid(20, 20, Color.RED), null, 1, 0));
        assertThrows(IllegalStateException.class, image::validateFields);
        assertThrows(IllegalStateException.class, () -> MultiviewImageEncoder.getDefault().encode(image));
    }

    @Test
    public void decodeScalarIsPowerOfTwoAtOrBelowFactor() {
        assertEquals(1, MultiviewImageDecoder.getDecodeScalar(100, 100));
        assertEquals(1, MultiviewImageDecoder.getDecodeScalar(300, 100));
        assertEquals(2, MultiviewImageDecoder.getDecodeScalar(400, 100));
        assertEquals(4, MultiviewImageDecoder.getDecodeScalar(3249, 100));
        assertEquals(8, MultiviewImageDecoder.getDecodeScalar(6400, 100));
    }

    @Test
    public void payloadOverLimitIsDropped() throws Exception {
        assertNull(IOUtils.readUpToLimit(new ByteArrayInputStream(new byte[5000]), 4096));
        assertEquals(4096, IOUtils.readUpToLimit(new ByteArrayInputStream(new byte[4096]), 4096).length);
    }
}
