/*
 * Picks a layout for the device: with no display manager it falls back to 8x1 landscape; otherwise
 * it asks for the available view counts.
 */
package app.depth.render;

import android.content.Context;

import com.welterex.androidsdk.display.LeiaSDK;
import com.welterex.androidsdk.display.SimpleDisplayQuery;

public enum DisplayType
{
    DISPLAY_4x4,
    DISPLAY_8x1_LANDSCAPE,
    DISPLAY_8x1_PORTRAIT,
    DISPLAY_2D;

    public static DisplayType detect(Context context)
    {
        DisplayType displayType;
        if(LeiaSDK.getDisplayManager(context)==null) {
            displayType = DISPLAY_8x1_LANDSCAPE;
        }
        else
        {
            SimpleDisplayQuery simpleDisplayQuery = new SimpleDisplayQuery(context);
            int[] availableViews = simpleDisplayQuery.getNumAvailableViews();
            // Any pair whose product is 8 maps to 8x1 portrait; only exactly 4 by 4 maps to 4x4,
            // and every other count throws.
            int numAvailableViews = availableViews[0]*availableViews[1];
            if(numAvailableViews == 8)
                displayType = DISPLAY_8x1_PORTRAIT;
            else if(availableViews[0]==4&&availableViews[1]==4)
                displayType = DISPLAY_4x4;
            else
                throw new RuntimeException("Don't know what display this is!");
        }
        return displayType;
    }
}
