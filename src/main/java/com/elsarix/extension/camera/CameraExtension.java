/*
 * AIR's entry point for the camera: initialize and dispose do nothing, and createContext ignores
 * its type and returns a new CameraContext each time, so contexts never share a controller.
 */
package com.elsarix.extension.camera;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The camera extension as AIR loads it.
 */
public class CameraExtension implements FREExtension
{
    public static String ID = "com.elsarix.camera";


    @Override
    public void initialize()
    {
    }


    @Override
    public FREContext createContext( String type )
    {
        return new CameraContext();
    }


    @Override
    public void dispose()
    {
    }
}
