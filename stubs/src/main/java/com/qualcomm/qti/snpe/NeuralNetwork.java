// Stand-in for the neural-network runtime's NeuralNetwork. The real one runs a trained model on the
// device; this one runs no model: execute gives one output channel of the inputs' size, the
// per-pixel absolute difference of the mean RGB of the first two inputs (by name), so the code
// that feeds and reads the network runs.
package com.qualcomm.qti.snpe;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class NeuralNetwork
{
    public enum Runtime
    {
        GPU
    }

    private final Map<String, int[]> inputDimensions;

    NeuralNetwork(Map<String, int[]> inputDimensions)
    {
        this.inputDimensions = new TreeMap<>(inputDimensions);
    }

    public FloatTensor createFloatTensor(int... shape)
    {
        return new FloatTensor(shape);
    }

    /** Inputs are (1, height, width, 3) tensors; the output is (1, height, width, 1). */
    public Map<String, FloatTensor> execute(Map<String, FloatTensor> inputs)
    {
        FloatTensor[] pair = new FloatTensor[2];
        int i = 0;
        for (String name : inputDimensions.keySet())
        {
            if (i == 2)
            {
                break;
            }
            pair[i] = inputs.get(name);
            if (pair[i] == null)
            {
                throw new IllegalArgumentException("missing input " + name);
            }
            i++;
        }
        int[] shape = pair[0].getShape();
        FloatTensor output = new FloatTensor(1, shape[1], shape[2], 1);
        float[] a = pair[0].values(), b = pair[1].values(), out = output.values();
        for (int p = 0; p < out.length; p++)
        {
            out[p] = Math.abs(a[3 * p] + a[3 * p + 1] + a[3 * p + 2]
                    - b[3 * p] - b[3 * p + 1] - b[3 * p + 2]) / 3;
        }
        // The output name is fixed in this stub; the runtime keys outputs by the model's own
        // output layer names.
        return Collections.singletonMap("disparity", output);
    }
}
