package com.welterex.androidsdk.photoformat;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welterex.androidsdk.h4v_jpg.AspectRatioUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single multiview image.
 * <p>
 * Holds a list of viewpoints that must share one aspect ratio, along with optional display parameters.
 */
public class MultiviewImage {
    /**
     * Bitmaps and optional depth data of the image.
     */
    @NonNull
    public final List<ViewPoint> viewPoints = new ArrayList<ViewPoint>();

    /**
     * Range -1 to 1; null means unset.
     */
    @Nullable
    public Float convergence;

    @Nullable
    public Float preConvergence;

    @Nullable
    public Float gain;

    /**
     * Never null; setDisparitySource rejects null.
     */
    public @NonNull
    DisparitySource disparitySource = DisparitySource.UNKNOWN;

    /**
     * Must be greater than 0 when set; there is no upper bound.
     */
    @Nullable
    public Float depthOfFieldMultiplier;

    /**
     * Creates an empty multiview image
     */
    public MultiviewImage() {
    }

    /**
     * Copy constructor for multiview image
     *
     * @param multiviewImage image to copy
     */
    public MultiviewImage(MultiviewImage multiviewImage) {
        // The view list is shared, not deep-copied: both images refer to the same ViewPoint
        // objects.
        viewPoints.addAll(multiviewImage.viewPoints);
        // Each value passes through its setter, so out-of-range source values throw here too.
        setGain(multiviewImage.getGain());
        setConvergence(multiviewImage.getConvergence());
        setPreConvergence(multiviewImage.getPreConvergence());
        setDepthOfFieldMultiplier(multiviewImage.getDepthOfFieldMultiplier());
        setDisparitySource(multiviewImage.getDisparitySource());
    }

    public List<ViewPoint> getViewPoints() {
        return viewPoints;
    }

    /**
     * @param _convergence number [-1.0, 1.0]
     */
    public void setConvergence(@Nullable @FloatRange(from = -1.0, to = 1.0) Float _convergence) {
        if (_convergence != null && (_convergence < -1 || _convergence > 1)) {
            throw new IllegalArgumentException("Illegal convergence value: " + _convergence);
        }
        convergence = _convergence;
    }

    @Nullable
    public Float getConvergence() {
        return convergence;
    }

    /**
     * @param _preConvergence number [-1.0, 1.0]
     */
    public void setPreConvergence(@Nullable @FloatRange(from = -1.0, to = 1.0) Float _preConvergence) {
        if (_preConvergence != null && (_preConvergence < -1 || _preConvergence > 1)) {
            throw new IllegalArgumentException("Illegal preconvergence value: " + _preConvergence);
        }
        preConvergence = _preConvergence;
    }

    @Nullable
    public Float getPreConvergence() {
        return preConvergence;
    }

    /**
     * Valid gain is greater than 0 and at most 10; null clears it.
     */
    public void setGain(@Nullable @FloatRange(from = 0.0, to = 10.0, fromInclusive = false) Float _gain) {
        if (_gain != null && (_gain <= 0 || _gain > 10)) {
            throw new IllegalArgumentException("Illegal gain value: " + _gain);
        }
        gain = _gain;
    }

    @Nullable
    public Float getGain() {
        return gain;
    }

    /**
     * @param _dof depth of field scalar, (0.0, inf) or null
     */
    public void setDepthOfFieldMultiplier(@Nullable @FloatRange(from = 0.0, fromInclusive = false) Float _dof) {
        if (_dof != null && (_dof <= 0)) {
            throw new IllegalArgumentException("Illegal depth of field value: " + _dof);
        }
        depthOfFieldMultiplier = _dof;
    }

    @Nullable
    public Float getDepthOfFieldMultiplier() {
        return depthOfFieldMultiplier;
    }

    /**
     * @param disparitySource Specifies where the fixed disparity came from for this image
     */
    public void setDisparitySource(@NonNull DisparitySource disparitySource) {
        this.disparitySource = Objects.requireNonNull(disparitySource);
    }

    @NonNull
    public DisparitySource getDisparitySource() {
        return disparitySource;
    }

    /**
     * Validates the state of the MultiviewImage, throws an exception if the state is not valid for our file formats.
     */
    public void validateFields() {
        // Image must have more than 0 views
        if (viewPoints.size() <= 0) {
            throw new IllegalStateException("Must include at least 1 view.");
        }
        // One view imagery must contain a disparity
        if (viewPoints.size() == 1 && viewPoints.get(0).getDisparity() == null) {
            // A single view needs a disparity map; two or more views may have none.
            throw new IllegalStateException("Single viewpoint image should have disparity");
        }
        // All views must contain the same aspect ratio.
        if (!AspectRatioUtil.areAspectRatiosConsistent(this)) {
            throw new IllegalStateException("All aspect ratios must match");
        }
    }
}
