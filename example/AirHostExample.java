/*
 * Runs extensions as AIR would, inside Robolectric, and prints what they answer and send. The run
 * first puts a host activity into the AIR wrapper and registers this object as the status
 * listener; only then does start load each extension, and call invokes its functions by name. It
 * exercises GPS register and deregister, then camera initialisation against a fake camera "0",
 * then a camera-roll browse over two JPEGs it has inserted. It then plays the user in the
 * extension's selector activity and hands the selector's result back through the wrapper. _events
 * is shared between onStatusEvent and awaitEvents, and the last step parses the first event's
 * level as a JSON array of assets.
 */
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.R;
import com.elsarix.extension.camerarollextended.activities.SelectorActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does AIR's part for the four extensions, under Robolectric with a plain host activity: loads each
 * extension class by name, creates its context, calls functions by name and prints each answer and
 * each status event. Not a test; run it with: mvn -B test -Dtest=AirHostExample
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AirHostExample implements FREContext.StatusEventListener
{
    /**
     * The level string of each status event, in arrival order; the contexts put their event data
     * in the level, so this is where the run finds the picked assets.
     */
    private final List<String> _events = new ArrayList<String>();


    /**
     * Synchronized because it appends to the list that awaitEvents counts and the run later reads.
     */
    @Override
    public synchronized void onStatusEvent( FREContext context, String code, String level )
    {
        System.out.println( "  event " + code + " " + level );
        _events.add( level );
    }


    /**
     * Instantiates the class through its public no-argument constructor and calls initialize
     * before createContext, as AIR does; a missing class throws and ends the run.
     */
    private static FREContext start( String className ) throws Exception
    {
        FREExtension extension = (FREExtension) Class.forName( className ).getDeclaredConstructor().newInstance();
        extension.initialize();
        FREContext context = extension.createContext( "" );
        // A TreeSet sorts the names so the printed list is the same on every run.
        System.out.println( className + " functions " + new TreeSet<String>( context.getFunctions().keySet() ) );
        return context;
    }


    /**
     * Looks the function up by name in a fresh map; an unknown name gets null from the map and
     * throws NullPointerException. It prints the answer with getAsBool, so it suits functions that
     * answer booleans.
     */
    private static FREObject call( FREContext context, String name, FREObject... args )
    {
        FREObject answer = context.getFunctions().get( name ).call( context, args );
        System.out.println( "  " + name + " -> " + (answer == null ? "null" : answer.getAsBool()) );
        return answer;
    }


    /**
     * Takes name/value pairs, for example object("width", 640, "height", 480) gives {width: 640,
     * height: 480}. An odd count throws ArrayIndexOutOfBoundsException at properties[i + 1], and a
     * value that is not an FREObject, Integer or Boolean fails the Boolean cast.
     */
    private static FREObject object( Object... properties )
    {
        FREObject object = FREObject.newObject( "Object", null );
        for (int i = 0; i < properties.length; i += 2)
        {
            Object value = properties[i + 1];
            object.setProperty( (String) properties[i], value instanceof FREObject ? (FREObject) value
                    : value instanceof Integer ? FREObject.newObject( (Integer) value ) : FREObject.newObject( (Boolean) value ) );
        }
        return object;
    }


    /**
     * Runs the main looper until the events number count.
     */
    private void awaitEvents( int count ) throws InterruptedException
    {
        // Gives up after 500 rounds, about five seconds of sleeping plus idle time, without
        // failing; a later _events.get then throws if too few events arrived.
        for (int i = 0; i < 500 && _events.size() < count; i++)
        {
            // Runs whatever has been posted to the main looper, which Robolectric does not run by
            // itself in this test thread.
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 10 );
        }
    }


    @Test
    public void run() throws Exception
    {
        Activity host = Robolectric.buildActivity( Activity.class ).setup().get();
        // Set before any extension is started, so anything that reaches the app's activity through
        // the wrapper finds this host.
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity( host );
        FREContext.setStatusEventListener( this );

        FREContext gps = start( "com.obbemex.enablegps.EnableGPSExtension" );
        call( gps, "register" );
        call( gps, "deregister" );

        // Registers camera "0" with empty characteristics, so the id passed to initialiseDevice
        // below names a camera the camera service knows.
        shadowOf( (CameraManager) host.getSystemService( Context.CAMERA_SERVICE ) ).addCamera( "0", ShadowCameraCharacteristics.newCameraCharacteristics() );
        FREContext camera = start( "com.elsarix.extension.camera.CameraExtension" );
        // One mode object serves as both the previewMode and the cameraMode option.
        FREObject mode = object( "width", 640, "height", 480 );
        call( camera, "initialiseDevice", FREObject.newObject( "0" ), object( "previewMode", mode, "cameraMode", mode ) );
        call( camera, "isFlashSupported", FREObject.newObject( "0" ) );

        // Inserts two solid-colour 96x96 JPEGs under DCIM/, so a browse with maximumCount 2 has
        // two images to show.
        for (int color : new int[] { Color.rgb( 230, 80, 60 ), Color.rgb( 60, 160, 90 ) })
        {
            ContentValues values = new ContentValues();
            values.put( MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg" );
            values.put( MediaStore.MediaColumns.MIME_TYPE, "image/jpeg" );
            values.put( MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" );
            Uri uri = host.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
            Bitmap photo = Bitmap.createBitmap( 96, 96, Bitmap.Config.ARGB_8888 );
            photo.eraseColor( color );
            OutputStream out = host.getContentResolver().openOutputStream( uri );
            photo.compress( Bitmap.CompressFormat.JPEG, 90, out );
            out.close();
        }
        FREContext roll = start( "com.elsarix.extension.camerarollextended.CameraRollExtendedExtension" );
        // With useNativePicker false the extension starts its own SelectorActivity, which the next
        // lines take from the host's shadow.
        call( roll, "browse", object( "maximumCount", 2, "useNativePicker", false ) );

        // The user's part: the selector the controller started, both images tapped, then submit.
        ShadowActivity.IntentForResult started = shadowOf( host ).getNextStartedActivityForResult();
        // Built from the captured intent so the selector sees the same extras the controller gave
        // it.
        SelectorActivity selector = Robolectric.buildActivity( SelectorActivity.class, started.intent ).setup().get();
        View fragmentView = selector.getSupportFragmentManager().findFragmentById( R.id.image_grid ).getView();
        // Assumes the grid is the first child of the fragment's view.
        GridView grid = (GridView) ((ViewGroup) fragmentView).getChildAt( 0 );
        // Positions 0 and 1 select both inserted images.
        grid.performItemClick( null, 0, 0 );
        grid.performItemClick( null, 1, 1 );

        View screen = selector.getWindow().getDecorView();
        // Measured and laid out by hand at 720x1280, since nothing else lays out the window here;
        // drawing real pixels relies on the NATIVE graphics mode set on the class.
        screen.measure( View.MeasureSpec.makeMeasureSpec( 720, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1280, View.MeasureSpec.EXACTLY ) );
        screen.layout( 0, 0, 720, 1280 );
        Bitmap shot = Bitmap.createBitmap( 720, 1280, Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( shot ) );
        FileOutputStream png = new FileOutputStream( "target/selector.png" );
        shot.compress( Bitmap.CompressFormat.PNG, 100, png );
        png.close();
        System.out.println( "selector screen saved as target/selector.png" );

        // The commit button sets the selector's result; the next call passes it to the wrapper, as
        // the AIR runtime would, because Robolectric does not deliver it to the host.
        selector.findViewById( R.id.commit ).performClick();
        AndroidActivityWrapper.GetAndroidActivityWrapper().onActivityResult( started.requestCode,
                shadowOf( selector ).getResultCode(), shadowOf( selector ).getResultIntent() );
        awaitEvents( 1 );

        // The first event's level is parsed as a JSON array, and the first element's "uri" names
        // the asset to fetch.
        String firstUri = new JSONArray( _events.get( 0 ) ).getJSONObject( 0 ).getString( "uri" );
        // The second argument is an empty string; the answer comes as the second event that
        // awaitEvents(2) waits for.
        call( roll, "getFileForAsset", FREObject.newObject( firstUri ), FREObject.newObject( "" ) );
        awaitEvents( 2 );
    }
}
