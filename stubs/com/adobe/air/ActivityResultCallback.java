package com.adobe.air;

import android.content.Intent;

/**
 * Stand-in for the Adobe AIR runtime's ActivityResultCallback: receives the results of activities
 * started from the app's activity.
 */
public interface ActivityResultCallback
{
    void onActivityResult( int requestCode, int resultCode, Intent intent );
}
