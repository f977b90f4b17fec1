package com.welterex.androidsdk.sbs.video;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.qualcomm.qti.snpe.NeuralNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SbsVideoSurfaceRendererTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicReference<Thread> renderThread = new AtomicReference<>();
    private final AtomicReference<Throwable> renderError = new AtomicReference<>();
    private final CountDownLatch ready = new CountDownLatch(1);

    private final SbsVideoSurfaceRenderer.SurfaceTextureCallback onReady = surfaceTexture ->
    {
        assertNotNull(surfaceTexture);
        renderThread.set(Thread.currentThread());
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> renderError.set(e));
        ready.countDown();
    };

    /** Tells whether an EGL context is current each time a GL texture is freed. */
    @Implements(EGL14.class)
    public static class CurrentContext extends ShadowEGL14
    {
        static volatile boolean current;

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
        {
            current = context != EGL14.EGL_NO_CONTEXT;
            return true;
        }
    }

    @Implements(GLES20.class)
    public static class TextureFrees extends ShadowGLES20
    {
        static final List<Boolean> withContext = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset)
        {
            withContext.add(CurrentContext.current);
        }
    }

    /** Signals frames until done. */
    private static void drawUntil(SbsVideoSurfaceRenderer renderer, BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            renderer.setConvergence(0.1f);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void releaseAndJoin(SbsVideoSurfaceRenderer renderer) throws InterruptedException
    {
        renderer.release();
        renderThread.get().join(5000);
        assertFalse(renderThread.get().isAlive());
        assertNull(renderError.get());
    }

    @Test
    @Config(shadows = {CurrentContext.class, TextureFrees.class})
    public void rendersFramesReportsDisparityAndReleases() throws Exception
    {
        TextureFrees.withContext.clear();
        float[] figures = {Float.NaN, Float.NaN};
        SbsVideoSurfaceRenderer renderer = new SbsVideoSurfaceRenderer(context, new Surface(new SurfaceTexture(0)),
                TextureShape.LANDSCAPE, onReady, (reconvergence, std) ->
        {
            figures[0] = reconvergence;
            figures[1] = std;
        });
        assertEquals(RenderMode.GO4V, renderer.getRenderMode());
        // no frame has run yet, so both are held until the pipeline is made
        renderer.setRenderMode(RenderMode.DISPARITY);
        renderer.setGain(2f);
        assertTrue(ready.await(10, SECONDS));
        drawUntil(renderer, () -> !Float.isNaN(figures[1]));
        // Robolectric's GL reads back black halves: no shift, no spread
        assertEquals(0f, figures[0], 0f);
        assertEquals(0f, figures[1], 0f);
        assertEquals(RenderMode.DISPARITY, renderer.getRenderMode());
        renderer.setRenderMode(RenderMode.PASSTHRU);
        assertEquals(RenderMode.PASSTHRU, renderer.getRenderMode());
        renderer.setGain(0.5f);
        releaseAndJoin(renderer);
        // The textures are freed in the render thread's context, made current again after the last frame.
        assertFalse(TextureFrees.withContext.isEmpty());
        assertFalse(TextureFrees.withContext.contains(false));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void go4vRendererRunsWithoutAnalysisCallback() throws Exception
    {
        SbsVideoSurfaceRenderer renderer = new Go4vSurfaceRenderer(context, new Surface(new SurfaceTexture(0)),
                TextureShape.PORTRAIT, onReady);
        renderer.setRenderMode(RenderMode.STEREO);
        assertTrue(ready.await(10, SECONDS));
        drawUntil(renderer, () -> renderer.getRenderMode() == RenderMode.STEREO);
        // waits for the frame that made the pipeline to finish
        renderer.setConvergence(0f);
        releaseAndJoin(renderer);
    }

    @Test
    public void preloadedNetworkIsReused()
    {
        ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE.preloadNetwork(context);
        NeuralNetwork network = ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE.loadNetwork(context);
        assertNotNull(network);
        assertSame(network, ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE.loadNetwork(context));
    }

    @Test
    public void estimatorScalesInputsToTheModelAndMapsDifferences()
    {
        Bitmap left = Bitmap.createBitmap(56, 32, Bitmap.Config.ARGB_8888);
        left.eraseColor(Color.WHITE);
        Bitmap right = left.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < 32; y++)
        {
            for (int x = 28; x < 56; x++)
            {
                right.setPixel(x, y, Color.BLACK);
            }
        }
        Bitmap disparity = new DisparityEstimator(context, ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE)
                .estimate(left, right);
        assertEquals(224, disparity.getWidth());
        assertEquals(128, disparity.getHeight());
        assertEquals(Color.BLACK, disparity.getPixel(10, 64));
        assertEquals(Color.WHITE, disparity.getPixel(210, 64));
    }
}
