/*
 * Runs a dedicated render thread that owns a GL context on the output Surface. The constructor
 * starts it; initGl makes a SurfaceTexture and hands it to the callback, and frames from that
 * texture's producer wake the loop. Each frame, drawFrame draws the external texture through the
 * convergence shader into an offscreen FrameBufferTexture. StereoPipeline then renders from that
 * texture to the surface before buffers swap. Setters called from other threads store or forward
 * values and request a redraw, and release makes the loop free GL objects on its own thread and
 * exit.
 */
package com.welterex.androidsdk.sbs.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES32;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.selvaria.mylibrary.R;
import com.welterex.androidsdk.core.FrameBufferTexture;
import com.welterex.androidsdk.sbs.video.glutils.FullScreenRenderer;
import com.welterex.androidsdk.sbs.video.glutils.InputSurface;

import java.util.Objects;

/**
 * Convenient GL renderer for processing SBS video
 *
 */
public class SbsVideoSurfaceRenderer
{

    private final SurfaceTextureCallback surfaceTextureCallback;
    private final TextureShape textureShape;
    private final InputSurface inputSurface;
    private final Object lock = new Object();
    private final Context context;
    /**
     * Set by any signal and cleared by the loop before drawing, so several signals arriving during
     * one draw produce a single redraw.
     */
    private boolean frameAvailable;
    private boolean released;
    private SurfaceTexture surfaceTexture;
    private FullScreenRenderer fullScreenRenderer;
    private int textureId;
    private StereoPipeline stereoPipeline;
    private FrameBufferTexture frameBuffer;
    private float convergence;
    /**
     * Float.MIN_VALUE marks that no gain is waiting; any other value is applied once the pipeline
     * exists.
     */
    private float pendingGain = Float.MIN_VALUE;
    /**
     * Holds a mode set before the pipeline exists and is reset to null once drawFrame applies it.
     */
    private RenderMode renderMode;
    /**
     * Last surface size, compared each frame to decide whether the offscreen buffer must be
     * rebuilt.
     */
    private int width, height;
    private final DisparityAnalysisCallback disparityAnalysisCallback;

    public SbsVideoSurfaceRenderer(Context context, Surface surface, TextureShape textureShape,
                                   @NonNull SurfaceTextureCallback surfaceTextureCallback)
    {
        this(context, surface, textureShape, surfaceTextureCallback, null);
    }

