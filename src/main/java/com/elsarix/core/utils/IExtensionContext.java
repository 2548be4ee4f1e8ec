package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What an extension's controllers need of its context: the app's activity and a way to send the
 * app an event.
 */
public interface IExtensionContext
{
    Activity getActivity();

    void dispatchEvent( String code, String data );
}
