/*
 * Sets the flash mode of the controller's current device from a string in the second argument and
 * returns whether the device accepted it. The device's parameters object does the work.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class SetFlashModeFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		boolean success = false;
		// Exceptions from this block are reported, and the function then returns false.
		try
		{
			CameraContext ctx = (CameraContext) context;
			if ( ctx.v )
			{
				args[0].getAsString();
				String flashMode = "";
				// A read failure is reported, flashMode stays empty, and the empty value is still
				// passed to setFlashMode.
				try		{ flashMode = args[1].getAsString(); }
				catch (Exception e) 	{ Errors.handleException( context, e );  }
				
				ICameraDevice device = ctx.controller().getCurrentDevice();
				// Either the device or its parameters may be null, and both cases skip the call
				// and answer false.
				if ( device != null && device.parameters() != null )
				{
					success = device.parameters().setFlashMode( flashMode );
				}
			}
		}
		catch (Exception e) 	{ Errors.handleException( context, e ); }

		// The Boolean is built after the main try, so only a failure here leaves null as the
		// result.
		try		{ result = FREObject.newObject( success ); }
		catch (Exception e)		{ Errors.handleException( context, e ); }
		
		return result;
	}

	
}
