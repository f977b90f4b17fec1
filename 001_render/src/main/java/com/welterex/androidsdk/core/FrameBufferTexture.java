/*
 * Makes a GL framebuffer whose colour attachment is an RGBA texture of the given size, with an
 * optional 16-bit depth renderbuffer. A pass can draw off screen into it, and a later pass can
 * sample the result through getColorTexture. The constructor and freeBuffers make GL calls, so
 * both need a current GL context on the calling thread. useframebuffer switches later draws
 * between this target and the screen (framebuffer 0). The constructor ends with framebuffer 0 and
 * texture 0 bound, so making one does not redirect the drawing that follows.
 */
package com.welterex.androidsdk.core;

import android.opengl.GLES20;

import androidx.annotation.Nullable;

/**
 * A GL framebuffer that renders into a colour texture, with an optional depth buffer.
 */
public class FrameBufferTexture {
    private final int[] frameBuffer = new int[1];
    private final int[] colorTexture = new int[1];
    /**
     * Stays 0 when the depth buffer is left out, and freeBuffers reads that 0 to skip deleting a
     * renderbuffer that was never made.
     */
    private final int[] depthBuffer = new int[1];

    /** A framebuffer with a colour texture and a depth buffer. */
    public FrameBufferTexture(int width, int height) {
        this(width, height, true);
    }

    /**
     * @param withDepthBuffer false leaves out the depth buffer, for passes that only draw colour.
     */
    public FrameBufferTexture(int width, int height, boolean withDepthBuffer) {
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, colorTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture[0]);
        // Null data only allocates storage, so the texture's contents are undefined until
        // something is drawn into the framebuffer.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering without mipmaps keeps the texture complete for sampling with level 0
        // alone. Clamping stops edge texels from wrapping in from the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The attach calls act on whatever is bound to GL_FRAMEBUFFER, so this framebuffer must be
        // bound before the colour and depth attachments are made.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, colorTexture[0], 0);
        if (withDepthBuffer) {
            GLES20.glGenRenderbuffers(1, depthBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depthBuffer[0]);
        }
        // Unbinding restores the default targets, so the caller's later texture and draw calls are
        // not applied to this object.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getColorTexture() {
        return colorTexture[0];
    }

    public void freeBuffers() {
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteTextures(1, colorTexture, 0);
        if (depthBuffer[0] != 0) {
            GLES20.glDeleteRenderbuffers(1, depthBuffer, 0);
        }
    }

    /** Renders into the given framebuffer from now on; null renders onto the screen. */
    public static void useframebuffer(@Nullable FrameBufferTexture frameBufferTexture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                frameBufferTexture == null ? 0 : frameBufferTexture.frameBuffer[0]);
    }
}
