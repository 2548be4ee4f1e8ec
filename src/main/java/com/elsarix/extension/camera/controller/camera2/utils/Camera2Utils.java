package com.elsarix.extension.camera.controller.camera2.utils;

import android.view.Surface;

/**
 * Helpers for Camera2 devices.
 */
public class Camera2Utils
{
    /**
     * The JPEG orientation in degrees for a display rotation (Surface.ROTATION_*) and the sensor's
     * orientation.
     */
    public static int getOrientation( int displayRotation, int sensorOrientation )
    {
        int degrees = 0;
        switch (displayRotation)
        {
            case Surface.ROTATION_90:   degrees = 90;   break;
            case Surface.ROTATION_180:  degrees = 180;  break;
            case Surface.ROTATION_270:  degrees = 270;  break;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }
}
