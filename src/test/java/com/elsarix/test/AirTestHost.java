/*
 * Acts as AIR for the tests. The constructor builds a Robolectric activity, hands it to the
 * AndroidActivityWrapper singleton, which drops earlier result listeners, and registers this host
 * as the one static status-event listener, so the newest host gets every event. Events are kept as
 * code and level pairs; await polls them while running the main looper, and call and object build
 * function calls.
 */
package com.elsarix.test;

import android.app.Activity;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Assert;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays AIR's part in the tests: hands the contexts an activity, records their status events and
 * calls their functions by name.
 */
public class AirTestHost implements FREContext.StatusEventListener
{
    /**
     * The list is synchronized; count and await copy it before looping, so events added meanwhile
     * don't disturb the iteration.
     */
    public final List<String[]> events = Collections.synchronizedList( new ArrayList<String[]>() );
    public final Activity activity;


    public AirTestHost()
    {
        activity = Robolectric.buildActivity( Activity.class ).setup().get();
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity( activity );
        FREContext.setStatusEventListener( this );
    }


    @Override
    public void onStatusEvent( FREContext context, String code, String level )
    {
        // The level holds the event's data, which await returns.
        events.add( new String[] { code, level } );
    }


    public int count( String code )
    {
        int n = 0;
        for (String[] event : new ArrayList<String[]>( events ))
        {
            n += event[0].equals( code ) ? 1 : 0;
        }
        return n;
    }


    /**
     * Waits until the count-th event of that code has come (running the main looper meanwhile) and
     * answers its data.
     */
    public String await( String code, int count ) throws InterruptedException
    {
        // Gives up after five seconds of wall-clock time.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline)
        {
            // Running the main looper dispatches callbacks the code posted there, which may
            // produce the awaited event.
            shadowOf( Looper.getMainLooper() ).idle();
            int n = 0;
            for (String[] event : new ArrayList<String[]>( events ))
            {
                // Counts matches from the oldest event, so count 2 returns the second event with
                // that code even when newer ones exist.
                if (event[0].equals( code ) && ++n == count)
                {
                    return event[1];
                }
            }
            Thread.sleep( 5 );
        }
        // fail throws, so the return below is never reached.
        Assert.fail( "no event " + code + " #" + count );
        return null;
    }


    public static FREObject call( FREContext context, String name, FREObject... args )
    {
        return context.getFunctions().get( name ).call( context, args );
    }


    /**
     * An object with the given properties: name, value, name, value...
     */
    public static FREObject object( Object... properties )
    {
        FREObject object = FREObject.newObject( "Object", null );
        for (int i = 0; i < properties.length; i += 2)
        {
            Object value = properties[i + 1];
            // Integers, booleans and FREObjects are kept as such; any other value is cast to
            // String, so other types throw ClassCastException.
            object.setProperty( (String) properties[i], value instanceof FREObject ? (FREObject) value
                    : value instanceof Integer ? FREObject.newObject( (Integer) value )
                    : value instanceof Boolean ? FREObject.newObject( (Boolean) value )
                    : FREObject.newObject( (String) value ) );
        }
        return object;
    }
}
