/*
 * Gives AIR the camera functions by name and holds the controller they share. Every function casts
 * its context to CameraContext, gets the controller through controller(), and acts only when v is
 * true. Events from the controller and its devices come back through dispatchEvent, which sends
 * them to AIR as async status events. dispose releases the device, if any, when AIR drops the
 * context.
 */
package com.elsarix.extension.camera;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CameraController;
import com.elsarix.extension.camera.functions.device.InitialiseDeviceFunction;
import com.elsarix.extension.camera.functions.device.ReleaseDeviceFunction;
import com.elsarix.extension.camera.functions.device.modes.GetCameraModesFunction;
import com.elsarix.extension.camera.functions.device.modes.GetPreviewModesFunction;
import com.elsarix.extension.camera.functions.device.modes.IsCameraModeSupportedFunction;
import com.elsarix.extension.camera.functions.device.modes.IsPreviewModeSupportedFunction;
import com.elsarix.extension.camera.functions.device.modes.SetCameraModeFunction;
import com.elsarix.extension.camera.functions.device.modes.SetPreviewModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsExposureSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsFlashSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsFocusSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsTorchSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.IsWhiteBalanceSupportedFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetExposureModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetExposurePointOfInterestFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetFlashModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetFocusModeFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetFocusPointOfInterestFunction;
import com.elsarix.extension.camera.functions.device.parameters.SetWhiteBalanceModeFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The camera extension's context: its functions and its controller. The functions run only while
 * v, the licence flag, is true.
 */
public class CameraContext extends FREContext implements IExtensionContext
{
    /**
     * While false, InitialiseDeviceFunction and ReleaseDeviceFunction answer false without reading
     * their arguments or touching the controller.
     */
    public boolean v = false;

    /**
     * Null until controller() is first called, and dispose only releases when one exists, so a
     * context that never used the camera creates no controller on the way out.
     */
    private CameraController _controller = null;


    /**
     * Created on the first call and reused afterwards, so every function of this context works on
     * the same current device.
     */
    public CameraController controller()
    {
        if (_controller == null)
        {
            _controller = new CameraController( this );
        }
        return _controller;
    }


    @Override
    public void dispatchEvent( String code, String data )
    {
        // The data goes in the level argument, which is where the app, and the example host, read
        // it.
        dispatchStatusEventAsync( code, data );
    }


    @Override
    public Map<String, FREFunction> getFunctions()
    {
        // A new map with new function objects is built on each call, so callers that look
        // functions up per call, as the example host does, pay for the whole table every time.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put( "initialiseDevice", new InitialiseDeviceFunction() );
        functionMap.put( "releaseDevice", new ReleaseDeviceFunction() );

        functionMap.put( "getCameraModes", new GetCameraModesFunction() );
        functionMap.put( "getPreviewModes", new GetPreviewModesFunction() );
        functionMap.put( "isCameraModeSupported", new IsCameraModeSupportedFunction() );
        functionMap.put( "isPreviewModeSupported", new IsPreviewModeSupportedFunction() );
        functionMap.put( "setCameraMode", new SetCameraModeFunction() );
        functionMap.put( "setPreviewMode", new SetPreviewModeFunction() );

        functionMap.put( "isExposureSupported", new IsExposureSupportedFunction() );
        functionMap.put( "isFlashSupported", new IsFlashSupportedFunction() );
        functionMap.put( "isFocusSupported", new IsFocusSupportedFunction() );
        functionMap.put( "isTorchSupported", new IsTorchSupportedFunction() );
        functionMap.put( "isWhiteBalanceSupported", new IsWhiteBalanceSupportedFunction() );
        functionMap.put( "setExposureMode", new SetExposureModeFunction() );
        functionMap.put( "setExposurePointOfInterest", new SetExposurePointOfInterestFunction() );
        functionMap.put( "setFlashMode", new SetFlashModeFunction() );
        functionMap.put( "setFocusMode", new SetFocusModeFunction() );
        functionMap.put( "setFocusPointOfInterest", new SetFocusPointOfInterestFunction() );
        functionMap.put( "setWhiteBalanceMode", new SetWhiteBalanceModeFunction() );

        return functionMap;
    }


    @Override
    public void dispose()
    {
        if (_controller != null)
        {
            // Releases the device but keeps the controller.
            _controller.releaseDevice();
        }
    }
}
