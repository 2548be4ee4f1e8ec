package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Stand-in for the Adobe AIR runtime's AndroidActivityWrapper: holds the app's activity and passes
 * its activity results to the listeners. A host sets the activity and delivers the results.
 */
public class AndroidActivityWrapper
{
    private static final AndroidActivityWrapper _instance = new AndroidActivityWrapper();

    private Activity _activity = null;
    private final ArrayList<ActivityResultCallback> _listeners = new ArrayList<ActivityResultCallback>();


    public static AndroidActivityWrapper GetAndroidActivityWrapper()
    {
        return _instance;
    }


    public Activity getActivity()
    {
        return _activity;
    }


    public void setActivity( Activity activity )
    {
        _activity = activity;
        _listeners.clear();
    }


    public void addActivityResultListener( ActivityResultCallback listener )
    {
        if (!_listeners.contains( listener ))
        {
            _listeners.add( listener );
        }
    }


    public void removeActivityResultListener( ActivityResultCallback listener )
    {
        _listeners.remove( listener );
    }


    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        for (ActivityResultCallback listener : new ArrayList<ActivityResultCallback>( _listeners ))
        {
            listener.onActivityResult( requestCode, resultCode, intent );
        }
    }
}
