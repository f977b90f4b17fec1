package com.selvaria.libdisparity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import standin.multiview.MultiviewLib;

/**
 * Stand-in for the stereo disparity neural network: block matching of the two views along their rows.
 * The maps hold the disparity in the encoding of {@link MultiviewLib}.
 */
public class StereoDisparityEstimator {

    private static final int WINDOW = 3;

    public StereoDisparityEstimator(Context context) {
    }

    /**
     * @param left  the left view
     * @param right the right view, of the same size
     * @return the disparity maps of the left and of the right view, at the inputs' size
     */
    public Pair<Bitmap, Bitmap> estimateDisparity(Bitmap left, Bitmap right) {
        int w = left.getWidth(), h = left.getHeight();
        int[] l = gray(left), r = gray(right);
        return new Pair<>(match(l, r, -1, w, h), match(r, l, 1, w, h));
    }

    private static int[] gray(Bitmap b) {
        int[] px = MultiviewLib.pixels(b);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (((c >> 16) & 0xff) * 77 + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29) >> 8;
        }
        return px;
    }

    /** For each pixel of a, the shift d (toward dir in b) whose window of absolute differences is least. */
    private static Bitmap match(int[] a, int[] b, int dir, int w, int h) {
        float maxD = w * MultiviewLib.MAX_DISPARITY;
        int[] best = new int[w * h], bestCost = new int[w * h];
        java.util.Arrays.fill(bestCost, Integer.MAX_VALUE);
        int[] sat = new int[(w + 1) * (h + 1)], difference = new int[w * h];
        for (int d = 0; d <= (int) maxD; d++) {
            for (int i = 0; i < difference.length; i++) {
                int bx = Math.max(0, Math.min(w - 1, i % w + dir * d));
                difference[i] = Math.abs(a[i] - b[i - i % w + bx]);
            }
            MultiviewLib.integrate(difference, w, h, sat);
            for (int y = 0; y < h; y++) {
                int y0 = Math.max(0, y - WINDOW), y1 = Math.min(h, y + WINDOW + 1);
                for (int x = 0; x < w; x++) {
                    int x0 = Math.max(0, x - WINDOW), x1 = Math.min(w, x + WINDOW + 1);
                    int cost = MultiviewLib.boxSum(sat, w, x0, y0, x1, y1);
                    if (cost < bestCost[y * w + x]) {
                        bestCost[y * w + x] = cost;
                        best[y * w + x] = d;
                    }
                }
            }
        }
        for (int i = 0; i < best.length; i++) {
            int v = Math.min(255, Math.round(best[i] / maxD * 255));
            best[i] = 0xff000000 | v << 16 | v << 8 | v;
        }
        return MultiviewLib.bitmap(best, w, h);
    }
}
