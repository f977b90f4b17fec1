package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Pair;

import com.selvaria.libdisparity.StereoDisparityEstimator;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * This class is for processing stereo input images. It first estimates disparity for both views, then passes the views
 * and disparities to native lib for metadata population.
 */
public class StereoDisparityProcessorImpl implements DisparityEstimator {

    private WeakReference<Context> contextRef;
    private StereoDisparityEstimator estimator;
    private ViewSynthesizer nativeLib;
    // Future of the asynchronous initialization of the estimator
    private CompletableFuture<Void> initFuture;

    StereoDisparityProcessorImpl(Context context, ViewSynthesizer nativeLib){
        this.nativeLib = nativeLib;
        contextRef = new WeakReference<>(context);
    }

    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    @Override
    public void initializeStereoDisparityNN() {
        // Loading the network runs off the calling thread; populateDisparityMap waits on this
        // future.
        initFuture = CompletableFuture.runAsync( () -> {
            Context context = contextRef.get();
            // If the context has been collected the estimator stays null and later estimation
            // throws.
            if (context != null){
                estimator = new StereoDisparityEstimator(context);
            }
        });

    }

    /**
     * Requires the image to have two view points whose albedos have the same size.
     * Without the neural network the image is treated as Leia stereo; otherwise disparity is estimated
     * when it is missing.
     *
     * @param input input MultiviewImage.
     * @param isNNStereo whether to use the neural stereo network.
     * @param requiresDisparityMapEstimate indicates if we have disparity already or need to compute it.
     * @return output multiviewImage with updated disparity maps and disparityInfo.
     */
    @Override
    public MultiviewImage populateDisparityMap(MultiviewImage input, boolean isNNStereo, boolean requiresDisparityMapEstimate) {

      // Assumes at least two view points with equal-sized albedos; mono images throw here.
      BitmapValidator.assertSameDimensions(
              input.getViewPoints().get(0).getAlbedo(),
              input.getViewPoints().get(1).getAlbedo());

      /*
       * Leia Standard Stereo has no new disparity to compute.
       */
      if (!isNNStereo) {
          // Without the network the existing disparity is kept and only the metadata is populated.
          input.setDisparitySource(DisparitySource.LEIA_STEREO);
          nativeLib.populateDisparityInfo(input, false);
          return input;
      }

      if(requiresDisparityMapEstimate) {
          ViewPoint primary = input.getViewPoints().get(0);
          ViewPoint secondary = input.getViewPoints().get(1);
          Bitmap primaryAlbedo = primary.getAlbedo();
          Bitmap secondaryAlbedo = secondary.getAlbedo();

          final int MAX_AREA = 480 * 480;
          int w = primaryAlbedo.getWidth();
          int h = primaryAlbedo.getHeight();
          // Scales so the area is about 480*480 while keeping the aspect ratio, e.g. 1920x1080
          // gives s of about 0.33 and 640x360.
          float s = (float) Math.sqrt((float) MAX_AREA / (w * h));

          // The compound assignment truncates the float product back to int.
          w *= s;
          h *= s;
          Bitmap primaryAlbedoScaled = Bitmap.createScaledBitmap(primaryAlbedo, w, h, true);
          Bitmap secondaryAlbedoScaled = Bitmap.createScaledBitmap(secondaryAlbedo, primaryAlbedoScaled.getWidth(), primaryAlbedoScaled.getHeight(), true);

          //Here we try to ensure the albedo is in the correct orientation to work for the stereo DNN.
          DisparityOrientation disparityOrientation = DisparityOrientation.getDisparityOrientationForImage(input);

          Pair<Bitmap, Bitmap> disparityBitmaps;

          // Initialization is started lazily here if the caller never called
          // initializeStereoDisparityNN.
          if (this.initFuture == null) {
              this.initializeStereoDisparityNN();
          }

          try {
            // Blocks the caller until the network has finished loading.
            this.initFuture.get();
          } catch (InterruptedException | ExecutionException e) {
              throw new RuntimeException(e);
          }

          if(this.estimator != null) {
              switch (disparityOrientation) {
                  case REVERSE_HORIZONTAL:
                      // The network expects the left-to-right order, so the views are swapped in
                      // and the results swapped back.
                      disparityBitmaps = estimator.estimateDisparity(secondaryAlbedoScaled, primaryAlbedoScaled);
                      disparityBitmaps = new Pair<>(disparityBitmaps.second, disparityBitmaps.first);
                      break;
                  case VERTICAL:
                      // Rotating by 90 turns vertical disparity into horizontal for the network;
                      // the results are rotated back by -90.
                      disparityBitmaps = estimator.estimateDisparity(rotateBitmap(primaryAlbedoScaled, disparityOrientation.getValueInDegrees()), rotateBitmap(secondaryAlbedoScaled, disparityOrientation.getValueInDegrees()));
                      disparityBitmaps = new Pair<>(rotateBitmap(disparityBitmaps.first, -disparityOrientation.getValueInDegrees()), rotateBitmap(disparityBitmaps.second, -disparityOrientation.getValueInDegrees()));
                      break;
                  case REVERSE_VERTICAL:
                      // Combines the swap and the rotation: the order is swapped and the views are
                      // rotated by -270, then the results are rotated by 270 and swapped back.
                      disparityBitmaps = estimator.estimateDisparity(rotateBitmap(secondaryAlbedoScaled, -disparityOrientation.getValueInDegrees()), rotateBitmap(primaryAlbedoScaled, -disparityOrientation.getValueInDegrees()));
                      disparityBitmaps = new Pair<>(rotateBitmap(disparityBitmaps.second, disparityOrientation.getValueInDegrees()), rotateBitmap(disparityBitmaps.first, disparityOrientation.getValueInDegrees()));
                      break;
                  case HORIZONTAL:
                  default:
                      disparityBitmaps = estimator.estimateDisparity(primaryAlbedoScaled, secondaryAlbedoScaled);
              }

            Bitmap primaryDisparity;
            Bitmap secondaryDisparity;

            // In some cases the returned bitmap will be the same resolution as the input.
            if (disparityBitmaps.first.getHeight() != primaryAlbedoScaled.getHeight() || disparityBitmaps.first.getWidth() != primaryAlbedoScaled.getWidth()) {
                // Both disparities are scaled to the primary scaled size, which the secondary
                // albedo also shares.
                primaryDisparity = Bitmap.createScaledBitmap(disparityBitmaps.first, primaryAlbedoScaled.getWidth(), primaryAlbedoScaled.getHeight(), true);
                secondaryDisparity = Bitmap.createScaledBitmap(disparityBitmaps.second, primaryAlbedoScaled.getWidth(), primaryAlbedoScaled.getHeight(), true);
            } else {
                // Copies are taken so the stored disparities do not share memory with the
                // estimator output.
                primaryDisparity = disparityBitmaps.first.copy(Bitmap.Config.ARGB_8888, true);
                secondaryDisparity = disparityBitmaps.second.copy(Bitmap.Config.ARGB_8888, true);

            }

              BitmapValidator.assertSameDimensions(primaryAlbedoScaled, primaryDisparity);
              BitmapValidator.assertSameDimensions(secondaryAlbedoScaled, secondaryDisparity);
              if (primaryDisparity.isRecycled() || secondaryDisparity.isRecycled()) {
                throw new IllegalStateException("bitmaps recycled");
              }

              primary.setDisparity(primaryDisparity);
              secondary.setDisparity(secondaryDisparity);
              // Disparities are stored at the reduced size, not at the albedo's original size.
              input.setDisparitySource(DisparitySource.NEURAL_STEREO);
          } else {
            throw new IllegalStateException("Stereo Disparity Estimator not initialized");
          }
      }

      // Runs on both paths: after a new estimate, or when disparity was already present.
      nativeLib.populateDisparityInfo(input, true);
      return input;
    }
}
