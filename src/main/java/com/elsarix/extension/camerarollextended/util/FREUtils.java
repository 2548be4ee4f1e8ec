/*
 * Logs under the single tag "CameraRollExtended" and puts the caller's tag in front of the
 * message, so log("A", "n=%d", 3) writes "A::n=3".
 */
package com.elsarix.extension.camerarollextended.util;

import android.util.Log;

/**
 * Logging for the camera roll extension.
 */
public class FREUtils
{
    public static final String TAG = "CameraRollExtended";


    public static void log( String tag, String message, Object... args )
    {
        Log.d( TAG, tag + "::" + String.format( message, args ) );
    }


    public static void handleException( Exception e )
    {
        Log.e( TAG, String.valueOf( e.getMessage() ), e );
    }
}
