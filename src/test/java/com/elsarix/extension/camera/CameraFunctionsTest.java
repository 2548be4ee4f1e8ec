/*
 * Tests the camera extension's functions by calling them by name through AirTestHost.call, on a
 * CameraContext made by CameraExtension. setUp registers camera "0" with FakeCamera. Most tests
 * first run start, which initialises that camera with a 320x240 preview and a 640x480 camera mode
 * and waits for the first camera:ready. Answers are read as booleans or arrays, and effects are
 * checked in the repeatingRequest and triggerRequest that FakeCamera records. The host counts
 * events across the whole test, so each accepted mode change raises the expected camera:ready
 * count by one.
 */
package com.elsarix.extension.camera;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CameraMetadata;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elsarix.test.AirTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.elsarix.test.AirTestHost.call;
import static com.elsarix.test.AirTestHost.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The camera extension's functions, called by name as AIR calls them, on a fake camera "0".
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = { FakeCamera.Device.class, FakeCamera.Session.class, FakeCamera.Reader.class } )
public class CameraFunctionsTest
{
    // Read through await and count for the events the context sends, looked up by event code.
    private AirTestHost _host;
    private CameraContext _ctx;


    @Before
    public void setUp() throws Exception
    {
        _host = new AirTestHost();
        // Camera "0" is registered with 1; pointsAreRefusedWithoutMeteringRegions adds camera "1"
        // with 0 to cover the other case.
        FakeCamera.add( "0", 1 );
        FREContext context = new CameraExtension().createContext( "" );
        _ctx = (CameraContext) context;
        _ctx.v = true;
    }


    // An ActionScript-style mode object with width and height properties, as the mode functions
    // take.
    private static FREObject mode( int width, int height )
    {
        return object( "width", width, "height", height );
    }


    private static FREObject s( String value )
    {
        return FREObject.newObject( value );
    }


    // Calls the named function and reads its answer as a boolean. A null answer would throw here,
    // so the tests that expect null use call directly.
    private boolean bool( String name, FREObject... args )
    {
        return call( _ctx, name, args ).getAsBool();
    }


    private void start() throws Exception
    {
        assertTrue( bool( "initialiseDevice", s( "0" ), object( "previewMode", mode( 320, 240 ), "cameraMode", mode( 640, 480 ) ) ) );
        // Waits until the first camera:ready has arrived, so later calls find the device set up.
        _host.await( "camera:ready", 1 );
    }


    @Test
    public void initialiseAndReleaseDevice() throws Exception
    {
        start();
        assertNotNull( _ctx.controller().getDevice( "0" ) );
        // Only camera "0" was initialised, so "1" has no device.
        assertNull( _ctx.controller().getDevice( "1" ) );

        // releaseDevice takes no arguments and acts on the current device, which is null
        // afterwards.
        assertTrue( bool( "releaseDevice" ) );
        assertNull( _ctx.controller().getCurrentDevice() );
    }


    @Test
    public void modesAreListedAndUnknownDeviceGivesEmptyArray() throws Exception
    {
        start();
        FREArray cameraModes = (FREArray) call( _ctx, "getCameraModes", s( "0" ) );
        // There are two camera modes, the first 640 wide; among the preview modes, the second is
        // 160 wide.
        assertEquals( 2, cameraModes.getLength() );
        assertEquals( 640, cameraModes.getObjectAt( 0 ).getProperty( "width" ).getAsInt() );
        FREArray previewModes = (FREArray) call( _ctx, "getPreviewModes", s( "0" ) );
        assertEquals( 160, previewModes.getObjectAt( 1 ).getProperty( "width" ).getAsInt() );

        // An unknown camera id gives an empty array rather than null.
        assertEquals( 0, ((FREArray) call( _ctx, "getCameraModes", s( "9" ) )).getLength() );
    }


    @Test
    public void modeSupportAndChangeRefuseModesTheDeviceLacks() throws Exception
    {
        start();
        assertTrue( bool( "isCameraModeSupported", s( "0" ), mode( 320, 240 ) ) );
        assertFalse( bool( "isCameraModeSupported", s( "0" ), mode( 1920, 1080 ) ) );
        assertTrue( bool( "isPreviewModeSupported", s( "0" ), mode( 160, 120 ) ) );
        // 640x480 is a camera mode but not a preview mode, so the two lists are checked
        // separately.
        assertFalse( bool( "isPreviewModeSupported", s( "0" ), mode( 640, 480 ) ) );

        assertTrue( bool( "setCameraMode", s( "0" ), mode( 320, 240 ) ) );
        // Each accepted change sends another camera:ready, so the awaited count climbs to 2 and
        // then to 3.
        _host.await( "camera:ready", 2 );
        assertTrue( bool( "setPreviewMode", s( "0" ), mode( 160, 120 ) ) );
        _host.await( "camera:ready", 3 );
        assertFalse( bool( "setPreviewMode", s( "0" ), mode( 640, 480 ) ) );
        // The refused preview change sent no event, so the count stays at 3.
        assertEquals( 3, _host.count( "camera:ready" ) );
    }


    @Test
    public void flashModesIncludingLeavingTorch() throws Exception
    {
        start();
        assertTrue( bool( "isFlashSupported", s( "0" ) ) );
        assertTrue( bool( "isTorchSupported", s( "0" ) ) );
        assertTrue( bool( "setFlashMode", s( "0" ), s( "auto" ) ) );
        // "auto" sets the AE mode to auto flash, while "on" is refused below.
        assertEquals( CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_MODE ) );
        assertFalse( bool( "setFlashMode", s( "0" ), s( "on" ) ) );

