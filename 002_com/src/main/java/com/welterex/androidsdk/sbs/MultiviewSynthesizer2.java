package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.dof.DofProcessor;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

/**
 * Wrapper around native calls to Leia multiview view synthesis library.
 */
public class MultiviewSynthesizer2 {

  @NonNull
  private final WeakReference<Context> contextRef;

  /**
   * The native leia multiview library, no logic, just native calls.
   */
  @NonNull
  private final ViewSynthesizer nativeLib;

  /**
   * For processing and populating disparity info to mono images.
   */
  @Nullable
  private MonoDisparityProcessorImpl monoProcessor;

  /**
   * For processing and populating disparity info to stereo images.
   */
  @NonNull
  private DisparityEstimator disparityProcessor;

  /**
   * Helper for working with MultiviewImage bitmaps
   */
  @NonNull
  private final BitmapValidator bitmapHelper;

  /**
   * Whether disparity of stereo images is estimated with the neural network.
   */
  private boolean useNeuralDisparity = true;

  /**
   * All processors share one native library instance.
   */
  public static MultiviewSynthesizer2 createMultiviewSynthesizer(@NonNull Context context) {
    NativeMultiviewLibImpl nativeLib = new NativeMultiviewLibImpl();
    DisparityEstimator stereoProc = new StereoDisparityProcessorImpl(context, nativeLib);
    MonoDisparityProcessorImpl monoDisparityProcessor = new MonoDisparityProcessorImpl(nativeLib);
    BitmapValidator bitmapValidator = new BitmapValidator(nativeLib);
    return new MultiviewSynthesizer2(context, nativeLib,
            stereoProc, monoDisparityProcessor, bitmapValidator);
  }

  @VisibleForTesting
  MultiviewSynthesizer2(
      @NonNull Context context,
      @NonNull ViewSynthesizer nativeLib,
      @NonNull DisparityEstimator disparityProcessor,
      @Nullable MonoDisparityProcessorImpl monoDisparityProcessor,
      @NonNull BitmapValidator bitmapHelper) {
    // Only a weak reference is kept, so the synthesizer does not keep an Activity alive; depth of
    // field returns null once the context is gone.
    contextRef = new WeakReference<>(context);
    this.monoProcessor = monoDisparityProcessor;
    this.disparityProcessor = disparityProcessor;
    this.nativeLib = nativeLib;
    this.bitmapHelper = bitmapHelper;
  }

  public void initializeStereoDisparityNN() {
    this.disparityProcessor.initializeStereoDisparityNN();
  }

  /**
   * In the case that disparity is already present and set on the view points, don't repopulate
   * it. But always populate the metadata as it is necessary to have.
   *
   * @param input input MultiviewImage.
   * @return output multiviewImage with updated disparity maps and disparityInfo.
   */
  public MultiviewImage populateDisparityMaps(MultiviewImage input) {
    boolean requiresDisparityMapEstimate = MultiviewImageUtil.requiresDisparityMapEstimate(input);
    boolean requiresGainConvergenceEstimate = MultiviewImageUtil.requiresGainConvergenceEstimate(input);
    // Returns the same object untouched when both disparity and gain/convergence are present.
    if (!requiresDisparityMapEstimate && !requiresGainConvergenceEstimate) return input;

    // Without a mono processor, or with more than one view, the stereo path is used even for a
    // mono image.
    if (monoProcessor == null || !MultiviewImageUtil.checkHasSingleView(input)) {
      // Values the caller supplied override those estimated by the native library; they are read
      // first, as the native call sets them on the same image.
      Float convergence = input.getConvergence();
      Float gain = input.getGain();
      MultiviewImage multiviewImageWithDisparity = disparityProcessor.populateDisparityMap(input, useNeuralDisparity, requiresDisparityMapEstimate);
      if (convergence != null) {
        multiviewImageWithDisparity.setConvergence(convergence);
      }
      if (gain != null) {
        multiviewImageWithDisparity.setGain(gain);
      }
      return multiviewImageWithDisparity;
    } else {
      return monoProcessor.populateDisparityMap(input);
    }
  }

