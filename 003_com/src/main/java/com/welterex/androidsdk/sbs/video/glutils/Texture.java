/*
 * Holds one GLES20 texture name: the constructor generates it, getHandle returns it for binding,
 * and release deletes it, calling GlUtils.checkGlError after each GL call.
 */
package com.welterex.androidsdk.sbs.video.glutils;

import android.opengl.GLES20;

import com.welterex.androidsdk.sbs.video.GlUtils;

/** Encapsulates a GLES20 texture. */
public class Texture {
    private final int handle;

    public Texture() {
        // glGenTextures fills an array, so a one-element array receives the single name.
        final int[] textureHandle = new int[1];

        GLES20.glGenTextures(1, textureHandle, 0);

        GlUtils.checkGlError();

        handle = textureHandle[0];
    }

    public int getHandle(){
        return handle;
    }

    /** Releases a texture. */
    public void release() {
        final int[] textureHandles = new int[1];
        textureHandles[0] = handle;

        GLES20.glDeleteTextures(1, textureHandles, 0);

        GlUtils.checkGlError();
    }
}
