/*
 * Builds the JSON text for asset events: the asset's uri and representation, plus one key, "path"
 * or "error", holding the given value.
 */
package com.elsarix.extension.camerarollextended.events;

import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.util.FREUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of the assetfile:complete and assetfile:error events, as JSON text.
 */
public class AssetFileEvent
{
    public static String formatForEvent( Asset asset, String path )
    {
        return format( asset, "path", path );
    }


    /**
     * A null asset leaves the uri and representation out.
     */
    public static String formatForErrorEvent( Asset asset, String message )
    {
        return format( asset, "error", message );
    }


    private static String format( Asset asset, String key, String value )
    {
        JSONObject object = new JSONObject();
        try
        {
            // With a null asset only the one key is written, so formatForErrorEvent(null, "not
            // found") gives {"error":"not found"}.
            if (asset != null)
            {
                object.put( "uri", asset.uri.toString() );
                object.put( "representation", asset.representation );
            }
            object.put( key, value );
        }
        catch (JSONException e)
        {
            // A failed put is logged, and whatever was put so far is still returned.
            FREUtils.handleException( e );
        }
        return object.toString();
    }
}
