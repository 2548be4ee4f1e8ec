package com.elsarix.extension.square.picasso;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The Picasso bundle's context: it has no functions and nothing to free.
 */
public class picassoContext extends FREContext
{
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		return new HashMap<String, FREFunction>();
	}

	@Override
	public void dispose()
	{
	}
}
