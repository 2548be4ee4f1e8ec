/*
 * Answers whether a device supports a camera mode. The first argument names the device, and the
 * second is decoded into a CameraMode by CameraFREUtils.modeFromFREObject. The check itself is
 * left to the device's modes object.
 */
package com.elsarix.extension.camera.functions.device.modes;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class IsCameraModeSupportedFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			CameraContext ctx = (CameraContext) context;
			
			// The flag starts false, so a false ctx.v or an unknown device id still yields a
			// Boolean false. The result is null only when an exception is thrown.
			boolean isModeSupported = false;
			if ( ctx.v )
			{
				String deviceId = args[0].getAsString();
				// The mode is decoded before the device lookup, so a malformed mode argument
				// throws even when the id matches no device.
				CameraMode mode = CameraFREUtils.modeFromFREObject( args[1] );
				
				ICameraDevice device = ctx.controller().getDevice( deviceId );
				if ( device != null )
				{
					isModeSupported	= device.modes().isCameraModeSupported( mode );
				}
			}
			result = FREObject.newObject( isModeSupported );
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
