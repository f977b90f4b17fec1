package com.welterex.androidsdk.core;

/**
 * Holds the types shared by the views that show multiview content.
 */
public class QuadView {
  /** Told when a frame has been drawn into a view's texture. */
  public interface OnDrawFinishCallback {
    /**
     * Takes no arguments, so which view finished must be known from the registered instance.
     */
    void onDrawFinished();
  }

  /** How the views are tiled in the content. */
  public enum ViewLayout {
    /** Four views in two rows of two. */
    VIEW_2x2,
    /** Eight views in one row. */
    VIEW_8x1
  }
}
