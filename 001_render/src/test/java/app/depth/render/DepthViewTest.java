/*
 * Robolectric tests of DepthView that read each frame from GlTrace.draws as a list of passes, each
 * either "program@fb" or "program@screen". Each test starts with no display connected, builds an
 * activity that holds the view, and gives it a surface by calling its SurfaceTexture listener
 * directly. settle then idles every looper three times, so work passed between the GL and main
 * threads finishes. The tests check which textures and passes follow from the display layout and
 * backlight mode, how scale types and a display matrix place the content, and which sharpening
 * values each display type gets.
 */
package app.depth.render;

import static com.welterex.androidsdk.display.LeiaDisplayManager.BacklightMode.MODE_2D;
import static com.welterex.androidsdk.display.LeiaDisplayManager.BacklightMode.MODE_3D;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.ScaleType;
import com.welterex.androidsdk.display.DisplayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DepthViewTest {
  private ActivityController<Activity> activity;
  private final List<SurfaceTexture> textures = new ArrayList<>();

  /**
   * Runs before each test, so a device connected in one test does not carry into the next.
   */
  @Before public void noDevice() {
    DisplayStandIn.disconnect();
  }

  @After public void close() {
    // Tests that destroy the activity themselves set the field to null, so it is not destroyed
    // twice.
    if (activity != null) activity.destroy();
  }

  private DepthView show() {
    activity = Robolectric.buildActivity(Activity.class).setup();
    DepthView view = new DepthView(activity.get());
    activity.get().setContentView(view);
    settle();
    return view;
  }

  /** Plays the platform giving the view its surface, then lets the GL and main threads run. */
  private void surface(DepthView view, int w, int h) {
    // Calls the view's listener directly, in place of the platform, at the given size.
    view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), w, h);
    settle();
  }

  private static void settle() {
    // A task run on one looper can post to another, so several rounds are needed before replies
    // between threads have all run.
    for (int i = 0; i < 3; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
  }

  private List<String> frameAfter(Runnable action) {
    // Clears the shared trace first, so the result holds only the draws caused by the action and
    // the settle after it.
    GlTrace.draws.clear();
    action.run();
    settle();
    return new ArrayList<>(GlTrace.draws);
  }

  @Test public void viewHandsOnHalfSizeTextureAndRendersByBacklight() {
    // Connects a display with the 8, 1 layout in 3D backlight mode.
    DisplayStandIn.connect(8, 1, 0.1f, 0, 0, 0);
    DisplayStandIn.setBacklightMode(MODE_3D);
    DepthView view = show();
    view.setSurfaceTextureReadyCallback(textures::add, QuadView.ViewLayout.VIEW_2x2);
    // Nothing is handed on before the view has a surface.
    assertTrue(textures.isEmpty());
    List<String> frame = frameAfter(() -> surface(view, view.getWidth(), view.getHeight()));
    SizedSurfaceTexture texture = (SizedSurfaceTexture) textures.get(0);
    // The handed-on texture is half the view in each direction, the size of one cell of the 2x2
    // layout.
    assertEquals(view.getWidth() / 2, texture.width);
    assertEquals(view.getHeight() / 2, texture.height);
    DepthRenderer r = view.renderer;
    // In 3D mode a frame has two passes: the interlace program draws into a framebuffer, then the
    // sharpen program draws onto the screen.
    assertEquals(Arrays.asList(r.interlaceProgram + "@fb", r.sharpenProgram + "@screen"), frame);

    view.setSurfaceTextureReadyCallback(textures::add, QuadView.ViewLayout.VIEW_8x1);
    // Changing the layout hands on the same texture object again, not a new one.
    assertSame(texture, textures.get(1));
    assertEquals(2, frameAfter(() -> view.getSurfaceTextureListener()
        .onSurfaceTextureSizeChanged(texture, 200, 100)).size());
    // A size change redraws both passes and stores the new width in the renderer.
    assertEquals(200, r.viewWidth);

    // In 2D backlight a frame is a single interlace pass straight to the screen, and the mode
    // change alone triggers the redraw.
    assertEquals(Arrays.asList(r.interlaceProgram + "@screen"),
        frameAfter(() -> DisplayStandIn.setBacklightMode(MODE_2D)));
    // The view refuses outside control of drawing: render requests, render modes and a second
    // renderer all throw.
    assertThrows(UnsupportedOperationException.class, view::requestRender);
    assertThrows(UnsupportedOperationException.class, () -> view.setRenderMode(0));
    assertThrows(UnsupportedOperationException.class, () -> view.setRenderer(r));

    // The surface goes and comes back: each framebuffer is freed once, in the context that made it.
    GlTrace.freed.clear();
    // Only one framebuffer existed before the surface went, so exactly one deletion is expected
    // across the loss and the new surface.
    view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
    surface(view, 200, 100);
    assertEquals(1, GlTrace.freed.size());

    activity.destroy();
    activity = null;
    // After the activity is destroyed, the renderer has dropped its texture and a backlight change
    // draws nothing.
    assertNull(r.surfaceTexture);
    assertEquals(0, frameAfter(() -> DisplayStandIn.setBacklightMode(MODE_3D)).size());
  }

  /**
   * With no display connected, a BitmapSurfaceCallback fills the texture at the bitmap's 64x32
   * size and reports each fill. A null bitmap sizes the texture back to half the view and still
   * reports once.
   */
  @Test public void bitmapCallbackFillsTextureOrClearsIt() {
    DepthView view = show();
    int[] finished = {0};
    Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
    view.setSurfaceTextureReadyCallback(
        new BitmapSurfaceCallback(bitmap, () -> finished[0]++), QuadView.ViewLayout.VIEW_2x2);
    List<String> draws = frameAfter(() -> surface(view, 400, 200));
    DepthRenderer r = view.renderer;
    // No device: the landscape 8x1 config interlaces whatever the backlight. The posted bitmap
    // makes a new frame available, which redraws.
    assertEquals(Arrays.asList(r.interlaceProgram + "@fb", r.sharpenProgram + "@screen"),
        draws.subList(0, 2));
    assertTrue(draws.size() > 2);
    SizedSurfaceTexture texture = r.surfaceTexture;
    assertEquals(64, texture.width);
    assertEquals(32, texture.height);
    // Handed on once when the surface is made and once more when it is sized.
    assertEquals(2, finished[0]);

    view.setSurfaceTextureReadyCallback(
        new BitmapSurfaceCallback(null, () -> finished[0]++), QuadView.ViewLayout.VIEW_2x2);
    settle();
    // The renderer keeps the same texture object, now resized to half the view's width.
    assertEquals(view.getWidth() / 2, texture.width);
    assertEquals(3, finished[0]);
  }

  /**
   * Sets the content's buffer size on the first handed-on texture and applies the scale type. It
   * then reads the renderer's content-to-view matrix as scale x, scale y, translate x and
   * translate y.
   */
  private void place(DepthView view, int w, int h, ScaleType type, float... expected) {
    textures.get(0).setDefaultBufferSize(w, h);
    view.setScaleType(type);
    settle();
    float[] v = new float[9];
    view.renderer.transformMatrix.getValues(v);
    assertArrayEquals(expected,
        new float[] {v[Matrix.MSCALE_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]},
        1e-4f);
  }

  @Test public void scaleTypesAndDisplayMatrixPlaceTheContent() {
    DepthView view = show();
    view.setSurfaceTextureReadyCallback(textures::add, QuadView.ViewLayout.VIEW_2x2);
    surface(view, 400, 200);
    DepthRenderer r = view.renderer;
    // Wider, then taller, than the 400x200 view: scale x, scale y, translate x, translate y.
    place(view, 800, 200, ScaleType.FILL, 0.5f, 1, 0, 0);
    // FIT_CENTER, 800x200 into 400x200: sx = 0.5 and sy = 1, so s = 0.5. The content becomes
    // 400x100, centred at ty = (200 - 100) / 2 = 50.
    place(view, 800, 200, ScaleType.FIT_CENTER, 0.5f, 0.5f, 0, 50);
    // CROP_FILL takes s = max(0.5, 1) = 1, so tx = (400 - 800) / 2 = -200 and the sides are
    // cropped.
    place(view, 800, 200, ScaleType.CROP_FILL, 1, 1, -200, 0);
    place(view, 200, 400, ScaleType.FILL, 2, 0.5f, 0, 0);
    place(view, 200, 400, ScaleType.FIT_CENTER, 0.5f, 0.5f, 150, 0);
    // 200x400: sx = 2 and sy = 0.5, so CROP_FILL uses s = 2. That gives 400x800 content with ty =
    // (200 - 800) / 2 = -300.
    place(view, 200, 400, ScaleType.CROP_FILL, 2, 2, 0, -300);
    // CROP_FIT_SQUARE: crops or fits when both aspects lie on one side of square.
    place(view, 800, 200, ScaleType.CROP_FIT_SQUARE, 1, 1, -200, 0);
    // The content is 4:1 and the view 2:1, both wider than square, and the renderer resolves this
    // case to CROP_FILL.
    assertEquals(ScaleType.CROP_FILL, r.scaleType);
    place(view, 300, 200, ScaleType.CROP_FIT_SQUARE, 1, 1, 50, 0);
    // At s = 1 the 300x200 content fits with tx = (400 - 300) / 2 = 50.
    assertEquals(ScaleType.FIT_CENTER, r.scaleType);
    // The content is taller than square and the view wider, so the type stays CROP_FIT_SQUARE. s =
    // min(400, 200) / min(200, 400) = 1, tx = (400 - 200) / 2 = 100 and ty = (200 - 400) / 2 =
    // -100.
    place(view, 200, 400, ScaleType.CROP_FIT_SQUARE, 1, 1, 100, -100);
    assertEquals(ScaleType.CROP_FIT_SQUARE, r.scaleType);

    Matrix matrix = new Matrix();
    matrix.setScale(0.5f, 0.5f);
    matrix.postTranslate(10, 20);
    view.setDisplayMatrix(matrix);
    // A display matrix is not stored unless the scale type is MATRIX.
    assertNull(r.userMatrix);
    view.setScaleType(ScaleType.MATRIX);
    view.setDisplayMatrix(matrix);
    // The matrix is reset after being set, and the 0.5 scale still expected below shows the view
    // holds its own copy.
    matrix.reset();
    place(view, 800, 200, ScaleType.MATRIX, 0.5f, 0.5f, 10, 20);
    float[] mvp = r.mvpMatrix;
    // w = 0.5 * 800 = 400 and h = 0.5 * 200 = 100. So mvp[0] = 400/400 = 1, mvp[5] = 100/200 =
    // 0.5, mvp[12] = (400 + 20)/400 - 1 = 0.05 and mvp[13] = 1 - (100 + 40)/200 = 0.3.
    assertArrayEquals(new float[] {1, 0.5f, 0.05f, 0.3f},
        new float[] {mvp[0], mvp[5], mvp[12], mvp[13]}, 1e-5f);
    view.setScaleType(ScaleType.FIT_CENTER);
    // Leaving MATRIX drops the stored matrix.
    assertNull(r.userMatrix);

    view.setScaleType(ScaleType.MATRIX);
    Matrix skew = new Matrix();
    skew.setSkew(0.1f, 0);
    Matrix perspective = new Matrix();
    perspective.setValues(new float[] {1, 0, 0, 0, 1, 0, 0.01f, 0, 1});
    Matrix mirror = new Matrix();
    mirror.setScale(-1, 1);
    for (Matrix bad : new Matrix[] {skew, perspective, mirror}) {
      // Only translation and positive scale are accepted; these three carry skew, perspective or a
      // mirroring negative scale.
      assertThrows(IllegalStateException.class, () -> view.setDisplayMatrix(bad));
    }
  }

  /**
   * Checks the display type chosen at construction, then sizes the renderer directly on the test
   * thread so it works out its sharpening.
   */
  private static Sharpening sharpeningFor(DepthView view, DisplayType type) {
    assertEquals(type, view.renderer.displayType);
    view.renderer.onSurfaceChanged(null, 400, 200);
    return view.renderer.sharpening;
  }

  @Test public void displayTypeAndSharpeningFollowTheDevice() {
    Activity context = Robolectric.buildActivity(Activity.class).get();
    // With no display connected, the type is 8x1 landscape, and the expected secondary weights and
    // normalizer share the factor f.
    Sharpening s = sharpeningFor(new DepthView(context), DisplayType.DISPLAY_8x1_LANDSCAPE);
    float f = 0.7f / 0.81f;
    assertArrayEquals(new float[] {0.1f * f, 0.03f * f, 0.03f * f, 0.03f * f}, s.secondary, 1e-5f);
    assertEquals(f, s.normalizer, 1e-5f);

    DisplayStandIn.connect(8, 1);
    s = sharpeningFor(new DepthView(context), DisplayType.DISPLAY_8x1_PORTRAIT);
    assertArrayEquals(new float[] {0.125f, 0.05f, 0.05f, 0.025f}, s.secondary, 1e-5f);
    assertEquals(1.25f, s.normalizer, 1e-5f);

    DisplayStandIn.connect(4, 4, 0.1f, 0.05f);
    s = sharpeningFor(new DepthView(context), DisplayType.DISPLAY_4x4);
    f = 1 / 0.85f;
    assertArrayEquals(new float[] {0.1f * f, 0.05f * f, 0, 0}, s.primary, 1e-5f);
    assertArrayEquals(new float[4], s.secondary, 0);
    assertEquals(2.2f, s.gamma, 0);

    DisplayStandIn.connect(3, 3);
    // A 3x3 layout maps to no display type, so building the view throws.
    assertThrows(RuntimeException.class, () -> new DepthView(context));
  }
}
