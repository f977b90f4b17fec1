/*
 * Draws frames from an external OES texture, which the SizedSurfaceTexture feeds, as a full-screen
 * quad, interlaced for multi-view displays. onSurfaceCreated builds the interlace and sharpening
 * programs and the texture. onSurfaceChanged records the view size, picks a Sharpening for the
 * display type and allocates the framebuffer, and onDrawFrame relies on both having run. Each
 * frame resolves the scale transform, picks the interlace matrix and view selection from display
 * type, backlight mode and view layout, then either draws straight to the screen (2D) or
 * interlaces into the framebuffer and sharpens that onto the screen. The ready callback is posted
 * to the main looper after creation and after every size change.
 */
package app.depth.render;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.annotation.Nullable;

import com.welterex.androidsdk.core.FrameBufferTexture;
import com.welterex.androidsdk.core.GLTextureView;
import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.R;
import com.welterex.androidsdk.core.ScaleType;
import com.welterex.androidsdk.core.SurfaceTextureReadyCallback;
import com.welterex.androidsdk.display.LeiaDisplayManager;
import com.welterex.androidsdk.display.LeiaSDK;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DepthRenderer implements GLTextureView.Renderer {
  public final Context context;
  /**
   * Detected once in the constructor and never changed; it picks the Sharpening in
   * onSurfaceChanged and the 3D interlace config in onDrawFrame.
   */
  public final DisplayType displayType;

  /**
   * Values set by {@link #onSurfaceChanged(GL10, int, int)}.
   */
  public int viewWidth;
  public int viewHeight;
  /**
   * Only assigned in onSurfaceChanged; the sharpening pass reads its primary, secondary,
   * normalizer and gamma, so a 3D frame drawn before onSurfaceChanged would fail here.
   */
  public Sharpening sharpening;

  public QuadView.ViewLayout viewLayout = QuadView.ViewLayout.VIEW_2x2;

  // Backing fields
  @Nullable
  public SizedSurfaceTexture surfaceTexture;
  /**
   * Volatile so that a callback assigned on another thread is seen by the GL thread that reads it
   * in onSurfaceCreated and onSurfaceChanged.
   */
  public volatile SurfaceTextureReadyCallback surfaceTextureCallback;
  // Scale type
  public ScaleType scaleType = ScaleType.FILL;
  /**
   * Consulted only while scaleType is MATRIX; while it is null, transformMatrix keeps whatever
   * value the last frame computed.
   */
  public Matrix userMatrix;

  /**
   * Transform state recomputed during {@link #onDrawFrame(GL10)}
   * from the current {@link ScaleType}.
   */
  public Matrix transformMatrix;
  /**
   * Starts as identity and is replaced every frame by ScaleType.convertToRenderSpace before it is
   * uploaded as uMVP.
   */
  public float[] mvpMatrix;
  /**
   * Filled by getTransformMatrix each frame and then overwritten in place with its product with
   * the cached matrix.
   */
  public float[] surfaceTransformMatrix;

  // Render state
  public FrameBufferTexture frameBuffer;
  public int oesTextureId;
  /**
   * Both program names stay -1 until onSurfaceCreated builds them from raw shader resources.
   */
  public int interlaceProgram = -1;
  public int sharpenProgram = -1;

  // Vertex position and texture coordinate buffers
  public final FloatBuffer vertexBuffer;
  public final FloatBuffer texCoordBuffer;
  /**
   * Two triangles (TL, BL, TR) and (BL, TR, BR) cover all of clip space; onDrawFrame draws them
   * with a vertex count of 6, one per pair here.
   */
  public static final float[] VERTEX_POSITIONS = {
      -1, 1,   // TL
      -1, -1,  // BL
      1, 1,    // TR
      -1, -1,  // BL
      1, 1,    // TR
      1, -1,   // BR
  };

  /**
   * Paired entry by entry with VERTEX_POSITIONS, so the first vertex (-1, 1) samples texture
   * coordinate (0, 0), and so on down both arrays.
   */
  public static final float[] TEXTURE_COORDS = {
      0, 0,  // BL
      0, 1,  // TL
      1, 0,  // BR
      0, 1,  // TL
      1, 0,  // BR
      1, 1,  // TR
  };

  public DepthRenderer(Context context) {
    this.context = context;
    displayType = DisplayType.detect(context);
    mvpMatrix = new float[] {
        1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1,
    };

    surfaceTransformMatrix = new float[16];

    // Four bytes per float, so 12 floats take 48 bytes; native byte order lets GL read the direct
    // buffer as written.
    vertexBuffer = ByteBuffer.allocateDirect(VERTEX_POSITIONS.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    texCoordBuffer = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
  }


  @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Clear to opaque black.
    GLES20.glClearColor(0.f, 0.f, 0.f, 1f);

    // Disable face culling.
    GLES20.glDisable(GL10.GL_CULL_FACE);
    GlUtils.checkGlError();

    // Build the interlacing and sharpening programs
    interlaceProgram = GlUtils.createProgram(context, R.raw.vertex_universal_integer, R.raw.fragment_universal_integer);
    sharpenProgram = GlUtils.createProgram(context, R.raw.vertex_pass2_act, R.raw.fragment_pass2_act);

    // Create the external texture for the video
    oesTextureId = GlUtils.createTexture();
    GlUtils.checkGlError();

    // Create a surface texture to write into
    surfaceTexture = new SizedSurfaceTexture(oesTextureId);
    if (surfaceTextureCallback != null) {
      // Runs on the main thread and rereads surfaceTexture when it runs, so a texture released by
      // onSurfaceDestroyed in between is not delivered.
      new Handler(Looper.getMainLooper()).post(() -> {
        SizedSurfaceTexture texture = surfaceTexture;
        if (texture != null) {
          surfaceTextureCallback.onSurfaceTextureReady(texture);
        }
      });
    }
  }

  @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
    viewWidth = width;
    viewHeight = height;
    // The default branch throws, so any display type other than the three listed fails here,
    // before a framebuffer exists.
    switch (displayType) {
      case DISPLAY_4x4: sharpening = new DisplaySharpening(context); break;
      case DISPLAY_8x1_LANDSCAPE: sharpening = new StandardSharpening(); break;
      case DISPLAY_8x1_PORTRAIT: sharpening = new StrongSharpening(); break;
      default: throw new RuntimeException("Invalid display type!");
    }
    // The previous framebuffer is freed before a new one of the new size replaces it, so a resize
    // does not leak the old GL names.
    if (frameBuffer != null) {
      frameBuffer.freeBuffers();
    }
    frameBuffer = new FrameBufferTexture(width, height);
    // Delivered again after every size change so the receiver can act on the new view size.
    if (surfaceTextureCallback != null) {
      new Handler(Looper.getMainLooper()).post(() -> {
        SizedSurfaceTexture texture = surfaceTexture;
        if (texture != null) {
          surfaceTextureCallback.onSurfaceTextureReady(texture);
        }
      });
    }
  }

  @Override public void onSurfaceDestroyed() {
    // Nulled after freeing so onSurfaceChanged in a new context does not free these names again.
    if (frameBuffer != null) {
      frameBuffer.freeBuffers();
      frameBuffer = null;
    }
    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }
  }

  /**
   * Returns false when there is no surface texture yet and true after a completed draw; GL
   * failures during the draw throw instead.
   */
  @Override public boolean onDrawFrame(GL10 gl) {
    // Nothing to draw without a surface texture
    if (surfaceTexture == null) {
      return false;
    }
    // Latch the latest frame
    surfaceTexture.updateTexImage();

    ViewportConfig vp;
    int px, py, sw, sh;
    // Get the surface texture transform and multiply it with the cached matrix.
    surfaceTexture.getTransformMatrix(surfaceTransformMatrix);
    // The cache is created lazily on first use; its product array is scratch space, and the result
    // is copied back into surfaceTransformMatrix.
    if (MatrixCache.instance == null) {
      MatrixCache.instance = new MatrixCache();
    }
    MatrixCache cache = MatrixCache.instance;
    float[] m = surfaceTransformMatrix;
    if (cache != null) {
      if (!(m.length == 16)) {
        throw new IllegalArgumentException(
            "This function expects a 4x4 matrix, represented by a float[] of length 16");
      }
      android.opengl.Matrix.multiplyMM(cache.product, 0, m, 0, cache.identity, 0);
      System.arraycopy(cache.product, 0, m, 0, 16);

      // Aspect ratios are only computed once the producer has set a non-zero size, which avoids
      // dividing by zero.
      if (surfaceTexture != null
          && surfaceTexture.width != 0
          && surfaceTexture.height != 0) {
        float surfaceAspect = surfaceTexture.width / (float) surfaceTexture.height;
        float viewAspect = (float) viewWidth / viewHeight;

        vp = new ViewportConfig();
        // The viewport covers the whole view.
        vp.origin = new Point(0, 0);
        vp.size = new Size(viewWidth, viewHeight);
        if (scaleType == ScaleType.CROP_FIT_SQUARE) {
          // The product is non-negative when both aspects lie on the same side of 1. Example:
          // surface 1.78 and view 1.5 give 0.78 × 0.5 ≥ 0, landscape, and 1.78 > 1.5, so
          // CROP_FILL. Surface 1.78 with view 0.5 gives a negative product and leaves
          // CROP_FIT_SQUARE as it is.
          double originalSample = ((double) surfaceAspect - 1) * ((double) viewAspect - 1);
          // Resolve only when media and view are on the same side of 1:1
          boolean intersects = originalSample >= 0;
          if (intersects) {
            // Overwrites the field, so later frames use the resolved type directly instead of
            // re-resolving CROP_FIT_SQUARE.
            scaleType = surfaceAspect > 1 ?
                // Landscape
                (surfaceAspect > viewAspect ? ScaleType.CROP_FILL : ScaleType.FIT_CENTER) :
                // Portrait
                (surfaceAspect > viewAspect ? ScaleType.FIT_CENTER : ScaleType.CROP_FILL);
          }
        }
      } else {
        vp = new ViewportConfig();
        vp.origin = new Point(0, 0);
        vp.size = new Size(viewWidth, viewHeight);
      }
      px = vp.origin.x;
      py = vp.origin.y;
      sw = vp.size.getWidth();
      sh = vp.size.getHeight();

      // Recompute
      if (scaleType == ScaleType.MATRIX) {
        if (userMatrix != null) {
          transformMatrix = userMatrix;
        }
      } else {
        transformMatrix = scaleType.getMatrixScreenSpace(
            viewWidth,
            viewHeight,
            surfaceTexture.width,
            surfaceTexture.height);
      }
      // Converts the screen-space transform into the matrix uploaded as uMVP.
      mvpMatrix = ScaleType.convertToRenderSpace(transformMatrix,
          viewWidth, viewHeight ,
          surfaceTexture.width, surfaceTexture.height);

      // Define the base viewport.
      GLES20.glViewport(px, py, sw, sh);
      GlUtils.checkGlErrorWithLabel("Unable to resize viewport to " + sw + "x" + sh);

      // resolution holds the viewport size and viewSize holds the view size; they are equal here
      // because the viewport always covers the whole view.
      float[] resolution = new float[] { 0, 0 };
      float[] viewSize = new float[] { 0, 0 };
      float[] interlaceVector = new float[4];
      interlaceVector[3] = 0.f / 2;
      // Indices 12 to 14 are filled per config below; the 2D case leaves them at 0.
      float[] mat = new float[] {
          1, 0, 0, 0,
          0, 1, 0, 0,
          0, 0, 1, 0,
          0, 0, 0, 0
      };
      viewSize[0] = viewWidth;
      viewSize[1] = viewHeight;
      resolution[0] = sw;
      resolution[1] = sh;
      // Without a display manager the backlight counts as 2D, so every display type except 8x1
      // landscape draws single-pass.
      LeiaDisplayManager.BacklightMode backlightMode = LeiaDisplayManager.BacklightMode.MODE_2D;
      final LeiaDisplayManager displayManager = LeiaSDK.getDisplayManager(context);
      if (displayManager != null) {
        backlightMode = displayManager.getBacklightMode();
      }

      // Default display config
      DisplayType config = (backlightMode == LeiaDisplayManager.BacklightMode.MODE_3D) ? displayType : DisplayType.DISPLAY_2D;
      // The 8x1 landscape display keeps its own config whatever the backlight mode.
      if (displayType == DisplayType.DISPLAY_8x1_LANDSCAPE) {
        config = displayType;
      }
      int viewOffset;
      int viewSkip;
      int viewsPerInput;
      float displayViewsPerInput;
      int numViews;
      // Interlace matrix and view selection per display config and view layout
      switch (config) {
        // Example: a 1280-pixel-wide viewport gives mat[12] = 1280 / 4 = 320, and mat[13] is
        // always 0.
        case DISPLAY_4x4: {
          numViews = 4;
          mat[12] = resolution[0] * 1.0f / numViews;
          mat[13] = resolution[1] * 0.0f / numViews;
          mat[14] = 0.0f;
          switch (viewLayout) {
            case VIEW_2x2:
              viewOffset = 0;
              viewSkip = 1;
              displayViewsPerInput = 2.0f;
              viewsPerInput = 1;
              break;
            case VIEW_8x1:
              viewOffset = 1;
              viewSkip = 2;
              displayViewsPerInput = 1.0f;
              viewsPerInput = 1;
              break;
            default:
              throw new IllegalStateException("Unexpected ViewLayout enum value: " + viewLayout);
          }
          break;
        }
        case DISPLAY_8x1_LANDSCAPE:
        case DISPLAY_8x1_PORTRAIT: {
          numViews = 8;
          float unitsDownWrappedViews = (config == DisplayType.DISPLAY_8x1_PORTRAIT ? -1.0f : 1.0f);
          // Example with a 1280×720 viewport: mat[12] = 1280 × 3 / 8 = 480, mat[13] = ±720 / 8 =
          // ±90 (negative for portrait), and mat[14] = 0.375.
          mat[12] = resolution[0] * 3.0f / numViews;
          mat[13] = unitsDownWrappedViews * resolution[1] / numViews;
          mat[14] = 3.0f / numViews;
          switch (viewLayout) {
            case VIEW_2x2:
              viewOffset = 2;
              viewSkip = 1;
              displayViewsPerInput = 2.0f;
              viewsPerInput = 2;
              break;
            case VIEW_8x1:
              viewOffset = 0;
              viewSkip = 1;
              displayViewsPerInput = 1.0f;
              viewsPerInput = 1;
              break;
            default:
              throw new IllegalStateException("Unexpected ViewLayout enum value: " + viewLayout);
          }
          break;
        }
        // 2D uses one view and skips none; only the starting view and the vertical texture size
        // depend on the layout.
        case DISPLAY_2D: {
          numViews = 1;
          viewsPerInput = 1;
          switch (viewLayout) {
            case VIEW_2x2:
              viewOffset = 1;
              viewSkip = 0;
              displayViewsPerInput = 2.0f;
              break;
            case VIEW_8x1:
              viewOffset = 3;
              viewSkip = 0;
              displayViewsPerInput = 1.0f;
              break;
            default:
              throw new IllegalStateException("Unexpected ViewLayout enum value: " + viewLayout);
          }
          break;
        }
        default:
          throw new IllegalStateException("Unexpected DisplayConfig enum value: " + config);
      }
      // Set program and load uniforms
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GlUtils.checkGlErrorWithLabel("Unable to clear background");

      // BEGIN INTERLACE PROGRAM
      GLES20.glUseProgram(interlaceProgram);

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GlUtils.checkGlError();
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
      GlUtils.checkGlError();

      // Points the sampler at texture unit 0, where the external texture was just bound.
      int samplerLocation = GLES20.glGetUniformLocation(interlaceProgram, "uViewMxn");
      GlUtils.checkGlErrorWithLabel("Unable to initialize renderer");
      GLES20.glUniform1i(samplerLocation, 0);
      GlUtils.checkGlError();

      GlUtils.setUniformFloat(interlaceProgram, "uNumViews", numViews);
      GlUtils.setUniformVec2(
          interlaceProgram,
          "uDisplayResolution",
          resolution);
      GlUtils.setUniformMatrix(interlaceProgram,
          "uInterlaceMatrix", mat, true);
      GLES20.glUniform4fv(
          GLES20.glGetUniformLocation(interlaceProgram, "uInterlaceVector"),
          1,
          interlaceVector,
          0);
      // glGetError reports any error still pending, not just the one from this upload, so earlier
      // unchecked uniform calls also make this throw.
      if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
        GlUtils.setUniformInt(interlaceProgram, "uViewOffset", viewOffset);
        GlUtils.setUniformInt(interlaceProgram, "uViewSkip", viewSkip);
        GlUtils.setUniformFloat(interlaceProgram, "uTexVsize", displayViewsPerInput);
        GlUtils.setUniformInt(interlaceProgram, "uDisplayViewsPerInputViews", viewsPerInput);
      } else {
        throw new RuntimeException(
            "Unable to load \"uInterlaceVector\" uniform with vec4 into program "
                + interlaceProgram);
      }

      // Prepare vertex position and texture coordinate buffers
      vertexBuffer.clear();
      vertexBuffer.put(VERTEX_POSITIONS).position(0);
      GlUtils.loadAttribute(interlaceProgram, "position", vertexBuffer, 2);

      texCoordBuffer.clear();
      texCoordBuffer.put(TEXTURE_COORDS).position(0);
      GlUtils.loadAttribute(interlaceProgram, "texCoord", texCoordBuffer, 2);

      // Uniforms for the interlace shader
      GlUtils.setUniformMatrix(interlaceProgram,
          "uMVP", mvpMatrix, false);
      GlUtils.setUniformMatrix(interlaceProgram,
          "uSurfaceTextureMat", surfaceTransformMatrix, false);
      // Execute
      GLES20.glUseProgram(interlaceProgram);
      GlUtils.checkGlErrorWithLabel("Unable to use program " + interlaceProgram);

      // Outside 2D mode, pass 1 interlaces into the framebuffer texture
      // and pass 2 sharpens that texture onto the screen.
      boolean using3DBacklight = config != DisplayType.DISPLAY_2D;

      if (using3DBacklight) {
        // Redirects pass 1 into the framebuffer texture and clears it so nothing from an earlier
        // frame survives.
        FrameBufferTexture.useframebuffer(frameBuffer);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      }
      GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
      // A GL error after the interlace draw throws in both 2D and 3D.
      if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
        // Pass 2: sharpening onto the default framebuffer
        if (using3DBacklight) {
          // Binding null switches back to the default framebuffer, so pass 2 draws to the screen.
          FrameBufferTexture.useframebuffer(null);
          GLES20.glUseProgram(sharpenProgram);

          // Bind the framebuffer texture to the sampler uniform
          GLES20.glActiveTexture(GL10.GL_TEXTURE0);
          GlUtils.checkGlError();
          // The framebuffer's colour texture is sampled as an ordinary 2D texture on unit 0,
          // taking the place of the external texture from pass 1.
          GLES20.glBindTexture(GL10.GL_TEXTURE_2D, frameBuffer.getColorTexture());
          GlUtils.checkGlError();
          samplerLocation = GLES20.glGetUniformLocation(sharpenProgram, "uViewMxn");
          GlUtils.checkGlErrorWithLabel("Unable to initialize renderer");

          GLES20.glUniform1i(samplerLocation, 0);
          GlUtils.checkGlError();
          GlUtils.setUniformFloats(sharpenProgram, "uSharpeningX", sharpening.primary);
          GlUtils.setUniformFloats(sharpenProgram, "uSharpeningY", sharpening.secondary);
          GlUtils.setUniformFloat(sharpenProgram, "uSharpeningCenter", sharpening.normalizer);
          GlUtils.setUniformFloat(sharpenProgram, "uGamma", sharpening.gamma);
          // The sharpening pass gets the full view size, whereas pass 1 got the viewport size.
          GlUtils.setUniformVec2(sharpenProgram, "uDisplayResolution",viewSize);
          // Prep buffers
          vertexBuffer.clear();
          vertexBuffer.put(VERTEX_POSITIONS).position(0);
          GlUtils.loadAttribute(sharpenProgram, "position", vertexBuffer, 2);

          // Draw the sharpening pass
          GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
          if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("Unable to run program!");
          }
        }

      } else {
        throw new RuntimeException("Unable to run program!");
      }
      return true;
    }
    throw new NullPointerException();
  }



  // A viewport: its origin and its size in view pixels.
  public static class ViewportConfig {
    public Point origin;
    public Size size;
  }
}
