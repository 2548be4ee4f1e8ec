/*
 * Gives AIR the enable-GPS extension's register and deregister functions; dispose has nothing to
 * free.
 */
package com.obbemex.enablegps;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.obbemex.enablegps.extensions.DeregisterFunction;
import com.obbemex.enablegps.extensions.RegisterFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The enable-GPS extension's context: the register and deregister functions.
 */
public class EnableGPSContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map with new function objects is built on each call, keyed by the names the
        // ActionScript side calls.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("register", new RegisterFunction());
        functionMap.put("deregister", new DeregisterFunction());
        return functionMap;
    }

    @Override
    public void dispose() {
    }
}
