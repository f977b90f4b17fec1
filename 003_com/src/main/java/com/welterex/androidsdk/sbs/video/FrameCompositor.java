package com.welterex.androidsdk.sbs.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES32;
import android.util.Pair;
import android.util.Size;

import com.selvaria.mylibrary.R;
import com.welterex.androidsdk.sbs.video.glutils.FrameBuffer;
import com.welterex.androidsdk.sbs.video.glutils.FullScreenRenderer;
import com.welterex.androidsdk.sbs.video.glutils.Texture;

import java.nio.IntBuffer;

/**
 * Given a camera texture and an optional disparity texture, renders a side-by-side frame
 * and reads both halves back as bitmaps.
 */
class FrameCompositor
{
    private final int width, height;
    private final FrameBuffer frameBuffer;
    private final Texture texture;
    private final IntBuffer pixelBuffer;
    private final Bitmap leftBitmap, rightBitmap;
    private FullScreenRenderer renderer;

    /**
     * Initialize objects to hold reusable resources.
     *
     * @param size of one half of the output frame.
     */
    FrameCompositor(Context context, Size size)
    {
        // The size is for one half; the backing texture is twice as wide and holds both halves
        // side by side.
        width = size.getWidth();
        height = size.getHeight();
        frameBuffer = new FrameBuffer();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getHandle());
        GlUtils.checkGlError();
        // create the texture
        texture = new Texture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width * 2, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getHandle(), 0);
        // set filter parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // set wrap parameters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError();

        GlUtils.checkFramebufferStatus();

        // unbind texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // unbind the frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GlUtils.checkGlError();


        // This holds one half at a time, width times height RGBA pixels packed as ints, and is
        // reused for both reads.
        pixelBuffer = IntBuffer.allocate(width * height);
        leftBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rightBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        renderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.texture_download_fragment);
    }


    /**
     * Renders the camera texture, and the disparity texture if one is given, into the frame buffer
     * and reads back both halves.
     *
     * @param cameraTarget    the GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     * @param cameraTex       a texture handle
     * @param disparityTarget the GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     * @param disparityTex    a texture handle, or -1 for none
     * @return pair of the right half and the left half bitmaps
     */
    Pair<Bitmap, Bitmap> render(int cameraTarget, int cameraTex, int disparityTarget, int disparityTex)
    {
        {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getHandle());
            GlUtils.checkGlError();
            GlUtils.checkFramebufferStatus();
            GLES20.glViewport(0, 0, width * 2, height);
            GlUtils.checkGlError();

            renderer.prerender();

            int cameraIndex = GLES32.glGetUniformLocation(renderer.getProgram(), "cameraTex");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(cameraTarget, cameraTex);
            GLES20.glUniform1i(cameraIndex, 3);
            GlUtils.checkGlError();
            // -1 means there is no disparity texture; texture units 3 and 4 keep the camera and
            // disparity textures apart.
            if (disparityTex != -1)
            {

                int disparityIndex = GLES32.glGetUniformLocation(renderer.getProgram(), "disparityTex");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(disparityTarget, disparityTex);
                GLES20.glUniform1i(disparityIndex, 4);
                GlUtils.checkGlError();
            }

            int disparityTexIsBound = GLES32.glGetUniformLocation(renderer.getProgram(), "uDisparityTexIsBound");
            // The location is -1 when the shader has no such uniform, so the flag is only set if
            // it exists.
            if (disparityTexIsBound != -1)
            {
                GLES32.glUniform1i(disparityTexIsBound, disparityTex != -1 ? 1 : 0);
            }

            renderer.render();

            // generate two bitmaps for each half of the output surface
            pixelBuffer.rewind();
            // The left half starts at x 0 and the right half at x width; each read fills the whole
            // buffer.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            GlUtils.checkGlError();
            pixelBuffer.rewind();
            leftBitmap.copyPixelsFromBuffer(pixelBuffer);

            pixelBuffer.rewind();
            GLES20.glReadPixels(width, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            GlUtils.checkGlError();
            pixelBuffer.rewind();
            rightBitmap.copyPixelsFromBuffer(pixelBuffer);

        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);


        // The order is right then left, and both bitmaps are reused, so the next render overwrites
        // them.
        return new Pair<>(rightBitmap, leftBitmap);
    }

    /**
     * Releases the renderer, the framebuffer and the texture.
     */
    void release()
    {
        renderer.release();
        frameBuffer.release();
        texture.release();
    }
}
