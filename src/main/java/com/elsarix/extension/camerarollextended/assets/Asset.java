package com.elsarix.extension.camerarollextended.assets;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Locale;

/**
 * A picked item: its uri, the representation it was loaded as, its file and any loaded bitmap.
 */
public class Asset
{
    public Uri      uri;
    public String   representation  = "";
    public String   nativePath      = "";
    public String   filename        = "";
    public Bitmap   bitmap          = null;


    public Asset( Uri uri, String representation, String nativePath )
    {
        this.uri = uri;
        this.representation = representation;
        this.nativePath = nativePath;
    }


    @Override
    public String toString()
    {
        return String.format( Locale.UK, "[Asset uri=%s, representation=%s, nativePath=%s]", uri, representation, nativePath );
    }
}
