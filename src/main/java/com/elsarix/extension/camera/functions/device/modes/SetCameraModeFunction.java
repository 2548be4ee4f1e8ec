/*
 * Applies a camera mode to the device named by the first argument and returns the device's success
 * flag as a Boolean. The mode is decoded from the second argument by
 * CameraFREUtils.modeFromFREObject.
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

public class SetCameraModeFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			CameraContext ctx = (CameraContext) context;
			
			// The flag stays false when ctx.v is false or the id matches no device, so those cases
			// report failure. An exception instead leaves null as the result.
			boolean success = false;
			if ( ctx.v )
			{
				String deviceId = args[0].getAsString();
				// The mode is decoded before the device is looked up, so a malformed mode throws
				// even for an unknown id.
				CameraMode mode = CameraFREUtils.modeFromFREObject( args[1] );
				
				ICameraDevice device = ctx.controller().getDevice( deviceId );
				if ( device != null )
				{
					success = device.modes().setCameraMode( mode );
				}
			}
			result = FREObject.newObject( success );
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
