package com.welterex.androidsdk.sbs.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Size;

import com.selvaria.mylibrary.R;
import com.welterex.androidsdk.sbs.video.glutils.FullScreenRenderer;
import com.welterex.androidsdk.sbs.video.glutils.Texture;

/**
 * Per frame: reads the two halves of a side-by-side texture back at the model's size, estimates
 * their disparity, smooths it over frames, reports it, and draws the output for the render mode.
 * Runs on a thread with a current GL context.
 */
class StereoPipeline
{
    /**
     * Weight of the previous frames in the smoothed disparity.
     */
    private static final float DISPARITY_DECAY = 0.6f;

    private final FrameCompositor frameCompositor;
    private final DisparityEstimator disparityEstimator;
    private final FullScreenRenderer renderer;
    private final FpsLogger fpsLogger = new FpsLogger("stereo pipeline");
    private Bitmap disparity;
    private Texture disparityTexture;
    private float gain = 1.0f;
    private RenderMode renderMode = RenderMode.GO4V;

    StereoPipeline(Context context, TextureShape textureShape)
    {
        ModelDef modelDef = textureShape.modelDef;
        frameCompositor = new FrameCompositor(context, new Size(modelDef.width, modelDef.height));
        disparityEstimator = new DisparityEstimator(context, modelDef);
        renderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.stereo_fragment);
    }

    void setGain(float gain)
    {
        this.gain = gain;
    }

    void setRenderMode(RenderMode renderMode)
    {
        this.renderMode = renderMode;
    }

    RenderMode getRenderMode()
    {
        return renderMode;
    }

    /**
     * @param target   GL_TEXTURE_2D
     * @param texture  the side-by-side frame
     * @param callback gets the reconvergence of the halves and the deviation of the disparity; may
     *                 be null
     * @param width    of the output
     * @param height   of the output
     */
    void render(int target, int texture, DisparityAnalysisCallback callback, int width, int height)
    {
        fpsLogger.tick();
        Pair<Bitmap, Bitmap> halves = frameCompositor.render(target, texture, GLES20.GL_TEXTURE_2D, -1);
        Bitmap left = halves.second, right = halves.first;
        Bitmap current = disparityEstimator.estimate(left, right).copy(Bitmap.Config.ARGB_8888, true);
        if (disparity == null)
        {
            disparity = current;
        } else
        {
            BitmapConverter.decayDisparityMap(disparity, DISPARITY_DECAY);
            BitmapConverter.decayDisparityMap(current, 1.0f - DISPARITY_DECAY);
            BitmapConverter.addDisparityMaps(disparity, current);
        }
        if (callback != null)
        {
            callback.onDisparityAnalysis(BitmapConverter.calculateReconvergence(left, right),
                    BitmapConverter.calculateStdDeviation(disparity));
        }
        disparityTexture = GlUtils.uploadTexture(disparity, disparityTexture);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        renderer.prerender();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, disparityTexture.getHandle());
        int program = renderer.getProgram();
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputTex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "disparityTex"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uGain"), gain);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uRenderMode"), renderMode.ordinal());
        renderer.render();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GlUtils.checkGlError();
    }

    void release()
    {
        frameCompositor.release();
        renderer.release();
        if (disparityTexture != null)
        {
            disparityTexture.release();
        }
    }
}
