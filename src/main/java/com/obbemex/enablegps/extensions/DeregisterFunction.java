/*
 * AIR extension function whose call ignores its context and arguments and returns null to the
 * ActionScript caller.
 */
package com.obbemex.enablegps.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class DeregisterFunction implements FREFunction {

    @Override
    public FREObject call(FREContext freContext, FREObject[] args) {
        return null;
    }
}
