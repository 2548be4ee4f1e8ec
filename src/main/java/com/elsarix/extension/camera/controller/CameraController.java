package com.elsarix.extension.camera.controller;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.camera2.Camera2Device;

/**
 * Starts and keeps the current camera device of an extension context.
 */
public class CameraController
{
    private IExtensionContext _extContext;
    private String _deviceId = null;
    private Camera2Device _device = null;


    public CameraController( IExtensionContext context )
    {
        _extContext = context;
    }


    /**
     * Releases any current device, then opens the one with the given id. Answers whether it started.
     */
    public boolean initialiseDevice( String deviceId, CameraParameters parameters )
    {
        releaseDevice();
        Camera2Device device = new Camera2Device( _extContext );
        if (device.initialise( deviceId, parameters ))
        {
            _deviceId = deviceId;
            _device = device;
            return true;
        }
        return false;
    }


    /**
     * The current device when it has this id, else null.
     */
    public ICameraDevice getDevice( String deviceId )
    {
        return (_device != null && _deviceId.equals( deviceId )) ? _device : null;
    }


    public ICameraDevice getCurrentDevice()
    {
        return _device;
    }


    public void releaseDevice()
    {
        if (_device != null)
        {
            _device.release();
            _device = null;
            _deviceId = null;
        }
    }
}
