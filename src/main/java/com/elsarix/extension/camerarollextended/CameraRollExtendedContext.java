/*
 * Gives AIR the camera roll extension's two functions and passes controller events on to AIR as
 * status events. Both functions reach one controller through controller(), so they share its asset
 * store, and dispose clears that store's cache.
 */
package com.elsarix.extension.camerarollextended;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.controller.CameraRollExtendedController;
import com.elsarix.extension.camerarollextended.functions.BrowseFunction;
import com.elsarix.extension.camerarollextended.functions.GetFileForAssetFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera roll extension's context: its functions and its controller.
 */
public class CameraRollExtendedContext extends FREContext implements IExtensionContext
{
    private CameraRollExtendedController _controller = null;


    public CameraRollExtendedController controller()
    {
        // The controller is made on the first call, so a context whose functions never ran has
        // none, and dispose skips the cleanup.
        if (_controller == null)
        {
            _controller = new CameraRollExtendedController( this );
        }
        return _controller;
    }


    @Override
    public void dispatchEvent( String code, String data )
    {
        dispatchStatusEventAsync( code, data );
    }


    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A new map is built on each call, keyed by the names the ActionScript side calls.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put( "browse", new BrowseFunction() );
        functionMap.put( "getFileForAsset", new GetFileForAssetFunction() );
        return functionMap;
    }


    @Override
    public void dispose()
    {
        if (_controller != null)
        {
            _controller.assetStore.cleanupCache();
        }
    }
}
