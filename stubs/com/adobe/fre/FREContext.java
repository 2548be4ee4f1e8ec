package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's FREContext. AIR reads the function map and hands the app's
 * activity to every context; a host receives the status events through a StatusEventListener.
 */
public abstract class FREContext
{
    /**
     * What the host (AIR) does with a status event: it turns it into an event for the app.
     */
    public interface StatusEventListener
    {
        void onStatusEvent( FREContext context, String code, String level );
    }

    private static StatusEventListener _listener = null;


    public static void setStatusEventListener( StatusEventListener listener )
    {
        _listener = listener;
    }


    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();


    public Activity getActivity()
    {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }


    public void dispatchStatusEventAsync( String code, String level )
    {
        StatusEventListener listener = _listener;
        if (listener != null)
        {
            listener.onStatusEvent( this, code, level );
        }
    }
}
