package app.depth.render;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

import com.welterex.androidsdk.core.GLTextureView;
import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.ScaleType;
import com.welterex.androidsdk.core.SurfaceTextureReadyCallback;
import com.welterex.androidsdk.display.BacklightDisableReason;
import com.welterex.androidsdk.display.BacklightEventListener;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import java.util.Set;

/**
 * A GLTextureView that draws a {@link SurfaceTexture} through {@link DepthRenderer},
 * interlaced for the Leia display when its backlight is in 3D mode.
 * Subscribe to surface events using
 * {@link #setSurfaceTextureReadyCallback(SurfaceTextureReadyCallback, QuadView.ViewLayout)}
 * and use {@link #setScaleType(ScaleType)} to specify the desired behavior.
 * <p>
 * The view renders on demand: a redraw is requested on every new frame,
 * scale change and backlight mode change.
 */
public class DepthView extends GLTextureView implements BacklightEventListener {
  public DepthRenderer renderer;

  public DepthView(Context context) {
    super(context, null);
    initialize(context);
  }


  /**
   * Any type but MATRIX discards the user matrix, so after switching back to MATRIX it must be set
   * again.
   */
  public void setScaleType(ScaleType scaleType) {
    renderer.scaleType = scaleType;
    if (scaleType != ScaleType.MATRIX) {
      renderer.userMatrix = null;
    }
    super.requestRender();
  }
  /**
   * Sets the surface texture ready to use callback
   * and the view layout of the content.
   *
   * Once you have a {@link SurfaceTexture} object
   * associated with this view's own SurfaceTexture,
   * pass that object into a video player.
   */
  public void setSurfaceTextureReadyCallback(
      @NonNull SurfaceTextureReadyCallback textureReadyCallback,
      QuadView.ViewLayout viewMode) {
    // Integer arithmetic: a 1081-pixel width gives 2162/4 = 540.
    final SurfaceTextureReadyCallback texCallback = texture -> {
      // Buffer at half the view size in each dimension
      texture.setDefaultBufferSize(
          (getWidth() * 2) / 4,
          (getHeight() * 2) / 4);
      textureReadyCallback.onSurfaceTextureReady(texture);
      // Uses super.requestRender, since this class's own requestRender always throws.
      texture.setOnFrameAvailableListener(frameTexture -> super.requestRender());
    };
    renderer.viewLayout = viewMode;
    // If the surface texture already exists, deliver it right away
    final SizedSurfaceTexture surfaceTexture = renderer.surfaceTexture;
    // Delivers at once if the texture already exists; otherwise the renderer delivers it once
    // created.
    if (surfaceTexture != null) {
      texCallback.onSurfaceTextureReady(surfaceTexture);
    }
    renderer.surfaceTextureCallback = texCallback;

  }

  /**
   * Sets the transformation matrix for this view.
   *
   * The transformation matrix maps the view's coordinate system
   * into a new one, with a new origin and scale.
   *
   * This requires {@link #setScaleType(ScaleType)}
   * to be called with a scale type of {@link ScaleType#MATRIX}.
   *
   * IMPORTANT: The matrix must only encode translate and non-negative scale.
   * Skew and perspective transformations are prohibited and throw
   * an exception if present.
   *
   * @param matrix the new transform matrix
   *
   * @see ScaleType
   */
  public void setDisplayMatrix(@NonNull Matrix matrix) {
    // Outside MATRIX mode the given matrix is ignored and any stored user matrix cleared.
    if (renderer.scaleType != ScaleType.MATRIX) {
      renderer.userMatrix = null;
    } else {
      float[] values = new float[9];
      matrix.getValues(values);
      // Tolerance 1e-6 allows float rounding; scale is checked against sign only, so zero scale is
      // accepted.
      if (Math.abs(values[Matrix.MSKEW_X] - 0.0f) > 1e-6) {
        throw new IllegalStateException("Matrix.MSKEW_X must be zero!");
      }
      if (Math.abs(values[Matrix.MSKEW_Y] - 0.0f) > 1e-6) {
        throw new IllegalStateException("Matrix.MSKEW_Y must be zero!");
      }
      if (Math.abs(values[Matrix.MPERSP_0] - 0.0f) > 1e-6) {
        throw new IllegalStateException("Matrix.MPERSP_0 must be zero!");
      }
      if (Math.abs(values[Matrix.MPERSP_1] - 0.0f) > 1e-6) {
        throw new IllegalStateException("Matrix.MPERSP_1 must be zero!");
      }
      if (Math.abs(values[Matrix.MPERSP_2] - 1.0f) > 1e-6) {
        throw new IllegalStateException("Matrix.MPERSP_2 must be 1.0f!");
      }
      if (values[Matrix.MSCALE_X] < 0.0f) {
        throw new IllegalStateException("Matrix.MSCALE_X must be a non-negative value!");
      }
      if (values[Matrix.MSCALE_Y] < 0.0f) {
        throw new IllegalStateException("Matrix.MSCALE_Y must be a non-negative value!");
      }
      // Copied so later changes to the caller's matrix do not reach the renderer.
      renderer.userMatrix = new Matrix(matrix);
    }
    super.requestRender();
  }

  @Override public void setRenderer(Renderer renderer) {
    throw new UnsupportedOperationException(
        "Custom Renderer implementations are not supported for DepthViews.");
  }

  @Override public void setRenderMode(int renderMode) {
    throw new UnsupportedOperationException("DepthView handles its own draw calls.");
  }

  /**
   * Blocked for callers; internal redraws go through super.requestRender.
   */
  @Override public void requestRender() {
    throw new UnsupportedOperationException("DepthView handles its own draw calls.");
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // In the layout editor no renderer or display manager exists, so registration is skipped.
    if (isInEditMode()) {
      return;
    }
    LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(getContext());
    if (displayManager != null) {
      displayManager.registerBacklightEventListener(this);
    }
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (isInEditMode()) {
      return;
    }
    LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(getContext());
    if (displayManager != null) {
      displayManager.deregisterBacklightEventListener(this);
    }
  }

  @Override public void onBacklightModeChanged(LeiaDisplayManager.BacklightMode newMode) {
    super.requestRender();
  }

  @Override
  public void onBacklightDisableReasonChanged(
      Set<BacklightDisableReason> backlightDisableReasons) {
    // Nop
  }

  public final void initialize(Context context) {
    if (isInEditMode()) {
      return;
    }
    super.setEGLContextClientVersion(2);
    // 8-bit RGB with no alpha, depth or stencil buffers.
    super.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
    renderer = new DepthRenderer(context);
    super.setRenderer(renderer);
    // Render on demand only
    super.setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

}
