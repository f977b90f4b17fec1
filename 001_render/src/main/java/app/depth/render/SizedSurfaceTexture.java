/*
 * Tracks the last width and height given to setDefaultBufferSize; both stay zero until the first
 * call.
 */
package app.depth.render;

import android.graphics.SurfaceTexture;

public class SizedSurfaceTexture extends SurfaceTexture
{
    public int width, height;
    public SizedSurfaceTexture(int texName)
    {
        super(texName);
    }

    @Override
    public void setDefaultBufferSize(int width, int height)
    {
        this.width=width;
        this.height=height;
        super.setDefaultBufferSize(width, height);
    }
}
