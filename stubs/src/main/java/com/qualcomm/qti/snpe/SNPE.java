// Stand-in for the neural-network runtime's SNPE entry class: its NeuralNetworkBuilder, with the
// setters the project calls, reads the model and builds the stand-in NeuralNetwork.
package com.qualcomm.qti.snpe;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class SNPE
{
    private SNPE()
    {
    }

    public static class NeuralNetworkBuilder
    {
        private Map<String, int[]> inputDimensions = new HashMap<>();
        private byte[] model;

        public NeuralNetworkBuilder(Application application)
        {
        }

        public NeuralNetworkBuilder setDebugEnabled(boolean debugEnabled)
        {
            return this;
        }

        /**
         * The order is ignored in this stub; the runtime's builder tries the listed runtimes in
         * turn.
         */
        public NeuralNetworkBuilder setRuntimeOrder(NeuralNetwork.Runtime... runtimes)
        {
            return this;
        }

        public NeuralNetworkBuilder setInputDimensions(Map<String, int[]> inputDimensions)
        {
            this.inputDimensions = new HashMap<>(inputDimensions);
            return this;
        }

        /** Reads up to size bytes of the model; the stand-in keeps them but cannot run them. */
        public NeuralNetworkBuilder setModel(InputStream inputStream, int size) throws IOException
        {
            model = inputStream.readNBytes(size);
            return this;
        }

        public NeuralNetwork build()
        {
            if (model == null || inputDimensions.size() < 2)
            {
                throw new IllegalStateException("model and two input dimensions required");
            }
            return new NeuralNetwork(inputDimensions);
        }
    }
}
