/*
 * Holds one view of a multiview image: a required albedo bitmap, an optional disparity bitmap and
 * a mutable location, with (0, 0) marking the primary view. The constructors and setAlbedo reject
 * a null albedo through Objects.requireNonNull, while disparity may be null. The deprecated
 * mono-disparity constructor and accessors all route to the single disparity field.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class ViewPoint {
    @NonNull
    public Bitmap albedo;

    @Nullable
    public Bitmap disparity;
    @NonNull
    public final PointF location;

    public ViewPoint(@NonNull Bitmap albedo, @Nullable Bitmap disparity, float x, float y) {
        this.albedo = Objects.requireNonNull(albedo);
        setDisparity(disparity);
        this.location = new PointF(x, y);
    }

    @Deprecated
    public ViewPoint(@NonNull Bitmap albedo, @Nullable Bitmap disparity, @Nullable Bitmap deprecatedMonoDisparity, float x, float y) {
        this.albedo = Objects.requireNonNull(albedo);
        // Only one of the two disparity arguments may be given. Passing both throws, and passing
        // neither leaves disparity null.
        if (disparity != null && deprecatedMonoDisparity != null) {
            throw new IllegalStateException("Monodisparity is deprecated");
        }
        if (disparity != null) {
            setDisparity(disparity);
        } else {
            setDisparity(deprecatedMonoDisparity);
        }
        this.location = new PointF(x, y);

    }

    public ViewPoint(ViewPoint viewPoint) {
        // The location is copied into a new PointF, but the albedo and disparity Bitmap objects
        // are shared with the source view point.
        this(viewPoint.getAlbedo(), viewPoint.getDisparity(), viewPoint.getLocation().x, viewPoint.getLocation().y);
    }

    public boolean isPrimaryView() {
        // The float comparison is exact, so (0.0001, 0) does not count as the primary view.
        return location.x == 0 && location.y == 0;
    }

    /**
     * Returns the live PointF, so changing its fields moves this view point.
     */
    public PointF getLocation() {
        return location;
    }

    public void setXLocation(float x) {
        location.x = x;
    }

    public void setYLocation(float y) {
        location.y = y;
    }

    public void setLocation(float x, float y) {
        location.x = x;
        location.y = y;
    }

    @NonNull
    public Bitmap getAlbedo() {
        return albedo;
    }

    public void setAlbedo(@NonNull Bitmap albedo) {
        this.albedo = Objects.requireNonNull(albedo);
    }

    @Deprecated
    @Nullable
    public Bitmap getMonoDisparity() {
        return getDisparity();
    }

    @Nullable
    public Bitmap getDisparity() {
        return disparity;
    }

    public void setDisparity(@Nullable Bitmap disparity) {
        this.disparity = disparity;
    }

    @Deprecated
    public void setMonoDisparity(@Nullable Bitmap monoDisparity) {
        setDisparity(monoDisparity);
    }
}
