/*
 * Keeps elements in a Java array sized once by newArray.
 */
package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's FREArray: an array of FREObjects.
 */
public class FREArray extends FREObject
{
    private final FREObject[] _items;


    private FREArray( int length )
    {
        super( "Array", null );
        _items = new FREObject[ length ];
    }


    public static FREArray newArray( int length )
    {
        return new FREArray( length );
    }


    public long getLength()
    {
        return _items.length;
    }


    public FREObject getObjectAt( long index )
    {
        return _items[ (int) index ];
    }


    public void setObjectAt( long index, FREObject value )
    {
        _items[ (int) index ] = value;
    }
}
