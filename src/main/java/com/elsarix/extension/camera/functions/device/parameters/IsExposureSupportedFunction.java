/*
 * Reports whether the controller's current device supports an exposure mode, given as a string in
 * the second argument. The answer comes from the device's parameters object.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class IsExposureSupportedFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			CameraContext ctx = (CameraContext) context;
			// The flag starts false, so a false ctx.v, a missing device or missing parameters all
			// answer false. Only an exception leaves null.
			boolean hasMode = false;
			if ( ctx.v )
			{
				args[0].getAsString();
				String mode     = args[1].getAsString();
				
				ICameraDevice device = ctx.controller().getCurrentDevice();
				// Both the device and its parameters object may be null, and checking both avoids
				// a NullPointerException.
				if ( device != null && device.parameters() != null )
				{
					hasMode = device.parameters().isExposureSupported( mode );
				}
			}
			result = FREObject.newObject( hasMode );
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
