/*
 * Drives the camera roll extension through its function map and reads results back as host status
 * events. setUp builds the host and a context and inserts three one-byte JPEGs into MediaStore.
 * openSelector calls browse, passes the started intent through a Parcel and launches
 * SelectorActivity with it, then collects the grid's paths. tap, submit and finishSelector act on
 * that selector, so openSelector must run first. The native picker test skips the selector and
 * hands a result straight to AndroidActivityWrapper.
 */
package com.elsarix.extension.camerarollextended;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.activities.SelectorActivity;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetStore;
import com.elsarix.extension.camerarollextended.controller.BrowseOptions;
import com.elsarix.extension.camerarollextended.controller.CameraRollExtendedController;
import com.elsarix.test.AirTestHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.elsarix.test.AirTestHost.call;
import static com.elsarix.test.AirTestHost.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera roll extension's functions, called by name as AIR calls them, with images in
 * MediaStore and the selector screen tapped as a user would.
 */
@RunWith( RobolectricTestRunner.class )
public class CameraRollTest
{
    private AirTestHost _host;
    private CameraRollExtendedContext _ctx;
    /**
     * Paths in grid order, refilled by each openSelector; tests compare returned paths against
     * positions here.
     */
    private final ArrayList<String> _images = new ArrayList<String>();
    private SelectorActivity _selector;
    private GridView _grid;


