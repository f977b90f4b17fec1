/*
 * Builds a rotated copy of a multiview image, turning each view point's location about the origin
 * and its albedo and optional disparity bitmaps by the same angle. The copy starts from
 * MultiviewImage's copy constructor with its view-point list emptied, then gets one new rotated
 * view point per input view point, in input order.
 */
package com.welterex.androidsdk.photoformat;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class MultiviewImageRotator {
    public MultiviewImage rotate(MultiviewImage input, int rotationInDegrees) {
        MultiviewImage rotatedImage = new MultiviewImage(input);

        rotatedImage.getViewPoints().clear();

        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(rotationInDegrees);

        for (ViewPoint viewPoint : input.getViewPoints()) {
            float[] location = new float[2];
            location[0] = viewPoint.getLocation().x;
            location[1] = viewPoint.getLocation().y;

            // No pivot is set, so rotation is about the origin: at 90 degrees (1, 0) maps to (0,
            // 1), and a primary view at (0, 0) stays primary.
            rotationMatrix.mapPoints(location);
            ViewPoint rotatedViewPoint = new ViewPoint(viewPoint);
            rotatedViewPoint.setLocation(location[0], location[1]);

            Bitmap albedo = viewPoint.getAlbedo();
            // The new bitmap is sized to the bounding box of the rotated rectangle, so at 90
            // degrees width and height swap; true asks for filtered sampling.
            rotatedViewPoint.setAlbedo(Bitmap.createBitmap(
                    albedo, 0, 0, albedo.getWidth(), albedo.getHeight(),
                    rotationMatrix, true));

            Bitmap disparity = viewPoint.getDisparity();
            if (disparity != null) {
                rotatedViewPoint.setDisparity(Bitmap.createBitmap(
                        disparity, 0, 0, disparity.getWidth(), disparity.getHeight(),
                        rotationMatrix, true));
            }

            rotatedImage.getViewPoints().add(rotatedViewPoint);
        }
        return rotatedImage;
    }
}
