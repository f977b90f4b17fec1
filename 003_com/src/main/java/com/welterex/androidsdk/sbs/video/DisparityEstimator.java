/*
 * Runs a disparity network synchronously on a stereo bitmap pair. The constructor gets the network
 * from the ModelDef and allocates buffers, tensors and an output bitmap that are reused on every
 * call. estimate scales or copies both images to the model size. It flattens each into the
 * matching input tensor through writeInput, runs the network, and turns the single output tensor
 * back into a bitmap. The network can be shared with other estimators built from the same
 * ModelDef, so only its execution is serialized.
 */
package com.welterex.androidsdk.sbs.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Synchronous class for estimating disparity between a pair of images using a neural network.
 */
class DisparityEstimator
{
    private final NeuralNetwork network;

    /**
     * Sized for one model frame: three floats per pixel for input and one for output, so 224 x 128
     * gives 86016 and 28672.
     */
    private final float[] inputBuffer, outputBuffer;
    private final Bitmap outputBitmap;
    /**
     * Keys "0" and "1" match the input names ModelDef registers, and both use the NHWC shape {1,
     * height, width, 3} declared there.
     */
    private final Map<String, FloatTensor> inputTensors;
    private final ModelDef modelDef;

    DisparityEstimator(Context context, ModelDef modelDef)
    {
        this.modelDef = modelDef;
        network = modelDef.loadNetwork(context);
        // loadNetwork either returns a built network or throws, so this check stops construction
        // if null ever comes back.
        Objects.requireNonNull(network);
        int size = modelDef.width * modelDef.height;
        inputBuffer = new float[size * 3];
        outputBuffer = new float[size];
        outputBitmap = Bitmap.createBitmap(modelDef.width, modelDef.height, Bitmap.Config.ARGB_8888);
        Map<String, FloatTensor> tensors = new ArrayMap<>();
        tensors.put("0", network.createFloatTensor(new int[]{1, modelDef.height, modelDef.width, 3}));
        tensors.put("1", network.createFloatTensor(new int[]{1, modelDef.height, modelDef.width, 3}));
        inputTensors = Collections.unmodifiableMap(tensors);
    }

    /**
     * Converts the bitmap into the shared inputBuffer and writes it to the tensor. The buffer is
     * overwritten on each call, so each tensor must be written before the next bitmap is
     * converted.
     */
    private void writeInput(Bitmap bitmap, FloatTensor tensor)
    {
        if (bitmap.getWidth() != modelDef.width || bitmap.getHeight() != modelDef.height)
        {
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, modelDef.width, modelDef.height, true);
            BitmapConverter.convertBitmapToFloatArray(resized, inputBuffer);
            resized.recycle();
        } else
        {
            BitmapConverter.convertBitmapToFloatArray(bitmap, inputBuffer);
        }

        // The count comes from the bitmap passed in. estimate always passes model-sized bitmaps,
        // so for 224 x 128 it is 86016 floats written from position 0.
        tensor.write(inputBuffer, 0, bitmap.getWidth() * bitmap.getHeight() * 3, new int[]{0});
    }

    Bitmap estimate(Bitmap left, Bitmap right)
    {
        Bitmap mutableLeft, mutableRight;
        // Only the left image's size decides the branch; the right image is copied or scaled the
        // same way on the assumption that both images match.
        if (left.getWidth() == modelDef.width && left.getHeight() == modelDef.height)
        {
            mutableLeft = left.copy(Bitmap.Config.ARGB_8888, true);
            mutableRight = right.copy(Bitmap.Config.ARGB_8888, true);
        } else
        {
            mutableLeft = Bitmap.createScaledBitmap(left, modelDef.width, modelDef.height, true);
            mutableRight = Bitmap.createScaledBitmap(right, modelDef.width, modelDef.height, true);
        }
        if (network == null)
        {
            return null;
        }

        writeInput(mutableLeft, inputTensors.get("0"));
        writeInput(mutableRight, inputTensors.get("1"));
        Map<String, FloatTensor> outputs = null;


        // Execution locks on the network object, which ModelDef caches per model, so estimators
        // sharing a model cannot run it at the same time.
        synchronized (network)
        {
            outputs = network.execute(inputTensors);
        }

        if (outputs.size() == 1)
        {
            FloatTensor floatTensor = outputs.values().iterator().next();
            // Reads one float per output pixel, for example 28672 for 224 x 128, which matches
            // outputBuffer's length.
            floatTensor.read(outputBuffer, 0, outputBitmap.getWidth() * outputBitmap.getHeight(), new int[]{0});
            BitmapConverter.convertFloatArrayToBitmap(outputBuffer, outputBitmap);

            try
            {
                // A failure to release the output tensor is only logged, and the result is still
                // returned.
                floatTensor.release();

            } catch (IllegalStateException e)
            {
                Log.w("DisparityEstimator", e);
            }

            // copy so the caller does not share the reused output bitmap
            return outputBitmap.copy(Bitmap.Config.ARGB_8888, false);

        } else
        {
            // only single-output networks are supported
            throw new RuntimeException();
        }
    }
}
