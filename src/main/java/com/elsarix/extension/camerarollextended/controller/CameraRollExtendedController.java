/*
 * Runs a camera roll pick and keeps what was picked. browse saves the options, registers the
 * controller for activity results with AIR's activity wrapper, and starts either SelectorActivity
 * or a chooser over the system content picker. onActivityResult turns the returned paths or uris
 * into Asset objects, stores them in the shared AssetStore and sends their JSON to AIR. It reads
 * the saved options, so a browse must come before its result.
 */
package com.elsarix.extension.camerarollextended.controller;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.activities.SelectorActivity;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetStore;
import com.elsarix.extension.camerarollextended.controller.tasks.GetFileForAssetAsyncTask;
import com.elsarix.extension.camerarollextended.events.AssetFileEvent;
import com.elsarix.extension.camerarollextended.util.FREUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs the camera roll extension: browse through SelectorActivity or the system picker, store the
 * picks, and find files for stored assets.
 */
public class CameraRollExtendedController implements ActivityResultCallback
{
    public static final String TAG = CameraRollExtendedController.class.getSimpleName();

    /**
     * Tags the browse request; onActivityResult passes over results that carry any other code.
     */
    public static final int BROWSE_REQUEST_CODE = 4352;

    public AssetStore           assetStore;
    public Activity             activity;
    public IExtensionContext    dispatcher;

    /**
     * The options of the latest browse, which onActivityResult reads for the representation of
     * each pick.
     */
    private BrowseOptions       _options = null;


    public CameraRollExtendedController( IExtensionContext context )
    {
        dispatcher = context;
        activity = context.getActivity();
        assetStore = new AssetStore( activity );
    }


    /**
     * Starts the selector, or with useNativePicker a chooser over the system picker, for a result.
     */
    public boolean browse( BrowseOptions options )
    {
        FREUtils.log( TAG, "browse( %s )", options.toString() );
        _options = options;
        Intent intent;
        if (options.useNativePicker)
        {
            Intent picker = new Intent( Intent.ACTION_GET_CONTENT );
            if ("image".equals( options.type ) || "video".equals( options.type ))
            {
                picker.setType( options.type + "/*" );
            }
            else
            {
                picker.setType( "*/*" );
                picker.putExtra( Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" } );
            }
            // Multiple selection is allowed only when more than one item may be picked, so a
            // maximumCount of 1 gives a single pick.
            picker.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, options.maximumCount > 1 );
            intent = Intent.createChooser( picker, options.title );
        }
        else
        {
            intent = new Intent( activity, SelectorActivity.class );
            intent.putExtra( SelectorActivity.EXTRA_OPTIONS, options );
        }
        // The listener is registered before the start so that the result finds it;
        // onActivityResult removes it again.
        AndroidActivityWrapper.GetAndroidActivityWrapper().addActivityResultListener( this );
        activity.startActivityForResult( intent, BROWSE_REQUEST_CODE );
        return true;
    }


    /**
     * Stores the picks under the autoLoadType representation, copying content assets into the
     * app's files where needed, and sends them with browse:complete; a cancel sends browse:cancel.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        if (requestCode != BROWSE_REQUEST_CODE)
        {
            return;
        }
        // The listener is removed on the first matching result, so each browse adds one listener
        // and takes it away again.
        AndroidActivityWrapper.GetAndroidActivityWrapper().removeActivityResultListener( this );
        if (resultCode != Activity.RESULT_OK || intent == null)
        {
            dispatcher.dispatchEvent( "browse:cancel", "" );
            return;
        }

        ArrayList<Asset> picked = new ArrayList<Asset>();
        // Sources are tried in this order: the selector's path list, then the clip data, then the
        // single data uri. When none is present, the picks stay empty and browse:complete carries
        // "[]".
        ArrayList<String> paths = intent.getStringArrayListExtra( SelectorActivity.EXTRA_RESULT );
        ClipData clip = intent.getClipData();
        if (paths != null)
        {
            for (String path : paths)
            {
                picked.add( new Asset( Uri.fromFile( new File( path ) ), _options.autoLoadType, path ) );
            }
        }
        else if (clip != null)
        {
            for (int i = 0; i < clip.getItemCount(); i++)
            {
                picked.add( new Asset( clip.getItemAt( i ).getUri(), _options.autoLoadType, "" ) );
            }
        }
        else if (intent.getData() != null)
        {
            picked.add( new Asset( intent.getData(), _options.autoLoadType, "" ) );
        }

        ArrayList<String> items = new ArrayList<String>();
        for (Asset asset : picked)
        {
            // The copy is made before the asset is stored and formatted, so the event carries
            // nativePath as it stands after the copy.
            if (assetStore.shouldCopyAssetToApplication( asset ))
            {
                assetStore.copyAssetToApplication( asset );
            }
            assetStore.addAsset( asset );
            items.add( AssetFileEvent.formatForEvent( asset, asset.nativePath ) );
        }
        // Each item is a JSON object, so joining them with commas inside brackets gives a JSON
        // array; two picks give "[{...},{...}]".
        dispatcher.dispatchEvent( "browse:complete", "[" + TextUtils.join( ",", items ) + "]" );
    }


    public void getFileForAsset( String url, String representation )
    {
        new GetFileForAssetAsyncTask( this, url, representation ).execute();
    }
}
