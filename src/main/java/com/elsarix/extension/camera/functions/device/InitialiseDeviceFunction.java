/*
 * Starts a camera for the app. The context must be a CameraContext; while its v is false the
 * answer is false and the arguments are never read. Otherwise it reads the device id and builds
 * CameraParameters from both option objects, and the controller releases any current device before
 * opening this one. Any exception, such as a missing argument or property, goes to
 * Errors.handleException and the answer is null rather than false.
 */
package com.elsarix.extension.camera.functions.device;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.utils.Errors;

/**
 * Starts the device whose id is in args[0] with the previewMode and cameraMode of the options in
 * args[1], and answers whether it started.
 */
public class InitialiseDeviceFunction implements FREFunction 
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
				String deviceId = args[0].getAsString();
				CameraParameters parameters = new CameraParameters();
				// Both options must be objects with width and height; the example host passes one
				// object for both.
				parameters.previewMode = CameraFREUtils.modeFromFREObject( args[1].getProperty( "previewMode" ) );
				parameters.cameraMode = CameraFREUtils.modeFromFREObject( args[1].getProperty( "cameraMode" ) );
				
				success = ctx.controller().initialiseDevice( deviceId, parameters );
			}
			result = FREObject.newObject( success );
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
