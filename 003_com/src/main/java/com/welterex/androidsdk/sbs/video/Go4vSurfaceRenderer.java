/*
 * Deprecated alias of SbsVideoSurfaceRenderer whose two constructors forward every argument
 * unchanged, so each instance starts the same render thread.
 */
package com.welterex.androidsdk.sbs.video;

import android.content.Context;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Deprecated; use {@link SbsVideoSurfaceRenderer} instead.
 */
@Deprecated
public class Go4vSurfaceRenderer extends SbsVideoSurfaceRenderer
{

    public Go4vSurfaceRenderer(Context context, Surface outputSurface,
                               TextureShape shape,
                               @NonNull SurfaceTextureCallback surfaceTextureCallback)
    {
        super(context, outputSurface, shape, surfaceTextureCallback);
    }

    /**
     * The four-argument form reaches the superclass, which passes null here, so both paths meet in
     * the same constructor.
     */
    public Go4vSurfaceRenderer(Context context, Surface outputSurface,
                               TextureShape shape,
                               @NonNull SurfaceTextureCallback surfaceTextureCallback,
                               @Nullable DisparityAnalysisCallback disparityAnalysisCallback)
    {
        super(context, outputSurface, shape, surfaceTextureCallback, disparityAnalysisCallback);
    }
}
