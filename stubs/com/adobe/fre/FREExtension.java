package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's FREExtension: the class AIR loads, initialises and asks for
 * contexts.
 */
public interface FREExtension
{
    void initialize();

    FREContext createContext( String type );

    void dispose();
}
