/*
 * Sends a focus point of interest to the controller's current device and returns whether it was
 * applied. The point is read as two doubles from the second and third arguments.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class SetFocusPointOfInterestFunction implements FREFunction 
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
				double x        = 0.0;
				double y        = 0.0;
				// A read failure is reported, and no point is sent to the device.
				try
				{
					// Both coordinates are read before the device is touched, so a partial point
					// is never applied.
					x = args[1].getAsDouble();
					y = args[2].getAsDouble();
				}
				catch (Exception e)
				{
					Errors.handleException( context, e );
					// This return skips the final Boolean creation. If newObject throws here, the
					// outer catch reports it and the function still ends by returning false.
					return FREObject.newObject( false );
				}
				
				ICameraDevice device = ctx.controller().getCurrentDevice();
				// A missing device or parameters object leaves success false.
				if ( device != null && device.parameters() != null )
				{
					success = device.parameters().setFocusPoint( x, y );
				}
			}
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }

		// The Boolean is created after the main try, so exceptions above still give false. Null is
		// returned only when this creation fails.
		try		{ result = FREObject.newObject( success ); }
		catch (Exception e)		{ Errors.handleException( context, e ); }
		
		return result;
	}

	
}
