/*
 * Keeps one value or a property map and reads it only as the kind it holds, throwing
 * IllegalStateException where AIR throws FRETypeMismatchException.
 */
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's FREObject: a boolean, int, double or string, or an object
 * of named properties. Reading it as another kind throws, as AIR does.
 */
public class FREObject
{
    private final Object _value;
    private final Map<String, FREObject> _properties;


    protected FREObject( Object value, Map<String, FREObject> properties )
    {
        _value = value;
        _properties = properties;
    }


    public static FREObject newObject( boolean value )
    {
        return new FREObject( value, null );
    }


    public static FREObject newObject( int value )
    {
        return new FREObject( value, null );
    }


    public static FREObject newObject( double value )
    {
        return new FREObject( value, null );
    }


    public static FREObject newObject( String value )
    {
        return new FREObject( value, null );
    }


    /**
     * constructorArgs is ignored and no ActionScript class is built, unlike AIR.
     */
    public static FREObject newObject( String className, FREObject[] constructorArgs )
    {
        return new FREObject( className, new HashMap<String, FREObject>() );
    }


    public boolean getAsBool()
    {
        return as( Boolean.class );
    }


    public int getAsInt()
    {
        return as( Integer.class );
    }


    public double getAsDouble()
    {
        Object value = _value instanceof Integer ? (double) (Integer) _value : _value;
        if (!(value instanceof Double) || _properties != null)
        {
            throw new IllegalStateException( "type mismatch: " + _value + " is not a Number" );
        }
        return (Double) value;
    }


    public String getAsString()
    {
        return as( String.class );
    }


    public FREObject getProperty( String name )
    {
        if (_properties == null)
        {
            throw new IllegalStateException( "type mismatch: " + _value + " has no properties" );
        }
        return _properties.get( name );
    }


    public void setProperty( String name, FREObject value )
    {
        if (_properties == null)
        {
            throw new IllegalStateException( "type mismatch: " + _value + " has no properties" );
        }
        _properties.put( name, value );
    }


    private <T> T as( Class<T> kind )
    {
        if (!kind.isInstance( _value ) || _properties != null)
        {
            throw new IllegalStateException( "type mismatch: " + _value + " is not a " + kind.getSimpleName() );
        }
        return kind.cast( _value );
    }
}
