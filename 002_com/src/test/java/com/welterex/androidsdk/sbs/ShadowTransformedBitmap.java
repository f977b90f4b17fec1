package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy bitmaps (the only graphics mode on Arm Linux) give a bitmap made through a
 * non-identity matrix no pixels; this one maps them, so rotated views keep their content.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowTransformedBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) return ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
        RectF bounds = new RectF(0, 0, w, h);
        m.mapRect(bounds);
        Matrix inverse = new Matrix();
        m.invert(inverse);
        int dw = Math.round(bounds.width()), dh = Math.round(bounds.height());
        int[] in = new int[w * h], out = new int[dw * dh];
        src.getPixels(in, 0, w, x, y, w, h);
        float[] p = new float[2];
        for (int i = 0; i < out.length; i++) {
            p[0] = bounds.left + i % dw + 0.5f;
            p[1] = bounds.top + i / dw + 0.5f;
            inverse.mapPoints(p);
            int sx = Math.max(0, Math.min(w - 1, (int) Math.floor(p[0])));
            int sy = Math.max(0, Math.min(h - 1, (int) Math.floor(p[1])));
            out[i] = in[sy * w + sx];
        }
        Bitmap dst = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        dst.setPixels(out, 0, dw, 0, 0, dw, dh);
        return dst;
    }
}