  public MultiviewImage applyDepthOfField(MultiviewImage input) {
    // Works on a copy so the caller's view point list is not cleared below.
    MultiviewImage multiviewImageWithDoF = new MultiviewImage(input);

    // Null, zero or negative multipliers skip depth of field and return the copy unchanged.
    if (multiviewImageWithDoF.getDepthOfFieldMultiplier() != null && !(multiviewImageWithDoF.getDepthOfFieldMultiplier() <= 0)) {
        MultiviewImage multiviewImageWithDisparities = populateDisparityMaps(multiviewImageWithDoF);

        // The output reuses this image, so its view points are cleared and rebuilt from the
        // input's view points.
        multiviewImageWithDisparities.getViewPoints().clear();

        // populateDisparityMaps must have set gain and convergence; otherwise this throws.
        float gain = Objects.requireNonNull(multiviewImageWithDisparities.getGain());
        float convergence = Objects.requireNonNull(multiviewImageWithDisparities.getConvergence());
        float depthOfFieldMultiplier = Objects.requireNonNull(multiviewImageWithDisparities.getDepthOfFieldMultiplier());

        // Iterates over the caller's view points: the copy shares these objects, so disparity
        // estimated on it is set on them too. Views without disparity keep their unblurred albedo.
        for (ViewPoint viewPoint : input.getViewPoints()) {
            Bitmap finalDepthAlbedo = viewPoint.getAlbedo();
            if (depthOfFieldMultiplier > 0) {
                Context context = contextRef.get();
                // A collected context ends the whole call with null, not just this view.
                if (context == null) return null;
                // A processor is created per view at that view's size and released right after
                // use.
                DofProcessor dofProcessor = new DofProcessor(context, finalDepthAlbedo.getWidth(), finalDepthAlbedo.getHeight());
                Bitmap disparity = viewPoint.getDisparity();
                if (disparity != null) {
                    finalDepthAlbedo = dofProcessor.process(finalDepthAlbedo, disparity, gain, convergence, depthOfFieldMultiplier);
                }
                dofProcessor.release();
            }

            ViewPoint outputViewPoint = new ViewPoint(viewPoint);
            outputViewPoint.setAlbedo(finalDepthAlbedo);

            multiviewImageWithDisparities.getViewPoints().add(outputViewPoint);
        }
        // Cleared so the blur is not applied a second time by a later call.
        multiviewImageWithDisparities.setDepthOfFieldMultiplier(null);

        return multiviewImageWithDisparities;
    }

    return multiviewImageWithDoF;
  }

  /**
   * Synthesize four view points, unless the image already has at least four.
   */
  public MultiviewImage synthesizeFourViews(@NonNull MultiviewImage input) {
    // An image with four or more views is returned as is, not trimmed to four.
    if (input.getViewPoints().size() >= 4) return input;

    return synthesizeViews(input, 4);
  }

  /**
   * Synthesize eight view points, unless the image already has at least eight.
   */
  public MultiviewImage synthesizeEightViews(@NonNull MultiviewImage input) {
    if (input.getViewPoints().size() >= 8) return input;

    return synthesizeViews(input, 8);
  }

  public MultiviewImage synthesizeViews(@NonNull MultiviewImage input, int numberOfViews, boolean... interpolateThresholdEnabled) {
    // The pattern comes from the native library filling an array of the requested length.
    if (numberOfViews < 1) throw new IllegalArgumentException("Number of views cannot be less than 1.");

    float[] viewpointPattern = new float[numberOfViews];
    nativeLib.getEvenlySpacedViewpointPatternFixedFov(viewpointPattern);
    // Omitting the flag means true; only the first value is read.
    boolean _interpolateThresholdEnabled = interpolateThresholdEnabled.length == 0 || interpolateThresholdEnabled[0];

    return synthesizeViews(input, viewpointPattern, 0f, _interpolateThresholdEnabled);
  }

