/*
 * Releases the current camera for the app. With v true it asks the controller, created at that
 * moment if needed, to release, which does nothing when no device is open, and answers true. With
 * v false it answers false. An exception, such as a context that is not a CameraContext, leaves
 * the answer null.
 */
package com.elsarix.extension.camera.functions.device;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.utils.Errors;

/**
 * Releases the controller's current device and answers whether the call ran.
 */
public class ReleaseDeviceFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			CameraContext ctx = (CameraContext) context;
			
			boolean success = false;
			if ( ctx.v )
			{
				ctx.controller().releaseDevice();
				success = true;
			}
			result = FREObject.newObject( success );
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
