/*
 * Decodes a JPEG with XMP metadata into a MultiviewImage holding a main view and an albedo view.
 * getFileType checks only the version properties. unsafeDecode parses the XMP, decodes each bitmap
 * with a bounds pass and then a subsampled pass, and rescales each with scaleBitmapToPixels. It
 * then copies gain, convergence, depth of field and rotation into the result.
 */
package com.welterex.androidsdk.h4v_jpg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.welterex.androidsdk.extended_xmp.ExtendedXmpDecoder;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class H4vXmpJpegDecoder extends MultiviewImageDecoder {

  /**
   * Namespace used by every property lookup; each XmpPropertyKey xmpName is resolved inside it.
   */
  private static final String XMP_DOMAIN = "http://ns.welterex.com/photos/1.0/image/";

  @Override
  public @Nullable MultiviewFileType getFileType(@NonNull byte[] imageData) {
    try (InputStream inputStream = new ByteArrayInputStream(imageData)) {
      XMPMeta meta = new ExtendedXmpDecoder().extractXMPMeta(inputStream, false);
      if (meta == null) {
        return null;
      }
      Integer major = meta.getPropertyInteger(XMP_DOMAIN, XmpPropertyKey.MAJOR_VERSION.xmpName);
      Integer minor = meta.getPropertyInteger(XMP_DOMAIN, XmpPropertyKey.MINOR_VERSION.xmpName);
      // Both version properties must exist, and any major version of 2 or below is accepted
      // whatever the minor version; anything else yields null.
      if (major != null && minor != null && major <= 2) {
        return MultiviewFileType.H4V_XMP;
      }
      return null;
    } catch (XMPException e) {
      // unreadable XMP means this is not an H4V file
      return null;
    } catch (IOException e) {
      // Unreadable XMP counts as "not this format", but I/O failures are rethrown unchecked
      // instead.
      throw new RuntimeException(e);
    }
  }

  @Override
  public @Nullable MultiviewImage unsafeDecode(@NonNull byte[] imageData, int outputNumPixels) {
    MultiviewImage multiviewImage = new MultiviewImage();
    try {
      try (InputStream inputStream = new ByteArrayInputStream(imageData)) {
        ExtendedXmpDecoder xmpDecoder = new ExtendedXmpDecoder();
        // The XMP is parsed from the same stream that later feeds BitmapFactory, so the stream
        // must be rewound before each bitmap decode.
        XMPMeta meta = xmpDecoder.extractXMPMeta(inputStream, true);
        if (meta == null) {
          return null;
        }
        int major =
            meta.getPropertyInteger(XMP_DOMAIN, XmpPropertyKey.MAJOR_VERSION.xmpName);
        if (major > 2) {
          Log.i("H4vXmpJpegDecoder", "Unable to decode incompatible H4V file.");
          return null;
        }
        // if a pixel limit is set, use that as a target
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (outputNumPixels > 0) {
          opts.inJustDecodeBounds = true;
          // Rewinds to the first byte, because the XMP parse has already consumed the stream.
          inputStream.reset();
          BitmapFactory.decodeStream(inputStream, null, opts);
          // The bounds-only pass reads the dimensions without allocating pixels, so the sample
          // size can shrink the real decode toward outputNumPixels.
          opts.inSampleSize = getDecodeScalar(opts.outWidth * opts.outHeight, outputNumPixels);
          opts.inJustDecodeBounds = false;
        }
        // decode full image
        inputStream.reset();
        // After subsampling, the bitmap is rescaled to about outputNumPixels pixels.
        Bitmap fullImage = scaleBitmapToPixels(BitmapFactory.decodeStream(inputStream, null, opts),
            outputNumPixels);
        multiviewImage.getViewPoints().add(new ViewPoint(fullImage, null, 0, 0));
        // check for albedo
        byte[] base64 = meta
            .getPropertyBase64(XMP_DOMAIN, XmpPropertyKey.RIGHT_ALBEDO.xmpName);
        // An image without the albedo property yields null, discarding the main bitmap just
        // decoded.
        if (base64 == null) {
          return null;
        }
        opts = new BitmapFactory.Options();
        if (outputNumPixels > 0) {
          opts.inJustDecodeBounds = true;
          // The albedo is a separate image stored as base64 in the XMP, so it gets its own bounds
          // pass; its size may differ from the main image.
          BitmapFactory.decodeByteArray(base64, 0, base64.length, opts);
          opts.inSampleSize = getDecodeScalar(opts.outWidth * opts.outHeight, outputNumPixels);
          opts.inJustDecodeBounds = false;
        }
        Bitmap albedo = scaleBitmapToPixels(
            BitmapFactory.decodeByteArray(base64, 0, base64.length, opts),
            outputNumPixels);
        multiviewImage.getViewPoints().add(new ViewPoint(albedo, null, 1, 0));
        Double gain = meta.getPropertyDouble(XMP_DOMAIN, XmpPropertyKey.GAIN.xmpName);
        // Each optional setting is copied only when present, otherwise MultiviewImage keeps its
        // own value.
        if (gain != null) {
          multiviewImage.setGain((float) gain.doubleValue());
        }
        Double convergence = meta
            .getPropertyDouble(XMP_DOMAIN, XmpPropertyKey.CONVERGENCE.xmpName);
        if (convergence != null) {
          multiviewImage.setConvergence((float) convergence.doubleValue());
        }
        Double dof = meta
            .getPropertyDouble(XMP_DOMAIN, XmpPropertyKey.DEPTH_OF_FIELD.xmpName);
        if (dof != null) {
          multiviewImage.setDepthOfFieldMultiplier((float) dof.doubleValue());
        }

        Integer rotation = meta
            .getPropertyInteger(XMP_DOMAIN, XmpPropertyKey.ROTATION.xmpName);
        if (rotation != null) {
          Matrix rotMatrix = new Matrix();
          // Rotation in degrees about the origin, applied to view locations rather than pixels;
          // for example, 90 maps (1, 0) to about (0, 1) and leaves (0, 0) unchanged.
          rotMatrix.setRotate(rotation);
          for (ViewPoint view : multiviewImage.getViewPoints()) {
            final float[] pointArray = {view.getLocation().x, view.getLocation().y};
            rotMatrix.mapPoints(pointArray);
            view.setXLocation(pointArray[0]);
            view.setYLocation(pointArray[1]);
          }
        }
        // Runs only after both views are added and rotated, and validateFields checks the result
        // before it is returned.
        AspectRatioUtil.unifyAspectRatios(multiviewImage);

        multiviewImage.validateFields();
        return multiviewImage;
      }
    } catch (IOException | XMPException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Keeps the aspect ratio while making width times height about maxPixels, and the factor may
   * exceed 1 and enlarge. For example, 4000x3000 with maxPixels 3,000,000 gives scale sqrt(0.25) =
   * 0.5 and a 2000x1500 bitmap. A non-positive limit returns the input unchanged.
   */
  public final Bitmap scaleBitmapToPixels(Bitmap data, int maxPixels) {
    if (maxPixels <= 0) {
      return data;
    }
    float scale = (float) Math.sqrt((float) maxPixels / (data.getWidth() * data.getHeight()));
    return Bitmap.createScaledBitmap(data, Math.round(scale * data.getWidth()),
        Math.round(scale * data.getHeight()), true);
  }
}
