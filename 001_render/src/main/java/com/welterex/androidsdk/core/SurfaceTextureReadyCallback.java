package com.welterex.androidsdk.core;

import android.graphics.SurfaceTexture;

/**
 * Told when a view's {@link SurfaceTexture} is ready to take frames, e.g. from a video player.
 */
public interface SurfaceTextureReadyCallback {
  /**
   * Can be called more than once with the same texture, so treat each call as a new handover.
   */
  void onSurfaceTextureReady(SurfaceTexture surfaceTexture);
}
