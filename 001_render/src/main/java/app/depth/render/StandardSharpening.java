/*
 * Uses secondary weights summing to 0.19, so normalize scales them by 0.7/0.81, about 0.864.
 */
package app.depth.render;

public class StandardSharpening extends Sharpening {
    public StandardSharpening()
    {
        this.primary=new float[]{0,0,0,0};
        this.secondary=new float[]{0.10f,0.03f,0.03f,0.03f};
        this.gamma=2.2f;
        this.strength=1.4f;
        normalize();
    }

}
