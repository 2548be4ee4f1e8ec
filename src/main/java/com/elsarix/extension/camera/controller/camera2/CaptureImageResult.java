/*
 * Holds one still capture's outcome, which ProcessImageCaptureTask fills: the decoded bitmap
 * first, then a file path when the image was saved. Width and height are copied when the bitmap is
 * set, so they stay readable after release recycles it.
 */
package com.elsarix.extension.camera.controller.camera2;

import android.graphics.Bitmap;

/**
 * The outcome of a still capture: the bitmap, its size, its orientation and, when saved, its file.
 */
public class CaptureImageResult
{
    private Bitmap _bitmap = null;
    private int _width = 0;
    private int _height = 0;
    private int _orientation = 0;
    private String _filename = null;


    public Bitmap getBitmap()
    {
        return _bitmap;
    }


    /**
     * A null bitmap, for example from a JPEG that BitmapFactory could not decode, throws
     * NullPointerException here.
     */
    public void setBitmap( Bitmap bitmap )
    {
        _bitmap = bitmap;
        _width = bitmap.getWidth();
        _height = bitmap.getHeight();
    }


    public int getWidth()
    {
        return _width;
    }


    public int getHeight()
    {
        return _height;
    }


    public int getOrientation()
    {
        return _orientation;
    }


    public void setOrientation( int orientation )
    {
        _orientation = orientation;
    }


    public String getFilename()
    {
        return _filename;
    }


    public void setFilename( String filename )
    {
        _filename = filename;
    }


    /**
     * Recycles the bitmap.
     */
    public void release()
    {
        if (_bitmap != null)
        {
            _bitmap.recycle();
            _bitmap = null;
        }
    }
}
