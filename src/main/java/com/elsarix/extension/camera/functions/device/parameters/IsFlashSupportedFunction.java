/*
 * Reports whether the controller's current device supports flash, using the device's parameters
 * object.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class IsFlashSupportedFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			CameraContext ctx = (CameraContext) context;
			// The flag starts false, so a false ctx.v, no current device or no parameters object
			// all answer false. Null comes back only when an exception is thrown.
			boolean hasFlash = false;
			if ( ctx.v )
			{
				args[0].getAsString();
				
				ICameraDevice device = ctx.controller().getCurrentDevice();
				// Each of device and parameters may be null, and either case leaves the answer
				// false instead of throwing.
				if ( device != null && device.parameters() != null )
				{
					hasFlash = device.parameters().isFlashSupported( );
				}
			}
			result = FREObject.newObject( hasFlash );
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
