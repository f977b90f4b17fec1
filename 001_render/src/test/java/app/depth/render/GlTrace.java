package app.depth.render;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records each draw as "program@screen" or "program@fb", so a test can follow the passes of a frame. */
@Implements(GLES20.class)
public class GlTrace extends ShadowGLES20 {
  /**
   * Copy-on-write lists, because GL calls arrive on the GL thread while the test reads from its
   * own thread.
   */
  static final List<String> draws = new CopyOnWriteArrayList<>();
  static volatile int program, framebuffer;

  @Implementation protected static void glUseProgram(int p) {
    program = p;
  }

  @Implementation protected static void glBindFramebuffer(int target, int fb) {
    framebuffer = fb;
  }

  /** Framebuffer names in the order they are freed. */
  static final List<Integer> freed = new CopyOnWriteArrayList<>();

  @Implementation protected static void glDeleteFramebuffers(int n, int[] names, int offset) {
    // Records only the first name of each call.
    freed.add(names[offset]);
  }

  @Implementation protected static void glDrawArrays(int mode, int first, int count) {
    // Only framebuffer 0 counts as the screen; any other name is reported as fb.
    draws.add(program + (framebuffer == 0 ? "@screen" : "@fb"));
  }
}
