package com.elsarix.extension.camera.utils;

import android.util.Log;

import com.adobe.fre.FREContext;

/**
 * Logs exceptions; the form with a context also tells the app with an "error" status event.
 */
public class Errors
{
    public static final String TAG = "Errors";


    public static void handleException( Exception e )
    {
        Log.e( TAG, String.valueOf( e.getMessage() ), e );
    }


    public static void handleException( FREContext context, Exception e )
    {
        handleException( e );
        if (context != null)
        {
            context.dispatchStatusEventAsync( "error", String.valueOf( e.getMessage() ) );
        }
    }
}