    @Before
    public void setUp() throws Exception
    {
        _host = new AirTestHost();
        // The cast holds only if createContext returns a CameraRollExtendedContext for the empty
        // type.
        _ctx = (CameraRollExtendedContext) new CameraRollExtendedExtension().createContext( "" );
        for (int i = 0; i < 3; i++)
        {
            ContentValues values = new ContentValues();
            values.put( MediaStore.MediaColumns.DISPLAY_NAME, "image" + i + ".jpg" );
            values.put( MediaStore.MediaColumns.MIME_TYPE, "image/jpeg" );
            values.put( MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" );
            Uri uri = _host.activity.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
            OutputStream out = _host.activity.getContentResolver().openOutputStream( uri );
            // Each image holds the single byte i, so the three files differ.
            out.write( new byte[] { (byte) i } );
            out.close();
        }
    }


    /**
     * Browses with the selector, the options crossing the intent as between two activities.
     */
    private void openSelector( Object... options )
    {
        // browse answers true once it has started the selector.
        assertTrue( call( _ctx, "browse", object( options ) ).getAsBool() );
        // Takes the next activity started for a result, which must carry the controller's browse
        // request code.
        ShadowActivity.IntentForResult started = shadowOf( _host.activity ).getNextStartedActivityForResult();
        assertEquals( CameraRollExtendedController.BROWSE_REQUEST_CODE, started.requestCode );
        // Writing the intent to a Parcel and reading it back marshals the BrowseOptions extra as
        // between processes, so options that don't survive parcelling fail here.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel( parcel, 0 );
        parcel.setDataPosition( 0 );
        Intent crossed = Intent.CREATOR.createFromParcel( parcel );
        // Without the class loader the unparcelled extras could not rebuild BrowseOptions.
        crossed.setExtrasClassLoader( BrowseOptions.class.getClassLoader() );
        // setup takes the selector through create, start and resume, so its fragment and grid
        // exist.
        _selector = Robolectric.buildActivity( SelectorActivity.class, crossed ).setup().get();
        Fragment fragment = _selector.getSupportFragmentManager().findFragmentById( R.id.image_grid );
        // The grid is the fragment view's first child.
        _grid = (GridView) ((ViewGroup) fragment.getView()).getChildAt( 0 );
        _images.clear();
        for (int i = 0; i < _grid.getAdapter().getCount(); i++)
        {
            // Each adapter item is a file path string.
            _images.add( (String) _grid.getAdapter().getItem( i ) );
        }
    }


    private void tap( int position )
    {
        // The clicked view is null, and the row id equals the position.
        _grid.performItemClick( null, position, position );
    }


    private Button submit()
    {
        return (Button) _selector.findViewById( R.id.commit );
    }


    /**
     * Hands the selector's result to the controller as AIR does.
     */
    private void finishSelector()
    {
        // The selector must have finished itself before its result is handed on.
        assertTrue( _selector.isFinishing() );
        // Goes to every result listener registered with the wrapper, which is how the controller
        // receives the picks.
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult( CameraRollExtendedController.BROWSE_REQUEST_CODE,
                shadowOf( _selector ).getResultCode(), shadowOf( _selector ).getResultIntent() );
    }


    @Test
    public void browseWithTheSelectorStoresThePicks() throws Exception
    {
        // Options are name, value pairs; autoLoadType later shows up as each asset's
        // representation.
        openSelector( "maximumCount", 3, "useNativePicker", false, "autoLoadType", "thumbnail" );
        assertEquals( 3, _images.size() );
        tap( 0 );
        tap( 2 );
        submit().performClick();
        finishSelector();

        // The first browse:complete event's level carries a JSON array of the picked assets.
        JSONArray assets = new JSONArray( _host.await( "browse:complete", 1 ) );
        assertEquals( 2, assets.length() );
        // Picks keep tap order: asset 0 is image 0 and asset 1 is image 2, not image 1.
        assertEquals( _images.get( 2 ), assets.getJSONObject( 1 ).getString( "path" ) );
        // uri is the file URI built from the picked path.
        assertEquals( Uri.fromFile( new File( _images.get( 0 ) ) ).toString(), assets.getJSONObject( 0 ).getString( "uri" ) );
        assertEquals( 2, _ctx.controller().assetStore.assets.size() );
        assertEquals( "thumbnail", _ctx.controller().assetStore.assets.get( 0 ).representation );
    }


    @Test
    public void backAndBackTextCancel() throws Exception
    {
        openSelector( "maximumCount", 3, "useNativePicker", false );
        tap( 0 );
        // Back cancels even though one image was picked.
        _selector.findViewById( R.id.btn_back ).performClick();
        finishSelector();
        _host.await( "browse:cancel", 1 );

        openSelector( "maximumCount", 3, "useNativePicker", false, "type", "video" );
        // Type video gives asset_type 1, and since only images were inserted the grid is empty.
        assertEquals( 1, _selector.getSupportFragmentManager().findFragmentById( R.id.image_grid ).getArguments().getInt( "asset_type" ) );
        assertEquals( 0, _images.size() );
        _selector.findViewById( R.id.btn_back_txt ).performClick();
        finishSelector();
        // The second cancel of this test, so it waits for event number 2.
        _host.await( "browse:cancel", 2 );
        // Neither cancel stored any asset.
        assertEquals( 0, _ctx.controller().assetStore.assets.size() );
    }


    @Test
    public void singleModeReturnsAtTheFirstTap() throws Exception
    {
        // A maximum of 1 makes the selector finish at the first tap without submit.
        openSelector( "maximumCount", 1, "useNativePicker", false, "type", "image" );
        assertEquals( 0, _selector.getSupportFragmentManager().findFragmentById( R.id.image_grid ).getArguments().getInt( "asset_type" ) );
        tap( 1 );
        assertEquals( Activity.RESULT_OK, shadowOf( _selector ).getResultCode() );
        // subList(1, 2) is the one path at position 1, the image tapped.
        assertEquals( _images.subList( 1, 2 ), shadowOf( _selector ).getResultIntent().getStringArrayListExtra( SelectorActivity.EXTRA_RESULT ) );
    }


    @Test
    public void multiModeTogglesLabelsAndClosesAtMaximum() throws Exception
    {
        // With %count replaced by the count label, one pick of three reads "Send 1/3"; with none
        // picked the count part is left out and the label reads "Send".
        openSelector( "maximumCount", 3, "minimumCount", 2, "autoCloseOnCountReached", true, "useNativePicker", false,
                      "submitLabel", "Send%count", "countLabel", " %selected/%total" );
        // With no type option asset_type is 2.
        assertEquals( 2, _selector.getSupportFragmentManager().findFragmentById( R.id.image_grid ).getArguments().getInt( "asset_type" ) );
        assertEquals( "Send", submit().getText().toString() );
        // Submit stays disabled below the minimum of 2.
        assertFalse( submit().isEnabled() );

        tap( 0 );
        assertEquals( "Send 1/3", submit().getText().toString() );
        assertFalse( submit().isEnabled() );
        // A second tap on the same image deselects it, bringing the label back to "Send".
        tap( 0 );
        assertEquals( "Send", submit().getText().toString() );
        tap( 0 );
        tap( 1 );
        assertEquals( "Send 2/3", submit().getText().toString() );
        // Two picks meet the minimum, so submit enables while the selector stays open.
        assertTrue( submit().isEnabled() );
        assertFalse( _selector.isFinishing() );
        // The third pick reaches the maximum and, with autoCloseOnCountReached, finishes the
        // selector holding all three.
        tap( 2 );
        assertTrue( _selector.isFinishing() );
        assertEquals( 3, shadowOf( _selector ).getResultIntent().getStringArrayListExtra( SelectorActivity.EXTRA_RESULT ).size() );
    }


    @Test
    public void nativePickerCopiesAContentAssetAndGetFileForAssetFindsIt() throws Exception
    {
        // Without useNativePicker false, browse starts the system chooser instead of the selector.
        assertTrue( call( _ctx, "browse", object( "maximumCount", 2, "type", "image", "title", "Pick", "autoLoadType", "full" ) ).getAsBool() );
        Intent chooser = shadowOf( _host.activity ).getNextStartedActivityForResult().intent;
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        assertEquals( "Pick", chooser.getStringExtra( Intent.EXTRA_TITLE ) );
        Intent picker = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_GET_CONTENT, picker.getAction() );
        assertEquals( "image/*", picker.getType() );
        // maximumCount 2 turns on multiple selection in the wrapped GET_CONTENT intent.
        assertTrue( picker.getBooleanExtra( Intent.EXTRA_ALLOW_MULTIPLE, false ) );

        Uri uri = Uri.parse( "content://com.example.photos/pic/7" );
        // The shadow resolver serves these four bytes for the URI, which the controller copies.
        shadowOf( _host.activity.getContentResolver() ).registerInputStream( uri, new ByteArrayInputStream( "jpeg".getBytes() ) );
        // The result goes straight to the wrapper, as the system picker would send it.
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult( CameraRollExtendedController.BROWSE_REQUEST_CODE,
                Activity.RESULT_OK, new Intent().setData( uri ) );
        String path = new JSONArray( _host.await( "browse:complete", 1 ) ).getJSONObject( 0 ).getString( "path" );
        // The copy lands in filesDir named from the URI path with slashes turned into underscores:
        // /pic/7 becomes pic_7.
        assertEquals( _host.activity.getFilesDir() + "/pic_7", path );
        assertEquals( "jpeg", new String( Files.readAllBytes( new File( path ).toPath() ) ) );

        // getFileForAsset looks the asset up by URI and representation, here the full copy just
        // made.
        call( _ctx, "getFileForAsset", FREObject.newObject( uri.toString() ), FREObject.newObject( "full" ) );
        JSONObject found = new JSONObject( _host.await( "assetfile:complete", 1 ) );
        assertEquals( path, found.getString( "path" ) );
        assertEquals( "full", found.getString( "representation" ) );

        call( _ctx, "getFileForAsset", FREObject.newObject( uri.toString() ), FREObject.newObject( "thumbnail" ) );
        // Only a full representation was stored, so asking for thumbnail reports an error.
        assertEquals( "Failed to find asset", new JSONObject( _host.await( "assetfile:error", 1 ) ).getString( "error" ) );
    }


