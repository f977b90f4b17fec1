/*
 * Holds two four-entry sharpening weight sets with gamma and strength; subclasses fill the fields
 * and then call normalize, which rescales both sets in place and stores the factor.
 */
package app.depth.render;

public class Sharpening {
    public float[] primary;
    public float[] secondary;
    public float gamma;
    public float strength;
    public float normalizer;

    public void normalize()
    {
        if(primary.length!=4||secondary.length!=4)
            throw new RuntimeException("sharpening array size not 4");
        // sum is 1 minus all eight weights; the factor is strength/2 over it, and repeated calls
        // compound it.
        float sum=1f;
        for (float v : primary) sum -= v;
        for (float v : secondary) sum -= v;
        float f= strength *0.5f/sum;
        for(int i = 0; i< primary.length; i++) primary[i]*=f;
        for(int i = 0; i< secondary.length; i++) secondary[i]*=f;
        normalizer=f;
    }

}
