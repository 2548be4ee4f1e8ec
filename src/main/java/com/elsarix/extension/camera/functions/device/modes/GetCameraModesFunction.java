/*
 * Returns one device's camera modes as an array. The device is found by the id string in the first
 * argument, and each CameraMode is converted with CameraFREUtils.freModeFromMode. An id that
 * matches no device gives an empty array rather than null.
 */
package com.elsarix.extension.camera.functions.device.modes;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camera.CameraContext;
import com.elsarix.extension.camera.CameraFREUtils;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.utils.Errors;

import java.util.ArrayList;

public class GetCameraModesFunction implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject result = null;
		try
		{
			CameraContext ctx = (CameraContext) context;
			// When ctx.v is false, no array is built and the function returns null.
			if ( ctx.v )
			{
				String deviceId = args[0].getAsString();
				
				ICameraDevice device = ctx.controller().getDevice( deviceId );
				if ( device != null )
				{
					ArrayList<CameraMode> modes = device.modes().getCameraModes();
					
					// The array is sized up front and filled by index, so element i matches
					// modes.get(i). If a conversion throws, Errors.handleException reports it and
					// the partly filled array is returned.
					result = FREArray.newArray( modes.size() );
					for (int i = 0; i < modes.size(); i++)
					{
						FREObject modeObject = CameraFREUtils.freModeFromMode( modes.get(i) );
						((FREArray)result).setObjectAt( i, modeObject );
					}
				}
				else result = FREArray.newArray(0);
			}
		}
		catch (Exception e)		{ Errors.handleException( context, e ); }
		return result;
	}

	
}
