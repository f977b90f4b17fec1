/*
 * Static GL helpers: two checks that turn the pending GL error or an incomplete bound framebuffer
 * into exceptions, and an upload that loads a bitmap into a 2D texture with linear filtering.
 * Every method needs a current GL context on the calling thread.
 */
package com.welterex.androidsdk.sbs.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.welterex.androidsdk.sbs.video.glutils.Texture;

/**
 * Various useful functions for GL development.
 */
public class GlUtils
{

    private GlUtils()
    {
    }

    /**
     * Reads a single error flag per call; glGetError clears the flag it returns, so a second
     * pending error surfaces on a later check.
     */
    public static void checkGlError()
    {
        int status = GLES20.glGetError();
        if (status == GLES20.GL_NO_ERROR)
        {
            return;
        }
        throw new IllegalStateException(String.format("GL ERROR 0x%x", status));
    }

    /**
     * Checks whatever framebuffer is bound to GL_FRAMEBUFFER, so call it after binding the target.
     */
    public static void checkFramebufferStatus()
    {
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status == GLES20.GL_FRAMEBUFFER_COMPLETE)
        {
            return;
        }
        throw new RuntimeException(String.format("failed to make complete framebuffer object 0x%x", status));
    }

    /**
     * Creates a texture when none is given and otherwise reuses it, so callers can pass the
     * returned texture back on the next upload. It is left bound to GL_TEXTURE_2D.
     */
    static Texture uploadTexture(Bitmap bitmap, Texture texture)
    {
        if (texture == null)
        {
            texture = new Texture();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        return texture;
    }
}