  /**
   * Populates provided {@link MultiviewImage} with synthesized view points. Depth of field is applied and
   * disparity is populated before the views are synthesized.
   *
   * @param input                       MultiviewImage with one or two view points, the primary one at the origin.
   * @param viewpointPatternX           Desired x coordinates of synthesized view points.
   * @param viewpointOffset             Offset to shift view points so the pattern is centered around 0.f.
   * @param interpolateThresholdEnabled Passed on to the native view synthesis.
   * @return Newly synthesized {@link MultiviewImage} with convergence 0 and gain 1.
   */
  public MultiviewImage synthesizeViews(@NonNull MultiviewImage input, float[] viewpointPatternX, float viewpointOffset, boolean interpolateThresholdEnabled) {
    if (viewpointPatternX.length < 1) throw new IllegalArgumentException("Number of views cannot be less than 1.");

    // Depth of field runs before disparity population so the blur uses the same disparity the
    // synthesis will later see. Once the context is gone it gives null, and the views are
    // synthesized without the blur.
    MultiviewImage withDepthOfField = applyDepthOfField(input);
    if (withDepthOfField != null) {
      input = withDepthOfField;
    }

    input = populateDisparityMaps(input);

    Objects.requireNonNull(bitmapHelper);
    List<ViewPoint> viewpoints = input.getViewPoints();
    // After population only one or two views are accepted; more views throw here.
    if (viewpoints.size() < 1 || viewpoints.size() > 2) {
      throw new IllegalArgumentException("We currently only support stereo or mono inputs.");
    }

    for (ViewPoint viewPoint : viewpoints) {
      if (viewPoint.getDisparity() == null) throw new IllegalArgumentException("All input views must have disparity.");
    }

    if (viewpoints.get(0).getLocation().equals(0f, 0f)) {
      input = MultiviewImageUtil.convertToARGB_8888(input);
      // The returned image replaces the input and is given convergence 0 and gain 1, the values
      // the synthesized views are built for.
      input = nativeLib.synthesizeViews(input, viewpointPatternX, viewpointOffset, interpolateThresholdEnabled);
      input.setConvergence(0f);
      input.setGain(1f);
    } else {
      throw new IllegalStateException("The primary view is expected to be at the origin");
    }
    return input;
  }

