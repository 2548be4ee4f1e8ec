/*
 * Options for one still capture, both false by default; ProcessImageCaptureTask writes the image
 * to a file only when saveToCameraRoll is true.
 */
package com.elsarix.extension.camera.controller;

import java.util.Locale;

/**
 * How a still image is to be captured.
 */
public class CaptureImageRequest
{
    public boolean waitForAdjustments = false;
    public boolean saveToCameraRoll = false;


    @Override
    public String toString()
    {
        return String.format( Locale.UK, "[CaptureImageRequest waitForAdjustments=%b, saveToCameraRoll=%b]",
                              waitForAdjustments, saveToCameraRoll );
    }
}
