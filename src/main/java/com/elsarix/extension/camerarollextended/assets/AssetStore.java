package com.elsarix.extension.camerarollextended.assets;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.elsarix.extension.camerarollextended.util.Assets;
import com.elsarix.extension.camerarollextended.util.FREUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds assets keyed by uri string plus representation. addAsset keeps at most one entry per key.
 */
public class AssetStore
{
    public static final String TAG = AssetStore.class.getSimpleName();

    private Activity _activity;
    public ArrayList<Asset> assets;

    public AssetStore( Activity activity )
    {
        _activity = activity;
        assets = new ArrayList<Asset>();
    }


    /**
     * Recycle all the loaded Bitmaps to release memory cache
     */
    public void cleanupCache()
    {
        // Entries stay in the list and only their bitmaps are freed, so later readers must cope
        // with a null bitmap.
        for (Asset asset : assets)
        {
            if (asset.bitmap != null)
            {
                asset.bitmap.recycle();
                asset.bitmap = null;
            }
        }
    }


    /**
     * Check whether the asset has to be copied into the application directory:
     * a content uri without a native path, or a native path that can't be read
     */
    public boolean shouldCopyAssetToApplication(Asset asset)
    {
        // A content uri with an empty nativePath is copied, and so is an unreadable non-content
        // path. A readable file is not copied, and any exception, for example a null scheme or
        // nativePath, gives false.
        boolean shouldCopy = true;
        try
        {
            if (asset.uri.getScheme().equals("content") && asset.nativePath.length() == 0)
            {
                shouldCopy = true;
            } else
            {
                File f = new File(asset.nativePath);
                if (f.canRead())
                {
                    shouldCopy = false;
                }
            }

        }
        catch (Exception e)
        {
            shouldCopy = false;
        }
        return shouldCopy;
    }



    /**
     * Copy the asset content into the application files directory
     */
    public void copyAssetToApplication(Asset asset)
    {
        FREUtils.log(TAG, "copyAssetToApplication( %s )", asset.toString());
        try
        {
            String filename = filenameForAsset(asset);
            FREUtils.log(TAG, "filename=%s", filename);

            // Both streams are closed, and a failed copy goes to the catch below before
            // nativePath is set.
            try (InputStream in = _activity.getContentResolver().openInputStream(asset.uri);
                 FileOutputStream out = _activity.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                Assets.copyFile(in, out);
            }

            asset.filename = filename;
            // nativePath now points at the private copy, so later lookups use it directly. The
            // name equals filenameForAsset, which GetFileForAssetAsyncTask relies on.
            asset.nativePath = _activity.getFilesDir().getAbsolutePath() + "/" + filename;
            FREUtils.log(TAG, "asset.nativePath=%s", asset.nativePath);
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
        }
    }


    public static String filenameForAsset(Asset asset)
    {
        // The path "/external/images/media/42" becomes "external_images_media_42". One leading "/"
        // and then one leading "-" are dropped, and ":" also becomes "_".
        String url = asset.uri.getPath();
        if( url.substring(0,1).equals("/") ) {
            url = url.substring(1);
        }
        if( url.substring(0,1).equals("-") )
        {
            url = url.substring( 1 );
        }
        return url.replace("/", "_").replace(":", "_");
    }


    /**
     * Add an asset to the store, checking it doesn't already exist
     */
    public void addAsset(Asset asset)
    {
        FREUtils.log(TAG, "addAsset( [%s, %s] )",
                asset.uri.toString(),
                asset.representation);

        // If the same instance is already stored, nothing changes. A different instance with the
        // same key has its old bitmap recycled and is removed, then the new asset is appended.
        Asset existingAsset = getAssetByUrl(asset.uri.toString(), asset.representation);
        if( existingAsset == null )
        {
            assets.add(asset);
        }
        else if( existingAsset != asset )
        {
            cleanupAssetByUrl( asset.uri.toString(), asset.representation, true );
            assets.add(asset);
        }
    }


    /**
     * Remove any cached asset data for the given URL and representation, doesn't
     * actually remove from the stored assets.
     */
    public void cleanupAssetByUrl(String url, String representation)
    {
        cleanupAssetByUrl( url, representation, false );
    }


    public void cleanupAssetByUrl(String url, String representation, boolean removeAsset )
    {
        FREUtils.log(TAG, "cleanupAssetByUrl( %s, %s )", url, representation);

        // An unknown url and representation pair is a no-op.
        int index = getAssetIndexByUrl(url, representation);
        if( index != -1 )
        {
            Asset asset = assets.get(index);

            // Recycle any bitmaps
            if (asset.bitmap != null)
            {
                FREUtils.log(TAG, "removeAssetByUrl::recycling bitmap");
                asset.bitmap.recycle();
                asset.bitmap = null;
            }

            if( removeAsset )
            {
                assets.remove(index);
            }
        }
    }


    /**
     * Search for an Asset by URL & Representation in the list of assets
     *
     * @param url           The URL of the asset to search for
     */
    public int getAssetIndexByUrl(String url, String representation)
    {
        FREUtils.log(TAG, "getAssetIndexByUrl( %s,  %s )",
                url,
                representation);

        // Linear scan that returns the first match, or -1 when nothing matches.
        for (int i = 0; i < assets.size(); i++)
        {
            FREUtils.log(TAG, "assets[%d] = %s:%s", i, assets.get(i).uri, assets.get(i).representation );

            if ( url.equals(assets.get(i).uri.toString()) &&
                    representation.equals(assets.get(i).representation) )
            {
                return i;
            }
        }

        return -1;
    }


    /**
     * Search for an Asset by URL & Representation in the list of assets
     *
     * @param url           The URL of the asset to search for
     */
    public Asset getAssetByUrl(String url, String representation)
    {
        int index = getAssetIndexByUrl(url, representation);
        if( index != -1 )
        {
            return assets.get(index);
        }

        return null;
    }


    /**
     * Check if external storage is writable
     */
    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }


}
