/*
 * Hands AIR a new EnableGPSContext on every createContext call, whatever type is asked for.
 * initialize and dispose do nothing.
 */
package com.obbemex.enablegps;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The enable-GPS extension as AIR loads it.
 */
public class EnableGPSExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String type) {
        return new EnableGPSContext();
    }

    @Override
    public void dispose() {
    }
}
