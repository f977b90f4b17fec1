package com.welterex.androidsdk.core;

import android.graphics.Matrix;

/**
 * How content is placed in a view.
 */
public enum ScaleType {
  /** Stretches the content over the whole view. */
  FILL,
  /** Scales the content to fit inside the view, centred. */
  FIT_CENTER,
  /** Scales the content to cover the view, centred; the overflow is cropped. */
  CROP_FILL,
  /**
   * Crops or fits as the renderer decides from the two aspects; left unresolved, it fits the
   * content's central square into the view.
   */
  CROP_FIT_SQUARE,
  /** Places the content with the matrix given to the view. */
  MATRIX;

  /**
   * The matrix that maps content pixels to view pixels for this type; identity for MATRIX.
   */
  public Matrix getMatrixScreenSpace(int viewW, int viewH, int contentW, int contentH) {
    // Per-axis factors; a zero content size gives infinite or NaN scales.
    float sx = viewW / (float) contentW;
    float sy = viewH / (float) contentH;
    float s;
    Matrix matrix = new Matrix();
    switch (this) {
      case FILL:
        matrix.setScale(sx, sy);
        return matrix;
      case FIT_CENTER:
        // Smaller factor fits: 800x200 content in a 400x200 view gives s 0.5 and a translation of
        // (0, 50).
        s = Math.min(sx, sy);
        break;
      case CROP_FILL:
        // Larger factor covers: the same case gives s 1 and x -200, cropping 200 px on each side.
        s = Math.max(sx, sy);
        break;
      case CROP_FIT_SQUARE:
        // Matches the shorter sides: 200x400 content in 400x200 gives s 1 and a translation of
        // (100, -100).
        s = Math.min(viewW, viewH) / (float) Math.min(contentW, contentH);
        break;
      // MATRIX stays identity here.
      default:
        return matrix;
    }
    matrix.setScale(s, s);
    matrix.postTranslate((viewW - contentW * s) / 2, (viewH - contentH * s) / 2);
    return matrix;
  }

  /**
   * Turns a content-to-view matrix (translate and scale; null for identity) into the column-major
   * MVP that moves the full-screen quad, whose top-left vertex carries the content's top-left
   * corner, onto the content's place in clip space.
   */
  public static float[] convertToRenderSpace(
      Matrix matrix, int viewW, int viewH, int contentW, int contentH) {
    float[] v = new float[9];
    (matrix != null ? matrix : new Matrix()).getValues(v);
    // Only scale and translation are read; any skew or perspective terms are dropped.
    float w = v[Matrix.MSCALE_X] * contentW;
    float h = v[Matrix.MSCALE_Y] * contentH;
    float[] mvp = new float[16];
    mvp[0] = w / viewW;
    mvp[5] = h / viewH;
    mvp[10] = 1;
    // For scale 0.5 and translate (10, 20), with 800x200 content in a 400x200 view: x = (400 + 20)
    // / 400 - 1 = 0.05 and y = 1 - (100 + 40) / 200 = 0.3. Y is flipped because view y runs down.
    mvp[12] = (w + 2 * v[Matrix.MTRANS_X]) / viewW - 1;
    mvp[13] = 1 - (h + 2 * v[Matrix.MTRANS_Y]) / viewH;
    mvp[15] = 1;
    return mvp;
  }
}
