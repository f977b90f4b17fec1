/*
 * Paints a bitmap, or a transparent frame when no bitmap is set, into a SurfaceTexture once it is
 * ready, then reports completion. The ready notice can arrive on a worker thread, so
 * onSurfaceTextureReady only sizes the texture buffer and posts drawToSurface to the main looper,
 * where the actual drawing happens. Both public fields are read when the posted draw runs, not
 * when it is posted, so changes made in between take effect.
 */
package app.depth.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.SurfaceTextureReadyCallback;

public class BitmapSurfaceCallback implements SurfaceTextureReadyCallback
{
    @Nullable public Bitmap bitmap;
    @Nullable public QuadView.OnDrawFinishCallback callback;


    public BitmapSurfaceCallback(
            @Nullable Bitmap bitmap,
            @Nullable QuadView.OnDrawFinishCallback callback)
    {
        this.bitmap = bitmap;
        this.callback = callback;

    }


    @WorkerThread
    @Override
    public void onSurfaceTextureReady(SurfaceTexture surfaceTexture)
    {
        if (bitmap != null)
        {
            // Sizing the buffer to the bitmap makes the canvas locked later match its pixel size;
            // a null bitmap leaves the buffer size as it was.
            surfaceTexture.setDefaultBufferSize(bitmap.getWidth(), bitmap.getHeight());
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // The draw is posted rather than run here because drawToSurface throws on any thread but
        // the main one.
        handler.post(() -> drawToSurface(surfaceTexture));

    }

    private void drawToSurface(SurfaceTexture surfaceTexture)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("This method must be called from the main thread.");
        }

        // The texture may be released before the posted draw runs; in that case no surface is made
        // and drawing is skipped, but the callback still fires.
        boolean drawable = surfaceTexture != null && surfaceTexture.isReleased() == false;
        Surface surface = drawable ? new Surface(surfaceTexture) : null;

        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("This method must be called from the main thread.");
        }

        // A surface that is no longer valid is skipped like a released texture, still followed by
        // release and the callback.
        if(drawable && surface.isValid())

        {

            // With no bitmap the surface is cleared to fully transparent black through a hardware
            // canvas.
            if (bitmap == null)
            {
                Canvas canvas = surface.lockHardwareCanvas();
                canvas.drawARGB(0, 0, 0, 0);
                surface.unlockCanvasAndPost(canvas);

            }
            else
            {
                // The dirty rectangle spans from (0,0) to the bitmap's width and height, e.g. 0,0
                // to 1280,720 for a 1280x720 bitmap.
                Rect surfaceSize = new Rect();
                surfaceSize.right = bitmap.getWidth();
                surfaceSize.bottom = bitmap.getHeight();
                Canvas canvas = surface.lockCanvas(surfaceSize);
                // Passing a null source rectangle below scales the whole bitmap into this
                // full-canvas rectangle; a recycled bitmap is skipped but the canvas is still
                // posted.
                Rect canvasRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                //draw image into canvas and unlock to display it.
                if (!bitmap.isRecycled())
                    canvas.drawBitmap(bitmap, null, canvasRect, null);
                surface.unlockCanvasAndPost(canvas);

            }
        }
        // The Surface wrapper made here is released on every path that created one, whether or not
        // anything was drawn.
        if (surface != null)
        {
            surface.release();
        }
        if (callback != null)
        {
            callback.onDrawFinished();
        }


    }
}
