/*
 * Starts each extension as AIR does: loads the class by name, creates it with its no-argument
 * constructor, calls initialize and asks for a context with an empty type. The tests then check
 * the functions each context offers.
 */
package com.obbemex.enablegps;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.elsarix.extension.square.picasso.picassoExtension;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Picasso bundle and the enable-GPS extension, started by class name as AIR starts them.
 */
public class ExtensionStartTest
{
    private static FREContext start( String className ) throws Exception
    {
        FREExtension extension = (FREExtension) Class.forName( className ).getDeclaredConstructor().newInstance();
        extension.initialize();
        return extension.createContext( "" );
    }


    @Test
    public void picassoContextHasNoFunctionsAndDisposeClearsIt() throws Exception
    {
        FREContext context = start( "com.elsarix.extension.square.picasso.picassoExtension" );
        assertTrue( context.getFunctions().isEmpty() );
        // The context is kept in a static field, so dispose on a fresh instance clears the one
        // created here.
        assertTrue( picassoExtension.context == context );
        new picassoExtension().dispose();
        assertNull( picassoExtension.context );
    }


    @Test
    public void registerAndDeregisterAnswerNull() throws Exception
    {
        FREContext context = start( "com.obbemex.enablegps.EnableGPSExtension" );
        // Exactly two functions, and both answer null when called with no arguments.
        assertEquals( 2, context.getFunctions().size() );
        assertNull( context.getFunctions().get( "register" ).call( context, null ) );
        assertNull( context.getFunctions().get( "deregister" ).call( context, null ) );
    }
}