        assertTrue( bool( "setFlashMode", s( "0" ), s( "torch" ) ) );
        assertEquals( CameraMetadata.FLASH_MODE_TORCH, (int) FakeCamera.repeatingRequest.get( CaptureRequest.FLASH_MODE ) );
        // Leaving the torch answers false, turns it off and applies the mode 100 ms later.
        assertFalse( bool( "setFlashMode", s( "0" ), s( "auto" ) ) );
        assertEquals( CameraMetadata.FLASH_MODE_OFF, (int) FakeCamera.repeatingRequest.get( CaptureRequest.FLASH_MODE ) );
        assertEquals( CameraMetadata.CONTROL_AE_MODE_ON, (int) FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_MODE ) );
        // Advances the camera thread by 100 ms, which runs the delayed change back to auto flash.
        FakeCamera.runCameraThread( 100 );
        assertEquals( CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_MODE ) );
    }


    @Test
    public void focusModesAndAPointPastTen() throws Exception
    {
        start();
        assertTrue( bool( "isFocusSupported", s( "0" ), s( "focus:mode:auto" ) ) );
        assertFalse( bool( "isFocusSupported", s( "0" ), s( "focus:mode:continuous" ) ) );
        assertTrue( bool( "setFocusMode", s( "0" ), s( "focus:mode:auto" ) ) );
        // the scan starts once; no frame of the repeating request restarts it
        assertEquals( CameraMetadata.CONTROL_AF_TRIGGER_START, (int) FakeCamera.triggerRequest.get( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertEquals( CameraMetadata.CONTROL_AF_TRIGGER_IDLE, (int) FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertFalse( bool( "setFocusMode", s( "0" ), s( "focus:mode:continuous" ) ) );

        // The x of 120.7 is cut to 120, and the region is a 10 by 10 square from the point: (120,
        // 40) to (130, 50).
        assertTrue( bool( "setFocusPointOfInterest", s( "0" ), FREObject.newObject( 120.7 ), FREObject.newObject( 40.0 ) ) );
        assertEquals( new Rect( 120, 40, 130, 50 ), FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AF_REGIONS )[0].getRect() );
    }


    @Test
    public void pointsAreRefusedWithoutMeteringRegions() throws Exception
    {
        // Camera "1" is added with 0 where "0" had 1; on this camera both point calls answer
        // false.
        FakeCamera.add( "1", 0 );
        assertTrue( bool( "initialiseDevice", s( "1" ), object( "previewMode", mode( 320, 240 ), "cameraMode", mode( 640, 480 ) ) ) );
        _host.await( "camera:ready", 1 );
        assertFalse( bool( "setFocusPointOfInterest", s( "1" ), FREObject.newObject( 5.0 ), FREObject.newObject( 5.0 ) ) );
        assertFalse( bool( "setExposurePointOfInterest", s( "1" ), FREObject.newObject( 5.0 ), FREObject.newObject( 5.0 ) ) );
    }


    @Test
    public void whiteBalanceModes() throws Exception
    {
        start();
        assertTrue( bool( "isWhiteBalanceSupported", s( "0" ), s( "white:balance:mode:auto" ) ) );
        assertFalse( bool( "isWhiteBalanceSupported", s( "0" ), s( "white:balance:mode:locked" ) ) );
        // "continuous" is accepted and maps to the auto AWB mode, while "locked" is neither
        // supported nor settable.
        assertTrue( bool( "setWhiteBalanceMode", s( "0" ), s( "white:balance:mode:continuous" ) ) );
        assertEquals( CameraMetadata.CONTROL_AWB_MODE_AUTO, (int) FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AWB_MODE ) );
        assertFalse( bool( "setWhiteBalanceMode", s( "0" ), s( "white:balance:mode:locked" ) ) );
    }


    @Test
    public void exposureModesByShortNameAndPoint() throws Exception
    {
        start();
        assertTrue( bool( "isExposureSupported", s( "0" ), s( "exposure:mode:locked" ) ) );
        // The short name "locked" works as well as the full "exposure:mode:locked". It sets the AE
        // lock, and continuous clears it again.
        assertTrue( bool( "setExposureMode", s( "0" ), s( "locked" ) ) );
        assertTrue( FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_LOCK ) );
        assertTrue( bool( "setExposureMode", s( "0" ), s( "exposure:mode:continuous" ) ) );
        assertFalse( FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_LOCK ) );

        assertTrue( bool( "setExposurePointOfInterest", s( "0" ), FREObject.newObject( 30.0 ), FREObject.newObject( 12.0 ) ) );
        // Again a 10 by 10 region from the point: (30, 12) to (40, 22).
        assertEquals( new Rect( 30, 12, 40, 22 ), FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_REGIONS )[0].getRect() );
    }


    @Test
    public void aNumberWhereAModeNameGoesGivesFalseAndAnError() throws Exception
    {
        start();
        // A number where a mode string belongs gives false and exactly one error event.
        assertFalse( bool( "setExposureMode", s( "0" ), FREObject.newObject( 3 ) ) );
        assertEquals( 1, _host.count( "error" ) );
    }


    @Test
    public void withoutTheLicenceFunctionsAnswerFalseOrNothing() throws Exception
    {
        _ctx.v = false;
        // initialiseDevice answers false and leaves no current device. getCameraModes then gives
        // null, not the empty array an unknown id gives, and no camera:ready is ever counted.
        assertFalse( bool( "initialiseDevice", s( "0" ), object( "previewMode", mode( 320, 240 ), "cameraMode", mode( 640, 480 ) ) ) );
        assertNull( _ctx.controller().getCurrentDevice() );
        assertNull( call( _ctx, "getCameraModes", s( "0" ) ) );
        assertFalse( bool( "isFlashSupported", s( "0" ) ) );
        assertFalse( bool( "setExposureMode", s( "0" ), s( "auto" ) ) );
        assertEquals( 0, _host.count( "camera:ready" ) );
    }
}
