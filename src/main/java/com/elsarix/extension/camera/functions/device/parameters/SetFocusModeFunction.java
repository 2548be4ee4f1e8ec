/*
 * Sets the focus mode of the controller's current device from a string in the second argument. It
 * returns whether the device's parameters object accepted the mode.
 */
package com.elsarix.extension.camera.functions.device.parameters;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

public class SetFocusModeFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		boolean success = false;
		// Exceptions from this block are reported, success stays false, and the Boolean below is
		// still returned.
		try
		{
			CameraContext ctx = (CameraContext) context;
			if ( ctx.v )
			{
				args[0].getAsString();
				String mode = "";
				// A read failure is reported, and the empty mode is still passed to
				// setFocusMode.
				try		{ mode = args[1].getAsString(); }
				catch (Exception e) 	{ Errors.handleException( context, e ); }
				
				ICameraDevice device = ctx.controller().getCurrentDevice();
				// A null device or null parameters skips the call, so the answer is false instead
				// of an exception.
				if ( device != null && device.parameters() != null )
				{
					success = device.parameters().setFocusMode( mode );
				}
			}
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }

		// The Boolean is created outside the main try, so null is returned only if this creation
		// itself fails.
		try		{ result = FREObject.newObject( success ); }
		catch (Exception e)		{ Errors.handleException( context, e ); }
		
		return result;
	}

	
}
