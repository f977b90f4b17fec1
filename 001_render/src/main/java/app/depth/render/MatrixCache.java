package app.depth.render;

import android.opengl.Matrix;

/**
 * Matrices kept between frames, so the per-frame maths allocates none.
 */
public class MatrixCache {
  public static MatrixCache instance;

  /**
   * Filled with identity once by the constructor; writing into it changes it for every reader.
   */
  public final float[] identity = new float[16];
  /** Scratch space for a product. */
  public final float[] product = new float[16];

  public MatrixCache() {
    Matrix.setIdentityM(identity, 0);
  }
}
