/*
 * Converts between CameraMode and the app's plain objects with integer width and height
 * properties; InitialiseDeviceFunction reads its previewMode and cameraMode options through
 * modeFromFREObject.
 */
package com.elsarix.extension.camera;

import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.controller.CameraMode;

/**
 * Converts camera modes to and from FREObjects with width and height properties.
 */
public class CameraFREUtils
{
    /**
     * Builds a new generic Object, so the app gets a value rather than a reference; a null mode
     * throws NullPointerException.
     */
    public static FREObject freModeFromMode( CameraMode mode ) throws Exception
    {
        FREObject object = FREObject.newObject( "Object", null );
        object.setProperty( "width", FREObject.newObject( mode.width ) );
        object.setProperty( "height", FREObject.newObject( mode.height ) );
        return object;
    }


    public static CameraMode modeFromFREObject( FREObject object ) throws Exception
    {
        return new CameraMode( object.getProperty( "width" ).getAsInt(), object.getProperty( "height" ).getAsInt() );
    }
}