  /**
   * Synthesizes four views and returns them as a tiled bitmap.
   *
   * @return Flat bitmap.
   */
  public Bitmap toQuadBitmap(MultiviewImage input) {
    MultiviewImage multiviewImageOutput;

    /*
     * For NEURAL_2DTO3D images the albedo and disparity of view point 0 are scaled so that their
     * longer side is 2880 before synthesizeFourViews runs on a copy of the image. The synthesized
     * albedos are then scaled back to the original resolution.
     */
    if (input.getDisparitySource() == DisparitySource.NEURAL_2DTO3D) {
      // The original size is kept so the synthesized views can be scaled back to it.
      final int finalWidth = input.getViewPoints().get(0).getAlbedo().getWidth();
      final int finalHeight = input.getViewPoints().get(0).getAlbedo().getHeight();

      MultiviewImage downsizedMultiviewImage = new MultiviewImage();
      for (ViewPoint vp : input.getViewPoints()) {
        // Copies the bitmaps so the scaling below does not change the caller's image.
        Bitmap albedo = Bitmap.createBitmap(vp.getAlbedo());
        Bitmap disparity = null;
        if (vp.getDisparity() != null) {
          disparity = Bitmap.createBitmap(vp.getDisparity());
        }

        ViewPoint newViewpoint = new ViewPoint(albedo, disparity, vp.getLocation().x, vp.getLocation().y);
        downsizedMultiviewImage.getViewPoints().add(newViewpoint);
      }

      //Copy metadata
      downsizedMultiviewImage.setGain(input.getGain());
      downsizedMultiviewImage.setConvergence(input.getConvergence());
      downsizedMultiviewImage.setDisparitySource(input.getDisparitySource());
      downsizedMultiviewImage.setDepthOfFieldMultiplier(input.getDepthOfFieldMultiplier());
      downsizedMultiviewImage.setPreConvergence(input.getPreConvergence());

      final int DUAL_CAM_SCALED_LONG_SIDE = 2880;
      // Only view point 0 is scaled; with two views they then differ in size.
      downsizedMultiviewImage.getViewPoints().get(0).setAlbedo(BitmapScaler.scaleToLongerSide(
              downsizedMultiviewImage.getViewPoints().get(0).getAlbedo(), DUAL_CAM_SCALED_LONG_SIDE));
      // Assumes view point 0 has disparity; scaleToLongerSide needs a non-null bitmap.
      downsizedMultiviewImage.getViewPoints().get(0).setDisparity(BitmapScaler.scaleToLongerSide(
              downsizedMultiviewImage.getViewPoints().get(0).getDisparity(), DUAL_CAM_SCALED_LONG_SIDE));

      MultiviewImage result = synthesizeFourViews(downsizedMultiviewImage);

      for (ViewPoint vp : result.getViewPoints()) {
        vp.setAlbedo(
                Bitmap.createScaledBitmap(vp.getAlbedo(), finalWidth, finalHeight, true));
      }

      multiviewImageOutput = result;
    }
    else {
      multiviewImageOutput = synthesizeFourViews(input);
    }

    // Anything other than exactly four views, or a size different from the input, throws without a
    // message.
    if (multiviewImageOutput.getViewPoints().size() == 4) {
      // ensure no output size mismatch
      if (MultiviewImageUtil.checkSizeMatch(multiviewImageOutput, input)) {
        return toTiledBitmap(multiviewImageOutput);
      } else {
        throw new IllegalStateException();
      }
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Synthesizes eight views and returns them as a tiled bitmap.
   *
   * @return SBS Bitmap.
   */
  public Bitmap toOctBitmap(MultiviewImage input) {
    MultiviewImage multiviewImageOutput = synthesizeEightViews(input);
    if (multiviewImageOutput.getViewPoints().size() == 8) {
      return toTiledBitmap(multiviewImageOutput);
    } else {
      throw new IllegalStateException();
    }
  }

  /**
   * Converts to ARGB_8888 if not already and creates a tiled bitmap of the provided MultiviewImage. All view point albedos must be of the same size.
   *
   * @param input MultiviewImage with at least one view point.
   * @return The tiled bitmap.
   */
  public Bitmap toTiledBitmap(MultiviewImage input) {
    List<ViewPoint> viewPoints = input.getViewPoints();
    if (viewPoints.size() == 0) {
      throw new IllegalArgumentException("Number of views cannot be less than 1.");
    }

    int w = viewPoints.get(0).getAlbedo().getWidth();
    int h = viewPoints.get(0).getAlbedo().getHeight();
    for (ViewPoint mvPoint : viewPoints) {
      // All tiles must match the first view's size, since the native tiling assumes one size.
      if (mvPoint.getAlbedo().getWidth() != w || mvPoint.getAlbedo().getHeight() != h) {
        throw new IllegalArgumentException("Albedos must be of same resolution");
      }
    }

    input = MultiviewImageUtil.convertToARGB_8888(input);
    return nativeLib.toTiledBitmap(input);
  }

  public native void nativeCrash();

  public boolean isUsingNeuralDisparity() {
    return useNeuralDisparity;
  }

  public boolean setUsingNeuralDisparity(boolean useNeuralDisparity) {
    this.useNeuralDisparity = useNeuralDisparity;
    return this.useNeuralDisparity;
  }
}
