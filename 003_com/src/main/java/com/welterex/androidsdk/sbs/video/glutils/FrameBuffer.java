package com.welterex.androidsdk.sbs.video.glutils;

import android.opengl.GLES20;

import com.welterex.androidsdk.sbs.video.GlUtils;

/** Encapsulates a GLES20 framebuffer object. */
public class FrameBuffer {
    private final int handle;

    public FrameBuffer() {
        final int[] frameBufferHandle = new int[1];
        GLES20.glGenFramebuffers(1, frameBufferHandle, 0);
        GlUtils.checkGlError();
        handle = frameBufferHandle[0];
    }

    public int getHandle() {
        return handle;
    }

    /** Releases the framebuffer. */
    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{handle}, 0);
        GlUtils.checkGlError();
    }
}