    public SbsVideoSurfaceRenderer(Context context, Surface surface, TextureShape textureShape,
                                   @NonNull SurfaceTextureCallback surfaceTextureCallback,
                                   @Nullable DisparityAnalysisCallback disparityAnalysisCallback)
    {
        this.context = context;
        this.inputSurface = new InputSurface(surface);
        this.surfaceTextureCallback = surfaceTextureCallback;
        this.textureShape = Objects.requireNonNull(textureShape);
        this.disparityAnalysisCallback = disparityAnalysisCallback;
        // The constructor returns before any GL setup, so the SurfaceTexture reaches the callback
        // later, from this thread.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                initGl();
                SbsVideoSurfaceRenderer.runRenderLoop(SbsVideoSurfaceRenderer.this);
            }
        };
        thread.setName("go4v_renderer");
        thread.start();
    }

    @WorkerThread
    private void initGl()
    {
        inputSurface.makeCurrent();
        surfaceTexture = new SurfaceTexture(false);
        fullScreenRenderer = new FullScreenRenderer(context, R.raw.vertex, R.raw.convergence_fragment);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];

        GlUtils.checkGlError();

        width = inputSurface.getWidth();
        height = inputSurface.getHeight();

        frameBuffer = new FrameBufferTexture(width, height, false);

        surfaceTexture.setDefaultBufferSize(1000, 1000);
        surfaceTextureCallback.onSurfaceTextureReady(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(texture -> signalFrameAvailable());

        GlUtils.checkGlError();
        inputSurface.makeUnCurrent();
    }

    @WorkerThread
    private void drawFrame()
    {

        inputSurface.makeCurrent();
        // The texture is attached only for the duration of a frame and detached before the context
        // is released; updateTexImage needs it attached to latch the newest image.
        surfaceTexture.attachToGLContext(textureId);
        surfaceTexture.updateTexImage();

        int newWidth = inputSurface.getWidth();
        int newHeight = inputSurface.getHeight();
        // If the surface size changed, for example from 1920 x 1080 to 1080 x 1920, the old
        // buffers are freed and a new offscreen buffer of the new size replaces them.
        if (newWidth != width || newHeight != height)
        {
            frameBuffer.freeBuffers();
            width = newWidth;
            height = newHeight;
            frameBuffer = new FrameBufferTexture(newWidth, newHeight, false);
        }

        // Created on the first frame because it needs the current GL context. Values set earlier
        // are applied and their placeholders reset.
        if (stereoPipeline == null)
        {
            stereoPipeline = new StereoPipeline(context, textureShape);

            if (pendingGain != Float.MIN_VALUE)
            {
                stereoPipeline.setGain(pendingGain);
                pendingGain = Float.MIN_VALUE;
            }

            if (renderMode != null)
            {
                stereoPipeline.setRenderMode(renderMode);
                renderMode = null;
            }
        }

        // render the external texture into our internal texture
        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        GLES20.glViewport(0, 0, inputSurface.getWidth(), inputSurface.getHeight());
        GLES32.glClearColor(0.0f, 0.5f, 0.0f, 1.0f);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);
        fullScreenRenderer.prerender();
        // Convergence is read fresh on every frame, so a setter only needs to request a redraw.
        int convergenceLoc = GLES32.glGetUniformLocation(fullScreenRenderer.getProgram(), "uConvergence");
        GLES32.glUniform1f(convergenceLoc, convergence);
        GlUtils.checkGlError();
        fullScreenRenderer.render();
        GlUtils.checkGlError();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        FrameBufferTexture.useframebuffer(null);

        // The default framebuffer is bound again just before this call, so the pipeline reads the
        // offscreen color texture and draws toward the surface that is swapped next.
        stereoPipeline.render(GLES20.GL_TEXTURE_2D, frameBuffer.getColorTexture(), disparityAnalysisCallback, inputSurface.getWidth(), inputSurface.getHeight());

        surfaceTexture.detachFromGLContext();
        inputSurface.swapBuffers();
        inputSurface.makeUnCurrent();
    }

    private void signalFrameAvailable()
    {
        frameAvailable = true;
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }


    /**
     * Holds the lock for its whole life except inside wait(), so setters that lock it wait until a
     * frame has finished drawing.
     */
    static void runRenderLoop(SbsVideoSurfaceRenderer renderer)
    {
        Objects.requireNonNull(renderer);
        try
        {
            synchronized (renderer.lock)
            {
                while (true)
                {
                    // The loop waits only while nothing is flagged, so a signal sent before the
                    // first wait or while drawFrame is running is not lost.
                    while (!renderer.frameAvailable && !renderer.released)
                    {
                        renderer.lock.wait();
                    }

                    // When a release and a frame arrive together, the frame is drawn first and
                    // cleanup follows in the same pass.
                    if (renderer.frameAvailable)
                    {
                        renderer.frameAvailable = false;
                        renderer.drawFrame();
                    }

                    // Cleanup happens on this thread because the GL objects belong to its context,
                    // which each frame leaves uncurrent, so it is made current again here.
                    if (renderer.released)
                    {
                        renderer.inputSurface.makeCurrent();
                        if (renderer.stereoPipeline != null)
                        {
                            renderer.stereoPipeline.release();
                        }
                        if (renderer.frameBuffer != null)
                        {
                            renderer.frameBuffer.freeBuffers();
                        }
                        if (renderer.fullScreenRenderer != null)
                        {
                            renderer.fullScreenRenderer.release();
                        }
                        // The external texture name is deleted here because it was generated by
                        // initGl, not owned by the SurfaceTexture.
                        GLES20.glDeleteTextures(1, new int[]{renderer.textureId}, 0);
                        renderer.surfaceTexture.release();
                        GlUtils.checkGlError();
                        renderer.inputSurface.release();
                        return;
                    }

                }

            }
        } catch (InterruptedException e)
        {
            // An interrupt ends the thread with this exception instead of running the cleanup
            // branch.
            throw new IllegalStateException(e);
        }

    }

    /**
     * Sets the gain of the stereo pipeline.
     */
    public void setGain(float value)
    {
        // When called before the first frame, the value is stored and applied later by drawFrame;
        // the lock keeps this from running while the render thread makes or draws the pipeline.
        synchronized (lock)
        {
            if (stereoPipeline == null)
            {
                pendingGain = value;
            } else
            {
                stereoPipeline.setGain(value);
            }
        }
        signalFrameAvailable();
    }

    /**
     * Not guarded by the lock; the new value takes effect in the uniform on the next frame drawn.
     */
    public void setConvergence(float convergence)
    {
        this.convergence = convergence;
        signalFrameAvailable();
    }

    /**
     * Works like setGain: before the first frame the mode is stored, afterwards it goes straight
     * to the pipeline.
     */
    public void setRenderMode(@NonNull RenderMode renderMode)
    {
        Objects.requireNonNull(renderMode);
        synchronized (lock)
        {
            if (stereoPipeline == null)
            {
                this.renderMode = renderMode;
            } else
            {
                stereoPipeline.setRenderMode(renderMode);
            }
        }
        signalFrameAvailable();
    }

    /**
     * Reports GO4V until the first frame has created the pipeline, whatever mode is pending.
     */
    @NonNull
    public RenderMode getRenderMode()
    {
        if (stereoPipeline != null)
        {
            return stereoPipeline.getRenderMode();
        }
        return RenderMode.GO4V;
    }

    /**
     * Only flags and wakes the loop; GL objects are freed later on the render thread.
     */
    public void release()
    {
        released = true;
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    /**
     * Callback when a surface texture is ready.
     */
    public interface SurfaceTextureCallback
    {
        /**
         * Invoked on the render thread during initGl while its GL context is current.
         */
        void onSurfaceTextureReady(@NonNull SurfaceTexture surfaceTexture);
    }
}
