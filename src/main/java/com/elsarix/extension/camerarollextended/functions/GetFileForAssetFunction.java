package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.util.FREUtils;

/**
 * Looks up the file of the asset with the url in args[0] and the representation in args[1]; the
 * answer comes as an assetfile:complete or assetfile:error event.
 */
public class GetFileForAssetFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		try
		{
			CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;
			String url = args[0].getAsString();
			String representation = args[1].getAsString();

			ctx.controller().getFileForAsset( url, representation );
			result = FREObject.newObject( true );
		}
		catch (Exception e)		{ FREUtils.handleException( e ); }
		return result;
	}

}
