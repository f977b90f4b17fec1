/*
 * Pairs each disparity model's input width and height with its raw model resource and loads the
 * network lazily. Each enum constant caches its own network behind its own lock, so each model is
 * built at most once per process and then reused. The first caller pays the build cost, which is
 * why preloadNetwork exists.
 */
package com.welterex.androidsdk.sbs.video;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.RawRes;

import com.selvaria.mylibrary.R;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Definition of all the input dimensions for the different network models, and loading logic.
 */
public enum ModelDef
{

    /**
     * Both constants use the same model file; only the dimensions swap, 224 wide by 128 high
     * versus 128 wide by 224 high.
     */
    DISPARITY_NN_c075ccc_LANDSCAPE(224, 128, R.raw.disp_nn_c075ccc_224_128_mobilenet_v1),
    DISPARITY_NN_c075ccc_PORTRAIT(128, 224, R.raw.disp_nn_c075ccc_224_128_mobilenet_v1),
    ;

    private static final String TAG = ModelDef.class.getSimpleName();
    /**
     * Input tensor names that DisparityEstimator must use when it fills its input map.
     */
    private static final Pair<String, String> INPUT_KEYS = new Pair<>("0", "1");

    final @RawRes
    int rawResId;
    final int width;
    final int height;

    private final Object lock = new Object();
    /**
     * Written and read only under lock, and never cleared once set.
     */
    private NeuralNetwork network;

    ModelDef(int width, int height, @RawRes int rawResId)
    {
        this.width = width;
        this.height = height;
        this.rawResId = rawResId;

    }

    /**
     * The lock makes concurrent first callers wait for a single build. The network is set to run
     * on the GPU runtime only, and both inputs get the shape {1, height, width, 3}. The
     * application context must be an Application for the cast to succeed. The stream's available()
     * value is passed as the model size, and an IOException is rethrown unchecked.
     */
    NeuralNetwork loadNetwork(Context context)
    {
        synchronized (lock)
        {
            if (network == null)
            {
                try (InputStream inputStream = context.getResources().openRawResource(rawResId))
                {
                    Map<String, int[]> inputMap = new HashMap<>();
                    inputMap.put(INPUT_KEYS.first, new int[]{1, height, width, 3});
                    inputMap.put(INPUT_KEYS.second, new int[]{1, height, width, 3});
                    network = new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
                            .setDebugEnabled(false)
                            .setRuntimeOrder(new NeuralNetwork.Runtime[]{NeuralNetwork.Runtime.GPU})
                            .setInputDimensions(inputMap)
                            .setModel(inputStream, inputStream.available())
                            .build();
                    Log.i(TAG, "go4v network loaded successfully");
                    return network;

                } catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
            return network;
        }
    }

    /**
     * Loads the neural network. This is synchronous, so call early on a background thread.
     * Subsequent calls to {@link #loadNetwork} will reuse existing instance.
     */
    public void preloadNetwork(Context context)
    {
        loadNetwork(context);
    }
}
