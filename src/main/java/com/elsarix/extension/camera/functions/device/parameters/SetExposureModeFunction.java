/*
 * Sets the exposure mode of the controller's current device and returns whether the device
 * accepted it. The mode string from the second argument is converted by
 * CameraHelper.GetExposureModeFromMode. Errors are reported at three separate points, and a
 * Boolean is still returned unless creating it fails.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.legacy.CameraHelper;
import com.elsarix.extension.camera.utils.Errors;

public class SetExposureModeFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		boolean success = false;
		try
		{
			CameraContext ctx = (CameraContext) context;
			if ( ctx.v )
			{
				args[0].getAsString();
				String mode     = "";
				// A failed read is reported but does not stop the call: mode stays empty and is
				// still converted and passed on.
				try		{ mode = args[1].getAsString(); }
				catch (Exception e) { Errors.handleException( context, e ); }
				
				ICameraDevice device = ctx.controller().getCurrentDevice();
				if ( device != null && device.parameters() != null )
				{
					// Conversion happens only once a device with parameters exists, so a missing
					// device never reaches CameraHelper.
					success = device.parameters().setExposureMode( CameraHelper.GetExposureModeFromMode( mode ) );
				}
			}
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }

		// The Boolean is built outside the main try, so an exception above still yields false.
		// Null is returned only if this creation fails.
		try		{ result = FREObject.newObject( success ); }
		catch (Exception e)		{ Errors.handleException( context, e ); }
		
		return result;
	}

	
}
