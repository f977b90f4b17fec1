// Stand-in for the neural-network runtime's FloatTensor: a float tensor of a fixed shape, held in
// memory. Only the members the project calls.
package com.qualcomm.qti.snpe;

public class FloatTensor
{
    private final int[] shape;
    private float[] data;

    FloatTensor(int... shape)
    {
        this.shape = shape.clone();
        int size = 1;
        for (int dimension : shape)
        {
            size *= dimension;
        }
        data = new float[size];
    }

    int[] getShape()
    {
        return shape.clone();
    }

    /** Flat index of the element at the given leading coordinates; missing trailing ones are 0. */
    private int index(int[] coordinates)
    {
        values();
        int index = 0;
        for (int i = 0; i < shape.length; i++)
        {
            index = index * shape[i] + (i < coordinates.length ? coordinates[i] : 0);
        }
        return index;
    }

    /** Copies size values from src[srcOffset] into the tensor, starting at the coordinates. */
    public void write(float[] src, int srcOffset, int size, int... coordinates)
    {
        System.arraycopy(src, srcOffset, data, index(coordinates), size);
    }

    /** Copies size values of the tensor, starting at the coordinates, into dst[dstOffset]. */
    public void read(float[] dst, int dstOffset, int size, int... coordinates)
    {
        System.arraycopy(data, index(coordinates), dst, dstOffset, size);
    }

    /** The elements in row-major order. */
    float[] values()
    {
        if (data == null)
        {
            throw new IllegalStateException("tensor released");
        }
        return data;
    }

    public void release()
    {
        if (data == null)
        {
            throw new IllegalStateException("tensor already released");
        }
        data = null;
    }
}
