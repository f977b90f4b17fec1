package com.welterex.dof;

import android.content.Context;
import android.graphics.Bitmap;

import standin.multiview.MultiviewLib;

/**
 * Stand-in for the depth of field engine: a box blur whose radius grows with the distance of each
 * pixel's disparity (encoding of {@link MultiviewLib}) from the convergence plane.
 */
public class DofProcessor {

    private final int width;
    private final int height;
    private int[] sums;

    public DofProcessor(Context context, int width, int height) {
        this.width = width;
        this.height = height;
        this.sums = new int[(width + 1) * (height + 1)];
    }

    /**
     * @return a new bitmap: the albedo blurred with radius depthOfFieldMultiplier * gain * |n - convergence|
     * * width / 16, half the shift such a point makes between two views one unit apart.
     */
    public Bitmap process(Bitmap albedo, Bitmap disparity, float gain, float convergence, float depthOfFieldMultiplier) {
        int w = width, h = height;
        int[] px = MultiviewLib.pixels(albedo), out = new int[w * h];
        float[] n = MultiviewLib.disparity(disparity, w, h);
        float scale = depthOfFieldMultiplier * gain * w * MultiviewLib.MAX_DISPARITY / 2;
        for (int i = 0; i < out.length; i++) out[i] = px[i] & 0xff000000;
        int[] channel = new int[w * h];
        for (int shift = 0; shift <= 16; shift += 8) {
            for (int i = 0; i < channel.length; i++) channel[i] = (px[i] >> shift) & 0xff;
            MultiviewLib.integrate(channel, w, h, sums);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r = Math.round(scale * Math.abs(n[y * w + x] - convergence));
                    int x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1), y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1);
                    int s = MultiviewLib.boxSum(sums, w, x0, y0, x1, y1);
                    out[y * w + x] |= s / ((x1 - x0) * (y1 - y0)) << shift;
                }
            }
        }
        return MultiviewLib.bitmap(out, w, h);
    }

    public void release() {
        sums = null;
    }
}
