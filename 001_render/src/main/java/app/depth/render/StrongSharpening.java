/*
 * Secondary weights sum to 0.2, so normalize scales them by 1.0/0.8, giving 0.125, 0.05, 0.05,
 * 0.025.
 */
package app.depth.render;

public class StrongSharpening extends Sharpening{
    public StrongSharpening()
    {
        this.primary=new float[]{0,0,0,0};
        this.secondary=new float[]{0.10f,0.04f,0.04f,0.02f};
        this.gamma=2.2f;
        this.strength=2f;
        normalize();
    }
}
