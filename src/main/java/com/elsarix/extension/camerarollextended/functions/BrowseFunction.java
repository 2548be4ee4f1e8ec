/*
 * Copies an options object passed from ActionScript into BrowseOptions and starts a browse through
 * the context's controller. A property is copied only when getProperty gives it, so an absent one
 * keeps the BrowseOptions default. Any exception is logged, and the function then answers null
 * instead of a boolean.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.controller.BrowseOptions;
import com.elsarix.extension.camerarollextended.util.FREUtils;

/**
 * Starts a browse with the options object in args[0]; a property it lacks keeps its default.
 * Answers whether the browse started.
 */
public class BrowseFunction implements FREFunction
{

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		try
		{
			CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;
			// A missing or null first argument throws here or at the first getProperty, and the
			// call ends with the null answer.
			FREObject o = args[0];

			BrowseOptions options = new BrowseOptions();
			// Each property is read twice, once for the null check and once for its value. A value
			// of the wrong type throws from getAsInt, getAsBool or getAsString.
			if ( o.getProperty( "maximumCount" ) != null )				options.maximumCount = o.getProperty( "maximumCount" ).getAsInt();
			if ( o.getProperty( "minimumCount" ) != null )				options.minimumCount = o.getProperty( "minimumCount" ).getAsInt();
			if ( o.getProperty( "autoCloseOnCountReached" ) != null )	options.autoCloseOnCountReached = o.getProperty( "autoCloseOnCountReached" ).getAsBool();
			if ( o.getProperty( "type" ) != null )						options.type = o.getProperty( "type" ).getAsString();
			if ( o.getProperty( "useNativePicker" ) != null )			options.useNativePicker = o.getProperty( "useNativePicker" ).getAsBool();
			if ( o.getProperty( "title" ) != null )						options.title = o.getProperty( "title" ).getAsString();
			if ( o.getProperty( "submitLabel" ) != null )				options.submitLabel = o.getProperty( "submitLabel" ).getAsString();
			if ( o.getProperty( "countLabel" ) != null )				options.countLabel = o.getProperty( "countLabel" ).getAsString();
			if ( o.getProperty( "autoLoadType" ) != null )				options.autoLoadType = o.getProperty( "autoLoadType" ).getAsString();

			// The controller is made on first use, so this call can be the one that creates it.
			result = FREObject.newObject( ctx.controller().browse( options ) );
		}
		catch (Exception e)		{ FREUtils.handleException( e ); }
		return result;
	}

}
