/*
 * Writes String.format output as a debug log line under the caller's tag.
 */
package com.elsarix.extension.camera.utils;

import android.util.Log;

/**
 * Debug logging with String.format arguments.
 */
public class Logger
{
    public static void d( String tag, String message, Object... args )
    {
        Log.d( tag, String.format( message, args ) );
    }
}
