package com.welterex.androidsdk.h4v_jpg;

/**
 * Simple view class describing layout of images from a photo in H4V_JPG format. Used for parsing the JSON embedded in H4V_JPG files.
 */
public class H4vJsonCameraView {
    /**
     * Primitive fields, so any value never assigned stays 0 or 0.0f rather than null.
     */
    public int albedoId;
    public int disparityId;

    public float xLocation;
    public float yLocation;
    public int monodisparityId;

}
