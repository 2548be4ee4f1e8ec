/*
 * Holds a mutable width and height in pixels; equals is not overridden, so Camera2ModeUtils
 * matches modes by comparing both fields.
 */
package com.elsarix.extension.camera.controller;

import java.util.Locale;

/**
 * A capture or preview size of a camera.
 */
public class CameraMode
{
    public int width;
    public int height;


    public CameraMode( int width, int height )
    {
        this.width = width;
        this.height = height;
    }


    @Override
    public String toString()
    {
        // A fixed locale keeps the text the same whatever the device's language.
        return String.format( Locale.UK, "[CameraMode width=%d, height=%d]", width, height );
    }
}
