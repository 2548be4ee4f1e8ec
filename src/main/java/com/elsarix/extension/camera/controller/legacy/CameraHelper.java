package com.elsarix.extension.camera.controller.legacy;

/**
 * Turns mode names from the app into the names the devices take.
 */
public class CameraHelper
{
    public static final String EXPOSURE_MODE_PREFIX = "exposure:mode:";


    /**
     * "auto", "continuous" and "locked" get the "exposure:mode:" prefix; any other name, such as a
     * full one, stays as it is.
     */
    public static String GetExposureModeFromMode( String mode )
    {
        if (mode.equals( "auto" ) || mode.equals( "continuous" ) || mode.equals( "locked" ))
        {
            return EXPOSURE_MODE_PREFIX + mode;
        }
        return mode;
    }
}
