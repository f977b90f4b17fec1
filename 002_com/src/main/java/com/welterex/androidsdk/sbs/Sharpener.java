/*
 * Sharpens a bitmap through a native unsharp mask, and the native library loads when the class
 * initializes. Both public overloads reject a null bitmap and a radius or strength at or below
 * zero before the native call.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import java.util.Objects;

public class Sharpener {

    static {
        System.loadLibrary("");
    }

    private native void nativeUnsharpMask(Bitmap bitmap, float radius, float strength);

    public void unsharpMask(Bitmap bitmap) {
        unsharpMask(bitmap,0.5F,1.8F);
    }

    public void unsharpMask(Bitmap bitmap, float radius, float strength) {

        Objects.requireNonNull(bitmap);

        if (radius <= 0){
            throw new IllegalArgumentException();
        }

        if (strength <= 0){
            throw new IllegalArgumentException();
        }

        nativeUnsharpMask(bitmap,radius,strength);

    }
}
