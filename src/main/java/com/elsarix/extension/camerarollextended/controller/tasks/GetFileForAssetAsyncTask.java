/*
 * Resolves a file path for a stored asset off the main thread and reports it as an event. The
 * constructor looks up the asset by URL and representation on the calling thread, and
 * doInBackground then picks a path. onPostExecute dispatches assetfile:complete with the path, or
 * assetfile:error when the asset or a path is missing.
 */
package com.elsarix.extension.camerarollextended.controller.tasks;

import android.os.AsyncTask;

import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetStore;
import com.elsarix.extension.camerarollextended.controller.CameraRollExtendedController;
import com.elsarix.extension.camerarollextended.events.AssetFileEvent;

public class GetFileForAssetAsyncTask  extends AsyncTask<Void,Void,String>
{

    private String _url;
    private String _representation;

    private CameraRollExtendedController _controller;
    private Asset _asset;


    public GetFileForAssetAsyncTask( CameraRollExtendedController controller, String url, String representation )
    {
        _controller = controller;
        _url = url;
        _representation = representation;
        _asset = _controller.assetStore.getAssetByUrl( _url, _representation );
    }


    @Override
    protected String doInBackground( Void... params )
    {
        String path = null;
        try
        {
            if( _asset != null )
            {
                // An existing nativePath is used first. Otherwise, when the asset needs copying,
                // the path is only computed here, naming the file that copyAssetToApplication
                // writes; no copy is made. For example, a URI path of /external/images/12 gives
                // the files directory plus "/external_images_12".
                if (_asset.nativePath != null && _asset.nativePath.length() > 0)
                {
                    path = _asset.nativePath;
                }
                else if( _controller.assetStore.shouldCopyAssetToApplication(_asset) )
                {
                    path = _controller.activity.getFilesDir().getAbsolutePath() + "/" + AssetStore.filenameForAsset(_asset);
                }
                else if( _asset.uri.getScheme().equals("file") )
                {
                    path = _asset.uri.getPath();
                }
            }

        }
        catch( Exception e )
        {
            // An exception also leaves path null, so the task ends with assetfile:error.
            e.printStackTrace();
        }

        return path;
    }


    @Override
    protected void onPostExecute( String path )
    {
        if( _asset != null )
        {
            if( path != null )
            {
                _controller.dispatcher.dispatchEvent("assetfile:complete",
                        AssetFileEvent.formatForEvent(_asset, path));
            }
            else
            {
                _controller.dispatcher.dispatchEvent("assetfile:error",
                        AssetFileEvent.formatForErrorEvent(_asset, "Failed to get native path"));
            }
        }
        else
        {
            _controller.dispatcher.dispatchEvent("assetfile:error",
                    AssetFileEvent.formatForErrorEvent(null, "Failed to find asset"));
        }
    }


}
