/*
 * Hands AIR a new CameraRollExtendedContext on every createContext call, whatever type is asked
 * for. initialize and dispose do nothing, because the context holds all the state.
 */
package com.elsarix.extension.camerarollextended;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The camera roll extension as AIR loads it.
 */
public class CameraRollExtendedExtension implements FREExtension
{
    public static String ID = "com.elsarix.camerarollextended";


    @Override
    public void initialize()
    {
    }


    @Override
    public FREContext createContext( String type )
    {
        return new CameraRollExtendedContext();
    }


    @Override
    public void dispose()
    {
    }
}
