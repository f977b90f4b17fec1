package standin.multiview;

import android.graphics.Bitmap;

import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the pixel work of the native multiview library, called through JNI from
 * stubs/src/main/c/multiview.c.
 * <p>
 * Disparity maps hold a value n in [0, 1] in their red channel (0..255): between two views one unit
 * apart a point at n lies n * width * {@link #MAX_DISPARITY} pixels apart, further left in the view on
 * the right. Gain scales and convergence offsets n: a point with n equal to the convergence stays put.
 */
public final class MultiviewLib {

    public static final float MAX_DISPARITY = 1 / 8f;

    private MultiviewLib() {
    }

    /** The map's values n, scaled to w x h. */
    public static float[] disparity(Bitmap map, int w, int h) {
        if (map.getWidth() != w || map.getHeight() != h) map = Bitmap.createScaledBitmap(map, w, h, true);
        int[] px = pixels(map);
        float[] n = new float[px.length];
        for (int i = 0; i < px.length; i++) n[i] = ((px[i] >> 16) & 0xff) / 255f;
        return n;
    }

    public static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    public static Bitmap bitmap(int[] px, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    /** Fills sat, of (w + 1) x (h + 1), with the summed-area table of the w x h values. */
    public static void integrate(int[] values, int w, int h, int[] sat) {
        for (int y = 0; y < h; y++) {
            for (int x = 0, row = 0; x < w; x++) {
                row += values[y * w + x];
                sat[(y + 1) * (w + 1) + x + 1] = sat[y * (w + 1) + x + 1] + row;
            }
        }
    }

    /** The sum of the values over [x0, x1) x [y0, y1), from their summed-area table. */
    public static int boxSum(int[] sat, int w, int x0, int y0, int x1, int y1) {
        return sat[y1 * (w + 1) + x1] - sat[y0 * (w + 1) + x1] - sat[y1 * (w + 1) + x0] + sat[y0 * (w + 1) + x0];
    }

    /**
     * Convergence: the mean disparity of all maps; gain: stretches their range to the full [0, 1].
     * Without maps the image gets convergence 0 and gain 1.
     */
    static void populateDisparityInfo(MultiviewImage image) {
        double sum = 0;
        long count = 0;
        float min = 1, max = 0;
        for (ViewPoint vp : image.getViewPoints()) {
            Bitmap map = vp.getDisparity();
            if (map == null) continue;
            for (float n : disparity(map, map.getWidth(), map.getHeight())) {
                sum += n;
                min = Math.min(min, n);
                max = Math.max(max, n);
            }
            count += (long) map.getWidth() * map.getHeight();
        }
        image.setConvergence(count == 0 ? 0f : (float) (sum / count));
        image.setGain(max > min ? Math.min(10f, 1 / (max - min)) : 1f);
    }

    /**
     * One view at each x + offset, each point moved left of its place in the primary view by
     * (x + offset) * gain * (n - convergence) * width * MAX_DISPARITY. An input view at location x_v holds
     * it x_v * n * width * MAX_DISPARITY left of that place, so each output view is warped from the
     * input view needing the smaller move. The baseline cut-over hint of the real library is not modelled.
     */
    static MultiviewImage synthesizeViews(MultiviewImage image, float[] x, float offset) {
        List<ViewPoint> in = image.getViewPoints();
        int w = in.get(0).getAlbedo().getWidth(), h = in.get(0).getAlbedo().getHeight();
        float gain = image.getGain() == null ? 1f : image.getGain();
        float convergence = image.getConvergence() == null ? 0f : image.getConvergence();
        int[][] albedo = new int[in.size()][];
        float[][] disparity = new float[in.size()][];
        for (int v = 0; v < in.size(); v++) {
            albedo[v] = pixels(in.get(v).getAlbedo());
            disparity[v] = disparity(in.get(v).getDisparity(), w, h);
        }
        MultiviewImage out = new MultiviewImage();
        out.setDisparitySource(image.getDisparitySource());
        float unit = w * MAX_DISPARITY;
        for (float x0 : x) {
            float p = x0 + offset, pg = p * gain;
            // From view v a point at n moves right by n * (x_v - pg) + pg * convergence units; the view
            // whose points need the smaller move in all is taken.
            int v = 0;
            double least = Double.MAX_VALUE;
            for (int i = 0; i < in.size(); i++) {
                float a = in.get(i).getLocation().x - pg;
                double move = 0;
                for (float n : disparity[i]) move += Math.abs(a * n + pg * convergence);
                if (move < least) {
                    least = move;
                    v = i;
                }
            }
            int[] o = warp(albedo[v], disparity[v], w, h, (in.get(v).getLocation().x - pg) * unit, pg * convergence * unit);
            out.getViewPoints().add(new ViewPoint(bitmap(o, w, h), null, p, 0f));
        }
        return out;
    }

    /**
     * Moves each pixel right by a * n + b along its row, a nearer point (larger n) covering a farther
     * one; each gap that opens takes the farther of its two neighbours.
     */
    private static int[] warp(int[] src, float[] d, int w, int h, float a, float b) {
        int[] o = new int[w * h];
        float[] depth = new float[w];
        for (int row = 0; row < h; row++) {
            Arrays.fill(depth, -1);
            for (int sx = 0; sx < w; sx++) {
                int i = row * w + sx, tx = Math.round(sx + a * d[i] + b);
                if (tx >= 0 && tx < w && d[i] > depth[tx]) {
                    depth[tx] = d[i];
                    o[row * w + tx] = src[i];
                }
            }
            for (int s = 0; s < w; s++) {
                if (depth[s] >= 0) continue;
                int e = s;
                while (e < w && depth[e] < 0) e++;
                int from = s == 0 ? e : e == w || depth[s - 1] <= depth[e] ? s - 1 : e;
                if (from < w) Arrays.fill(o, row * w + s, row * w + e, o[row * w + from]);
                s = e;
            }
        }
        return o;
    }

    /** The views in row-major tiles, floor(sqrt(n)) rows: one row for two or three, 2x2 for four, 4x2 for eight. */
    static Bitmap toTiledBitmap(MultiviewImage image) {
        List<ViewPoint> views = image.getViewPoints();
        int w = views.get(0).getAlbedo().getWidth(), h = views.get(0).getAlbedo().getHeight();
        int rows = (int) Math.sqrt(views.size()), cols = (views.size() + rows - 1) / rows;
        Bitmap tiled = Bitmap.createBitmap(cols * w, rows * h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < views.size(); i++) {
            tiled.setPixels(pixels(views.get(i).getAlbedo()), 0, w, i % cols * w, i / cols * h, w, h);
        }
        return tiled;
    }

    /** In place: colour + strength * (colour - Gaussian blur of sigma radius); alpha is kept. */
    static void unsharpMask(Bitmap bitmap, float radius, float strength) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int k = Math.max(1, (int) Math.ceil(3 * radius));
        float[] kernel = new float[2 * k + 1];
        float total = 0;
        for (int i = -k; i <= k; i++) total += kernel[i + k] = (float) Math.exp(-i * i / (2.0 * radius * radius));
        int[] px = pixels(bitmap);
        for (int shift = 0; shift <= 16; shift += 8) {
            float[] c = new float[w * h], t = new float[w * h], b = new float[w * h];
            for (int i = 0; i < c.length; i++) c[i] = (px[i] >> shift) & 0xff;
            blur(c, t, w, h, 1, w, kernel, total);
            blur(t, b, h, w, w, 1, kernel, total);
            for (int i = 0; i < c.length; i++) {
                int v = Math.max(0, Math.min(255, Math.round(c[i] + strength * (c[i] - b[i]))));
                px[i] = (px[i] & ~(0xff << shift)) | (v << shift);
            }
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** One pass of a separable blur along lines of length n (element step), count lines (line step). */
    private static void blur(float[] src, float[] dst, int n, int count, int step, int lineStep, float[] kernel, float total) {
        int k = kernel.length / 2;
        for (int line = 0; line < count; line++) {
            for (int i = 0; i < n; i++) {
                float s = 0;
                for (int j = -k; j <= k; j++) s += kernel[j + k] * src[line * lineStep + Math.max(0, Math.min(n - 1, i + j)) * step];
                dst[line * lineStep + i * step] = s / total;
            }
        }
    }
}
