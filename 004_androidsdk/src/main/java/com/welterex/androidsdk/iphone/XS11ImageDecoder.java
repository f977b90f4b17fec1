/*
 * Detects a JPEG that carries a second image near its end, and returns a one-view MultiviewImage
 * pairing the main bitmap with that image as albedo. getFileType and unsafeDecode both call
 * findEmbeddedBitmap, so detection costs a full decode of the embedded image.
 */
package com.welterex.androidsdk.iphone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welterex.androidsdk.photoformat.BitmapUtil;
import com.welterex.androidsdk.photoformat.MultiviewFileType;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.MultiviewImageDecoder;
import com.welterex.androidsdk.photoformat.ViewPoint;

public class XS11ImageDecoder extends MultiviewImageDecoder {

  /**
   * Matched from its first element while the data is read backwards, so these bytes appear in
   * reverse order in the file.
   */
  public static final byte[] signatureBytes = {
      (byte) 0x4D,
      (byte) 0x4D,
      (byte) 0x00,
      (byte) 0x46,
      (byte) 0x50,
      (byte) 0x4D,
      (byte) 0x2C};
  /**
   * Prepended to the copied trailing bytes so BitmapFactory can decode them as a complete image.
   */
  public static final byte[] jpegHeaderBytes = {
      (byte) 0xFF,
      (byte) 0xD8,
      (byte) 0xFF,
      (byte) 0xE0,
      (byte) 0x00,
      (byte) 0x10,
      (byte) 0x4A,
      (byte) 0x46,
      (byte) 0x49,
      (byte) 0x46,
      (byte) 0x00,
      (byte) 0x01,
      (byte) 0x01,
      (byte) 0x00,
      (byte) 0x00,
      (byte) 0x01,
      (byte) 0x00,
      (byte) 0x01,
      (byte) 0x00,
      (byte) 0x00,
      (byte) 0xFF,
      (byte) 0xDB};

  @Override
  public @Nullable
  MultiviewFileType getFileType(@NonNull byte[] imageData) {
    Bitmap albedo = findEmbeddedBitmap(imageData);
    return albedo != null ? MultiviewFileType.IPHONE_XS11_MONO : null;
  }

  @Override
  public @Nullable
  MultiviewImage unsafeDecode(@NonNull byte[] imageData, int outputNumPixels) {
    Bitmap albedo = findEmbeddedBitmap(imageData);
    if (albedo != null) {
      MultiviewImage image = new MultiviewImage();

      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      // The bounds pass always runs, but when outputNumPixels is 0 or less the sample size keeps
      // its default.
      BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
      if (outputNumPixels > 0) {
        opts.inSampleSize = getDecodeScalar(opts.outWidth * opts.outHeight, outputNumPixels);
      }
      opts.inJustDecodeBounds = false;
      Bitmap bmp = BitmapUtil.rescaleForResolution(BitmapFactory
          .decodeByteArray(imageData, 0, imageData.length, opts), outputNumPixels);

      image.getViewPoints().add(new ViewPoint(bmp, albedo, 0, 0));
      return image;
    } else {
      return null;
    }
  }

  // scans backwards for the signature and decodes the JPEG data that follows it
  public final Bitmap findEmbeddedBitmap(byte[] imageData) {
    int index = imageData.length - 1;
    int signatureIndex = 0;
    // Limits the search to the last 1,000,000 bytes; for example, 2,000,000 bytes gives minIndex
    // 999,999.
    int minIndex = Math.max(index - 1000000, 0);
    while (index > minIndex) {
      if (imageData[index] == signatureBytes[signatureIndex]) {
        signatureIndex++;
        if (signatureIndex == signatureBytes.length) {
          // index sits at the lowest signature byte, and the data starts 7 + 38 bytes later. With
          // a match at 1,500,000 in 2,000,000 bytes, copying starts at 1,500,045, jpegLength is
          // 499,955 and the buffer holds 499,977 bytes.
          index += signatureBytes.length + 38;
          int jpegLength = (imageData.length - index);
          byte[] jpegBytes = new byte[jpegLength + jpegHeaderBytes.length];
          System.arraycopy(jpegHeaderBytes, 0, jpegBytes, 0, jpegHeaderBytes.length);
          System.arraycopy(imageData, index, jpegBytes, jpegHeaderBytes.length, jpegLength);
          return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        }
      } else {
        signatureIndex = 0;
      }
      index--;
    }
    // No signature in the window gives null, which getFileType reports as not this file type.
    return null;
  }
}
