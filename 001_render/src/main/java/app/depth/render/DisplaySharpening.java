/*
 * Builds sharpening weights for the current display: the queried values fill the primary set, the
 * secondary set stays zero, then normalize rescales them.
 */
package app.depth.render;

import android.content.Context;

import com.welterex.androidsdk.display.SimpleDisplayQuery;

public class DisplaySharpening extends Sharpening {

    public DisplaySharpening(Context context)
    {
        primary=new float[4];
        secondary=new float[4];
        SimpleDisplayQuery query = new SimpleDisplayQuery(context);
        float p[] = query.getViewSharpening();
        // Extra queried values beyond four overflow the array; fewer leave trailing zeros.
        for(int i=0;i<p.length;i++)
            primary[i]=p[i];
        gamma=2.2f;
        strength=2f;
        normalize();
    }
}
