package com.welterex.androidsdk.sbs.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapConverterTest
{
    private static Bitmap bitmap(int width, int height, int... pixels)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap)
    {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void floatConversionKeepsValuesInTensorOrder()
    {
        int[] colors = {0xff102030, 0xffff0080, 0xff000000, 0xff01fe7f};
        float[] floats = new float[12];
        BitmapConverter.convertBitmapToFloatArray(bitmap(2, 2, colors), floats);
        assertArrayEquals(new float[]{1f, 0f, 128 / 255f}, new float[]{floats[3], floats[4], floats[5]}, 1e-6f);
        Bitmap back = bitmap(2, 2, 0, 0, 0, 0);
        BitmapConverter.convertFloatArrayToBitmap(floats, back);
        assertArrayEquals(colors, pixels(back));

        // one float per pixel, as the network outputs, gives gray, clamped to 0..1
        BitmapConverter.convertFloatArrayToBitmap(new float[]{0.5f, 2f, -1f, 0f}, back);
        assertArrayEquals(new int[]{0xff808080, Color.WHITE, Color.BLACK, Color.BLACK}, pixels(back));

        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> BitmapConverter.convertBitmapToFloatArray(bitmap(2, 2, colors), new float[11]));
    }

    @Test
    public void decayScalesAndAddSaturates()
    {
        Bitmap map = bitmap(2, 1, 0xffc86400, 0xff404040);
        BitmapConverter.decayDisparityMap(map, 0.5f);
        assertArrayEquals(new int[]{0xff643200, 0xff202020}, pixels(map));
        BitmapConverter.addDisparityMaps(map, bitmap(2, 1, 0xffc8c8c8, 0xff010203));
        assertArrayEquals(new int[]{0xfffffac8, 0xff212223}, pixels(map));
    }

    @Test
    public void stdDeviationAndReconvergenceOfKnownMaps()
    {
        assertEquals(0.5f, BitmapConverter.calculateStdDeviation(bitmap(2, 1, Color.BLACK, Color.WHITE)), 1e-6f);
        assertEquals(0f, BitmapConverter.calculateStdDeviation(bitmap(2, 1, Color.GRAY, Color.GRAY)), 1e-6f);

        // right(x) = left(x + shift): a random gray texture, shifted by 3 pixels either way
        int width = 40;
        java.util.Random random = new java.util.Random(7);
        int[] row = new int[width + 6];
        for (int i = 0; i < row.length; i++)
        {
            int v = random.nextInt(256);
            row[i] = Color.rgb(v, v, v);
        }
        int[] left = new int[width * 2], right = new int[width * 2], rightOther = new int[width * 2];
        for (int y = 0; y < 2; y++)
        {
            for (int x = 0; x < width; x++)
            {
                left[y * width + x] = row[x + 3];
                right[y * width + x] = row[x + 6];
                rightOther[y * width + x] = row[x];
            }
        }
        assertEquals(3f / width, BitmapConverter.calculateReconvergence(
                bitmap(width, 2, left), bitmap(width, 2, right)), 1e-6f);
        assertEquals(-3f / width, BitmapConverter.calculateReconvergence(
                bitmap(width, 2, left), bitmap(width, 2, rightOther)), 1e-6f);
    }
}