    @Test
    public void theStoreKeepsOneEntryAKeyAndFreesBitmaps() throws Exception
    {
        AssetStore store = _ctx.controller().assetStore;
        Asset first = new Asset( Uri.parse( "content://media/external/images/media/42" ), "full", "" );
        first.bitmap = Bitmap.createBitmap( 2, 2, Bitmap.Config.ARGB_8888 );
        Asset second = new Asset( first.uri, "full", "" );
        second.bitmap = Bitmap.createBitmap( 2, 2, Bitmap.Config.ARGB_8888 );
        Bitmap secondBitmap = second.bitmap;
        // Adding the same asset twice, then another with the same URI and representation, leaves
        // one entry, the last one added.
        store.addAsset( first );
        store.addAsset( first );
        store.addAsset( second );
        assertEquals( 1, store.assets.size() );
        assertTrue( store.getAssetByUrl( first.uri.toString(), "full" ) == second );
        // The replaced asset's bitmap is released and its field set to null.
        assertNull( first.bitmap );
        // Path segments joined by underscores, without the authority: /external/images/media/42
        // gives external_images_media_42.
        assertEquals( "external_images_media_42", AssetStore.filenameForAsset( second ) );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        // Only MEDIA_MOUNTED counts as writable; a read-only mount does not.
        assertTrue( store.isExternalStorageWritable() );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED_READ_ONLY );
        assertFalse( store.isExternalStorageWritable() );

        _ctx.dispose();
        // Disposing the context recycles the bitmaps of assets still in the store.
        assertTrue( secondBitmap.isRecycled() );
    }
}
