/*
 * Robolectric tests of MultiviewSynthesizer2 on synthetic images. Seeded noise gives each region a
 * distinct texture, so disparity can be estimated from it. A grey ramp, or a red square on a flat
 * disparity map, gives known depths whose shift across synthesized views can be measured. Helpers
 * build stereo pairs whose second view is the first one shifted by a set offset and placed at a
 * set camera location, and mono views with a given disparity source. Further helpers check view
 * counts, sizes, gain and convergence. The tests cover disparity estimation, depth-of-field blur,
 * view synthesis, tiled bitmaps, unsharp masking and the orientation of a pair.
 */
package com.welterex.androidsdk.sbs;

import static com.welterex.androidsdk.photoformat.DisparitySource.*;
import static com.welterex.androidsdk.sbs.DisparityOrientation.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Random;
import java.util.function.IntBinaryOperator;

@RunWith(RobolectricTestRunner.class)
public class MultiviewSynthesizer2Test {

    /**
     * JUnit makes a new test instance for each method, so setUsingNeuralDisparity in one test does
     * not reach another.
     */
    private final MultiviewSynthesizer2 synth =
            MultiviewSynthesizer2.createMultiviewSynthesizer(RuntimeEnvironment.getApplication());

    private static Bitmap bmp(int w, int h, IntBinaryOperator argb) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setPixel(x, y, argb.applyAsInt(x, y));
        return b;
    }

    /**
     * Seeded with 1, so every run sees the same 256x256 table.
     */
    private static final int[] NOISE = new Random(1).ints(256 * 256).toArray();

    private static int noise(int x, int y) {
        // & binds tighter than |, so this is row (y & 255) times 256 plus column (x & 255).
        // Shifted coordinates such as -2 wrap to 254 instead of leaving the table. Alpha is forced
        // to opaque.
        return 0xff000000 | NOISE[(y & 255) << 8 | x & 255];
    }

    private static int gray(int v) {
        // Multiplying by 0x010101 copies v into red, green and blue; for example 128 gives
        // 0xff808080.
        return 0xff000000 | v * 0x010101;
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** A textured pair; the second view, at (x2, y2), sees the content moved by (dx, dy). */
    private static MultiviewImage stereo(int w, int h, int dx, int dy, float x2, float y2) {
        MultiviewImage m = new MultiviewImage();
        m.getViewPoints().add(new ViewPoint(bmp(w, h, MultiviewSynthesizer2Test::noise), null, 0, 0));
        // Pixel (x, y) shows what the first view has at (x - dx, y - dy), so content moves by
        // (+dx, +dy); dx = -2 moves it 2 px left.
        m.getViewPoints().add(new ViewPoint(bmp(w, h, (x, y) -> noise(x - dx, y - dy)), null, x2, y2));
        return m;
    }

    /** A textured pair with gain 1 and convergence 0, so its outer synthesized views sit on the two cameras. */
    private static MultiviewImage unconverged() {
        // 64x48, with content moved 2 px left and the second camera at x = 1.
        MultiviewImage pair = stereo(64, 48, -2, 0, 1, 0);
        pair.setGain(1f);
        pair.setConvergence(0f);
        return pair;
    }

    /** A textured view whose disparity rises from the left edge to the right one. */
    private static MultiviewImage mono(int w, int h, DisparitySource source) {
        MultiviewImage m = new MultiviewImage();
        m.getViewPoints().add(new ViewPoint(bmp(w, h, MultiviewSynthesizer2Test::noise),
                bmp(w, h, (x, y) -> gray(x * 255 / (w - 1))), 0, 0));
        m.setDisparitySource(source);
        return m;
    }

    private static final int RED = 0xffff0000;

    /** A 128 x 96 noise picture with a red 32 px square at x, whose disparity n is 0.5 on a background of 0. */
    private static ViewPoint square(int at, float location) {
        // The square covers columns at through at + 31 and rows 32 through 63. Its disparity pixel
        // is gray(128) and the background's is gray(0).
        IntBinaryOperator inside = (x, y) -> x >= at && x < at + 32 && y >= 32 && y < 64 ? 1 : 0;
        return new ViewPoint(bmp(128, 96, (x, y) -> inside.applyAsInt(x, y) == 1 ? RED : noise(x, y)),
                bmp(128, 96, (x, y) -> gray(inside.applyAsInt(x, y) * 128)), location, 0);
    }

    /** The square keeps its 32 px width and its left edge steps from x by step px a view. */
    private static void assertSquareSteps(MultiviewImage views, float x, float step) {
        for (int i = 0; i < views.getViewPoints().size(); i++) {
            int[] row = new int[128];
            // Row 48 crosses the middle of the square.
            views.getViewPoints().get(i).getAlbedo().getPixels(row, 0, 128, 0, 48, 128, 1);
            int first = -1, count = 0;
            for (int c = 0; c < 128; c++) {
                if (row[c] != RED) continue;
                if (first < 0) first = c;
                count++;
            }
            assertEquals(32, count);
            // With 32 red pixels and the pixel 31 past the first also red, the run is unbroken.
            assertEquals(RED, row[first + 31]);
            // The half-pixel tolerance allows rounding of fractional steps such as -8/3.
            assertEquals(x + i * step, first, 0.5f);
        }
    }

    private static float median(Bitmap disparity) {
        int[] px = pixels(disparity);
        // Keeps only the red channel, which equals the grey level in these maps.
        for (int i = 0; i < px.length; i++) px[i] = (px[i] >> 16) & 0xff;
        Arrays.sort(px);
        // For an even length this is the upper middle value, scaled to the 0..1 range.
        return px[px.length / 2] / 255f;
    }

    /** Both views of a pair shifted by a 32nd of the width (across the shift) have a quarter of the largest disparity. */
    private static void assertEstimated(MultiviewImage pair) {
        for (ViewPoint vp : pair.getViewPoints()) assertEquals(0.25f, median(vp.getDisparity()), 0.05f);
    }

    private static void assertViews(MultiviewImage views, int n, int w, int h) {
        assertEquals(n, views.getViewPoints().size());
        for (ViewPoint vp : views.getViewPoints()) {
            assertEquals(w, vp.getAlbedo().getWidth());
            assertEquals(h, vp.getAlbedo().getHeight());
        }
        // Synthesized output is expected to carry convergence 0 and gain 1, whatever the input
        // held.
        assertEquals(0f, views.getConvergence(), 0);
        assertEquals(1f, views.getGain(), 0);
    }

    @Test
    public void populateDisparityMaps() {
        MultiviewImage pair = stereo(64, 48, -2, 0, 1, 0);
        pair.setGain(2f);
        // With neural disparity on by default, a stereo pair gets maps from the neural path and
        // keeps its given gain of 2, and convergence is filled in.
        MultiviewImage out = synth.populateDisparityMaps(pair);
        assertEquals(NEURAL_STEREO, out.getDisparitySource());
        assertEstimated(out);
        assertEquals(2f, out.getGain(), 0);
        assertNotNull(out.getConvergence());

        synth.setUsingNeuralDisparity(false);
        // With neural disparity off, the pair gets the other stereo source and no per-view map,
        // yet gain and convergence are still set.
        out = synth.populateDisparityMaps(stereo(64, 48, -2, 0, 1, 0));
        assertEquals(LEIA_STEREO, out.getDisparitySource());
        assertNull(out.getViewPoints().get(0).getDisparity());
        assertNotNull(out.getGain());
        assertNotNull(out.getConvergence());

        out = synth.populateDisparityMaps(mono(64, 48, NEURAL_2DTO3D));
        assertNotNull(out.getGain());
        assertNotNull(out.getConvergence());
        // A mono image must name where its disparity comes from, and UNKNOWN is rejected.
        assertThrows(IllegalArgumentException.class, () -> synth.populateDisparityMaps(mono(64, 48, UNKNOWN)));
    }

    @Test
    public void applyDepthOfField() {
        MultiviewImage mono = mono(64, 48, NEURAL_2DTO3D);
        Bitmap albedo = mono.getViewPoints().get(0).getAlbedo();
        // Without a depth-of-field multiplier, the input albedo comes back as the same object,
        // unblurred.
        assertSame(albedo, synth.applyDepthOfField(mono).getViewPoints().get(0).getAlbedo());

        mono.setDepthOfFieldMultiplier(2f);
        MultiviewImage out = synth.applyDepthOfField(mono);
        // The multiplier is cleared once applied, so a second call does not blur again.
        assertNull(out.getDepthOfFieldMultiplier());
        Bitmap blurred = out.getViewPoints().get(0).getAlbedo();
        // The middle lies on the convergence plane (the mean disparity), the edges far from it.
        assertEquals(albedo.getPixel(32, 24), blurred.getPixel(32, 24));
        assertNotEquals(albedo.getPixel(2, 24), blurred.getPixel(2, 24));
        assertNotEquals(albedo.getPixel(61, 24), blurred.getPixel(61, 24));

        // Once the context is collected, views are synthesized without the blur.
        ViewSynthesizer lib = new NativeMultiviewLibImpl();
        Context app = RuntimeEnvironment.getApplication();
        // Only the weak reference reaches the wrapper from the test, so it can be collected only
        // if the synthesizer holds it weakly too.
        WeakReference<Context> context = new WeakReference<>(new ContextWrapper(app));
        MultiviewSynthesizer2 orphan = new MultiviewSynthesizer2(context.get(), lib,
                new StereoDisparityProcessorImpl(app, lib), new MonoDisparityProcessorImpl(lib), new BitmapValidator(lib));
        // System.gc is only a request, so it is repeated up to 100 times and stops once the
        // wrapper is gone.
        for (int i = 0; i < 100 && context.get() != null; i++) System.gc();
        assertNull(context.get());
        MultiviewImage views = orphan.synthesizeViews(mono, 4);
        // The first view equals the input pixel for pixel, so no blur was applied.
        assertArrayEquals(pixels(albedo), pixels(views.getViewPoints().get(0).getAlbedo()));
    }

    @Test
    public void synthesizeViews() {
        MultiviewImage pair = unconverged();
        MultiviewImage four = synth.synthesizeFourViews(pair);
        assertViews(four, 4, 64, 48);
        // The outer views sit on the two cameras, the inner ones between them.
        int[] left = pixels(pair.getViewPoints().get(0).getAlbedo());
        // With gain 1 and convergence 0, the first view equals the left camera and the last equals
        // the right, while an inner view differs.
        assertArrayEquals(left, pixels(four.getViewPoints().get(0).getAlbedo()));
        assertArrayEquals(pixels(pair.getViewPoints().get(1).getAlbedo()), pixels(four.getViewPoints().get(3).getAlbedo()));
        assertFalse(Arrays.equals(left, pixels(four.getViewPoints().get(1).getAlbedo())));

        assertViews(synth.synthesizeEightViews(pair), 8, 64, 48);
        assertViews(synth.synthesizeViews(pair, 3), 3, 64, 48);
        // Zero views is rejected.
        assertThrows(IllegalArgumentException.class, () -> synth.synthesizeViews(pair, 0));
        // An image that already has four views comes back as the same object.
        assertSame(four, synth.synthesizeFourViews(four));

        MultiviewImage mono = mono(64, 48, NEURAL_2DTO3D);
        MultiviewImage views = synth.synthesizeViews(mono, 4);
        assertViews(views, 4, 64, 48);
        left = pixels(mono.getViewPoints().get(0).getAlbedo());
        assertArrayEquals(left, pixels(views.getViewPoints().get(0).getAlbedo()));
        // For mono input the first view keeps the original and the last one differs.
        assertFalse(Arrays.equals(left, pixels(views.getViewPoints().get(3).getAlbedo())));

        // A near square moves 8 px from the first view to the last, 16 px with gain 2.
        MultiviewImage square = new MultiviewImage();
        square.getViewPoints().add(square(40, 0));
        square.setDisparitySource(NEURAL_2DTO3D);
        square.setGain(1f);
        square.setConvergence(0f);
        // At gain 1 the square moves 8 px over three steps, -8/3 px a view: 40, 37.3, 34.7, then
        // 32.
        assertSquareSteps(synth.synthesizeFourViews(square), 40, -8 / 3f);
        square.getViewPoints().add(square(32, 1));
        square.setGain(2f);
        // At gain 2, with the second view added at location 1, the move doubles to 16 px: 40,
        // 34.7, 29.3, then 24.
        assertSquareSteps(synth.synthesizeFourViews(square), 40, -16 / 3f);
    }

    @Test
    public void tiledBitmaps() {
        MultiviewImage pair = unconverged();
        Bitmap quad = synth.toQuadBitmap(pair);
        // Two 64x48 views tile into a 128x96 grid; the test expects view 1 in the bottom-right
        // cell, at offset (64, 48).
        assertEquals(128, quad.getWidth());
        assertEquals(96, quad.getHeight());
        assertEquals(pair.getViewPoints().get(0).getAlbedo().getPixel(5, 7), quad.getPixel(5, 7));
        assertEquals(pair.getViewPoints().get(1).getAlbedo().getPixel(5, 7), quad.getPixel(64 + 5, 48 + 7));

        Bitmap oct = synth.toOctBitmap(pair);
        assertEquals(256, oct.getWidth());
        assertEquals(96, oct.getHeight());

        Bitmap big = synth.toQuadBitmap(mono(3000, 20, NEURAL_2DTO3D));
        // A 3000x20 mono view gives a 6000x40 quad, so each cell keeps the full size even for a
        // wide input.
        assertEquals(6000, big.getWidth());
        assertEquals(40, big.getHeight());

        MultiviewImage mixed = stereo(64, 48, 0, 0, 1, 0);
        mixed.getViewPoints().get(1).setAlbedo(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        // Views of different sizes cannot be tiled into one bitmap.
        assertThrows(IllegalArgumentException.class, () -> synth.toTiledBitmap(mixed));
    }

    @Test
    public void unsharpMask() {
        Bitmap edge = bmp(8, 8, (x, y) -> gray(x < 4 ? 100 : 150));
        Sharpener sharpener = new Sharpener();
        // An edge from grey 100 to grey 150 at column 4; sharpening is expected to overshoot on
        // both sides of it.
        sharpener.unsharpMask(edge, 1, 1);
        assertTrue((edge.getPixel(3, 4) & 0xff) < 100);
        assertTrue((edge.getPixel(4, 4) & 0xff) > 150);
        // A zero second argument and a negative third one are each rejected.
        assertThrows(IllegalArgumentException.class, () -> sharpener.unsharpMask(edge, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> sharpener.unsharpMask(edge, 1, -1));
    }

    @Test
    public void disparityOrientation() {
        // The second camera's location for each case, paired with the orientation expected for a
        // camera on that side.
        float[][] locations = {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
        DisparityOrientation[] expected = {HORIZONTAL, VERTICAL, REVERSE_HORIZONTAL, REVERSE_VERTICAL};
        for (int i = 0; i < 4; i++) {
            MultiviewImage pair = stereo(8, 8, 0, 0, locations[i][0], locations[i][1]);
            assertEquals(expected[i], getDisparityOrientationForImage(pair));
        }
        // Rotating HORIZONTAL by -90 degrees gives REVERSE_VERTICAL. fromDegrees accepts 450,
        // which maps to VERTICAL, and rejects 45.
        assertEquals(REVERSE_VERTICAL, HORIZONTAL.rotate(-90));
        assertEquals(VERTICAL, fromDegrees(450));
        assertThrows(IllegalArgumentException.class, () -> fromDegrees(45));

        // The second camera above, to the left and below the first one.
        assertEstimated(synth.populateDisparityMaps(stereo(48, 64, 0, 2, 0, -1)));
        assertEstimated(synth.populateDisparityMaps(stereo(64, 48, 2, 0, -1, 0)));
        assertEstimated(synth.populateDisparityMaps(stereo(48, 64, 0, -2, 0, 1)));
    }
}
