/*
 * Runs OpenGL ES rendering for a TextureView on a dedicated HandlerThread. When the platform
 * supplies a SurfaceTexture, a task on that thread builds an EGL display, config, context and
 * window surface from the chosen client version and channel sizes. It then calls the renderer's
 * create, size and draw callbacks. Draws are queued as one shared Runnable, so repeated requests
 * collapse into one pending frame, and continuous mode posts it again after each frame. Losing the
 * texture or being detached posts a teardown that calls onSurfaceDestroyed, releases EGL, then
 * quits and joins the thread. setRenderer must come before the surface arrives, because the posted
 * tasks call the renderer directly.
 */
package com.welterex.androidsdk.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on its own thread. Once its SurfaceTexture is
 * available it makes an EGL context and a window surface on it and calls the {@link Renderer}
 * there; the renderer draws with GLES20, so it is handed no GL10 or EGLConfig (null).
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
  public static final int RENDERMODE_WHEN_DIRTY = 0;
  public static final int RENDERMODE_CONTINUOUSLY = 1;

  /** Called on the GL thread, with the view's EGL context current. */
  public interface Renderer {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    /** The surface is going; free GL objects here. */
    void onSurfaceDestroyed();

    /** Returns true when it drew a frame, which is then swapped onto the view. */
    boolean onDrawFrame(GL10 gl);
  }

  private Renderer renderer;
  /**
   * Continuous by default, so frames start without any call to setRenderMode.
   */
  private int renderMode = RENDERMODE_CONTINUOUSLY;
  private int clientVersion = 2;
  /**
   * Red, green, blue, alpha, depth and stencil bits, in the order createSurface reads them. The
   * default asks for 8-bit RGB, no alpha, a 16-bit depth buffer and no stencil.
   */
  private int[] configSizes = {8, 8, 8, 0, 16, 0};
  private HandlerThread glThread;
  private Handler glHandler;
  private EGLDisplay eglDisplay;
  private EGLContext eglContext;
  private EGLSurface eglSurface;
  /**
   * A single Runnable instance, so removeCallbacks in scheduleDraw and stopGlThread can find and
   * drop a draw that is already queued.
   */
  private final Runnable drawFrame = this::drawFrame;

  public GLTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSurfaceTextureListener(this);
  }

  public void setEGLContextClientVersion(int version) {
    clientVersion = version;
  }

  public void setEGLConfigChooser(
      int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
    configSizes = new int[] {redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
  }

  public void setRenderer(Renderer renderer) {
    if (this.renderer != null) {
      throw new IllegalStateException("setRenderer has already been called for this instance.");
    }
    this.renderer = renderer;
  }

  /** RENDERMODE_WHEN_DIRTY (0) draws only when asked; RENDERMODE_CONTINUOUSLY draws on and on. */
  public void setRenderMode(int renderMode) {
    this.renderMode = renderMode;
    scheduleDraw();
  }

  public void requestRender() {
    scheduleDraw();
  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    // The field is null again after stopGlThread, so a surface that comes back starts a new
    // thread.
    if (glThread == null) {
      glThread = new HandlerThread("GLThread");
      glThread.start();
      glHandler = new Handler(glThread.getLooper());
    }
    // All EGL and renderer work runs on the GL thread, which keeps the context current on the
    // thread that uses it.
    glHandler.post(() -> {
      createSurface(texture);
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, width, height);
      drawFrame();
    });
  }

  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    if (glHandler != null) {
      glHandler.post(() -> {
        // Skips a size change that arrives after teardown or before the surface has been made.
        if (eglSurface != null) {
          renderer.onSurfaceChanged(null, width, height);
          drawFrame();
        }
      });
    }
  }

  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    stopGlThread();
    // Returning true lets the platform release the SurfaceTexture; by then stopGlThread has joined
    // the GL thread, so EGL has let go of it.
    return true;
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
  }

  @Override protected void onDetachedFromWindow() {
    // The platform destroys the texture only after this, so the GL thread lets go of it here.
    stopGlThread();
    super.onDetachedFromWindow();
  }

  /**
   * Removing before posting keeps at most one draw queued. Before the GL thread exists, requests
   * are dropped, and the first frame comes from onSurfaceTextureAvailable.
   */
  private void scheduleDraw() {
    if (glHandler != null) {
      glHandler.removeCallbacks(drawFrame);
      glHandler.post(drawFrame);
    }
  }

  private void drawFrame() {
    if (eglSurface == null) {
      return;
    }
    // A false return skips the swap and leaves the frame already on the view.
    if (renderer.onDrawFrame(null)) {
      EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }
    // Posting again to the back of the queue lets other tasks, such as size changes or teardown,
    // run between frames.
    if (renderMode == RENDERMODE_CONTINUOUSLY) {
      scheduleDraw();
    }
  }

  private void createSurface(SurfaceTexture texture) {
    eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
      throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
    }
    // Version 2 or higher asks for an ES2-capable config. eglChooseConfig treats these sizes as
    // minimums.
    int[] attribs = {
        EGL14.EGL_RED_SIZE, configSizes[0],
        EGL14.EGL_GREEN_SIZE, configSizes[1],
        EGL14.EGL_BLUE_SIZE, configSizes[2],
        EGL14.EGL_ALPHA_SIZE, configSizes[3],
        EGL14.EGL_DEPTH_SIZE, configSizes[4],
        EGL14.EGL_STENCIL_SIZE, configSizes[5],
        EGL14.EGL_RENDERABLE_TYPE,
        clientVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
        EGL14.EGL_NONE
    };
    android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
    int[] numConfigs = new int[1];
    // Only the first matching config is asked for; a call that succeeds with zero matches is
    // treated as a failure too.
    if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)
        || numConfigs[0] == 0) {
      throw new IllegalArgumentException("No EGL config matches the requested sizes.");
    }
    eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
    eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], texture,
        new int[] {EGL14.EGL_NONE}, 0);
    // Because || stops at the first true operand, eglMakeCurrent runs only when the surface is
    // valid.
    if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE
        || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
      throw new RuntimeException("Unable to make the window surface current: " + EGL14.eglGetError());
    }
  }

  private void destroySurface() {
    if (eglSurface == null) {
      return;
    }
    // Runs while the context is still current, so the renderer can delete its GL objects in the
    // context that made them.
    renderer.onSurfaceDestroyed();
    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
        EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroySurface(eglDisplay, eglSurface);
    EGL14.eglDestroyContext(eglDisplay, eglContext);
    EGL14.eglTerminate(eglDisplay);
    // A null eglSurface makes later draw and size tasks return early and makes a second teardown
    // do nothing.
    eglSurface = null;
  }

  /** Lets the renderer free its surface on the GL thread, then ends the thread. */
  private void stopGlThread() {
    if (glThread == null) {
      return;
    }
    // Drops the queued draw and posts teardown behind any pending tasks. quitSafely still runs the
    // tasks already due, so destroySurface runs before the looper stops, and join waits for it.
    glHandler.removeCallbacks(drawFrame);
    glHandler.post(this::destroySurface);
    glThread.quitSafely();
    try {
      glThread.join();
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the fields are cleared anyway, even though the thread may
      // still be running.
      Thread.currentThread().interrupt();
    }
    glThread = null;
    glHandler = null;
  }
}
