/*
 * AIR native extension entry point that builds a picassoContext and keeps it in the static context
 * field until dispose sets it to null.
 */
package com.elsarix.extension.square.picasso;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class picassoExtension implements FREExtension
{
	public static String ID = "com.elsarix.picasso";
	public static FREContext context;

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String type)
	{
		// Each call replaces any earlier stored context, and the type argument is ignored.
		context = new picassoContext();
		return context;			
	}


	@Override
	public void dispose()
	{
		context = null;
	}
}
