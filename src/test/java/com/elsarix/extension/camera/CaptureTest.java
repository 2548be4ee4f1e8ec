/*
 * Tests still capture and preview frames by calling Camera2Device directly, after setUp
 * initialises camera "0" through the controller with a 160x120 preview and a 640x480 camera mode.
 * setUp also encodes a blank 8x6 image as JPEG with ImageIO and queues it in FakeCamera.nextJpeg
 * as the next still. Results are posted on FakeCamera.handler and handled by running the camera
 * thread, which can also advance time by a number of milliseconds. Each test steps the device by
 * hand this way, then checks the requests FakeCamera recorded and the events the host counted.
 */
package com.elsarix.extension.camera;

import android.database.Cursor;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.CameraMetadata;
import android.os.Environment;
import android.provider.MediaStore;

import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.camera2.Camera2Device;
import com.elsarix.test.AirTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Still capture and preview frames through Camera2Device's public calls, on a fake camera "0".
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = { FakeCamera.Device.class, FakeCamera.Session.class, FakeCamera.Reader.class } )
public class CaptureTest
{
    private AirTestHost _host;
    private CameraContext _ctx;
    private Camera2Device _device;
    // The encoded bytes, kept to compare against the files written by the camera roll save.
    private byte[] _jpeg;


    @Before
    public void setUp() throws Exception
    {
        _host = new AirTestHost();
        FakeCamera.add( "0", 1 );
        _ctx = (CameraContext) new CameraExtension().createContext( "" );
        CameraParameters parameters = new CameraParameters();
        parameters.previewMode = new CameraMode( 160, 120 );
        parameters.cameraMode = new CameraMode( 640, 480 );
        assertTrue( _ctx.controller().initialiseDevice( "0", parameters ) );
        _host.await( "camera:ready", 1 );
        _device = (Camera2Device) _ctx.controller().getCurrentDevice();

        BufferedImage image = new BufferedImage( 8, 6, BufferedImage.TYPE_INT_RGB );
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write( image, "jpg", jpeg );
        _jpeg = jpeg.toByteArray();
        FakeCamera.nextJpeg = new FakeCamera.TestImage( ImageFormat.JPEG, 8, 6, _jpeg );
    }


    private static CaptureImageRequest request( boolean waitForAdjustments, boolean saveToCameraRoll )
    {
        CaptureImageRequest request = new CaptureImageRequest();
        request.waitForAdjustments = waitForAdjustments;
        request.saveToCameraRoll = saveToCameraRoll;
        return request;
    }


    /**
     * A partial result as a device may give it: the states, but no AF mode.
     */
    private static void result( int afState, int aeState, int awbState )
    {
        // The callback gets a null session and the current repeating request.
        FakeCamera.handler.post( () -> FakeCamera.repeatingCallback.onCaptureProgressed( null, FakeCamera.repeatingRequest,
                TotalCaptureResultBuilder.newBuilder()
                        .set( CaptureResult.CONTROL_AF_STATE, afState )
                        .set( CaptureResult.CONTROL_AE_STATE, aeState )
                        .set( CaptureResult.CONTROL_AWB_STATE, awbState ).build() ) );
        // Runs what was posted with no time advanced, so the result is handled before this method
        // returns.
        FakeCamera.runCameraThread( 0 );
    }


    @Test
    public void captureImage() throws Exception
    {
        // No waiting and no saving, so the still is taken straight away.
        assertTrue( _device.captureImage( request( false, false ) ) );
        _host.await( "camera:captured", 1 );

        // The image FakeCamera handed over must be closed once the device has read it.
        assertTrue( ((FakeCamera.TestImage) FakeCamera.nextJpeg).closed );
        assertEquals( 8, _device.getCapturedImage().getWidth() );
        assertEquals( 6, _device.getCapturedImageHeight() );
        assertEquals( 8, _device.getCapturedImageWidth() );
        // Width and height come from the 8x6 JPEG, not from the 640x480 camera mode.
        assertEquals( 1, _device.getCapturedImageOrientation() );
        // the display's ROTATION_0 with a sensor at 90 degrees
        assertEquals( 90, (int) FakeCamera.stillRequest.get( CaptureRequest.JPEG_ORIENTATION ) );

        _device.releaseCapturedImage();
        assertNull( _device.getCapturedImage() );
    }


    @Test
    public void previewFramesAreARGB() throws Exception
    {
        // Four bytes per pixel of the 160x120 preview: 76800.
        assertEquals( 160 * 120 * 4, _device.getFrameBufferLength() );
        // No frame has arrived yet, so there is nothing to copy.
        assertFalse( _device.getFrameBytes( ByteBuffer.allocate( _device.getFrameBufferLength() ) ) );

        // 2x2 pixels: grey, white, black, and a red chroma
        FakeCamera.readers.get( ImageFormat.YUV_420_888 ).deliver( new FakeCamera.TestImage( ImageFormat.YUV_420_888, 2, 2,
                new byte[] { (byte) 128, (byte) 255, 0, 76 }, new byte[] { 85 }, new byte[] { (byte) 255 } ) );
        // The formula below treats 85 as the blue difference and 255 as the red difference, each
        // shared by all four pixels and centred on 128: 85 - 128 = -43 and 255 - 128 = 127.
        _host.await( "camera:frame", 1 );

        // Sixteen bytes: 2x2 pixels at four bytes each, far smaller than the preview length
        // checked above.
        ByteBuffer frame = ByteBuffer.allocate( 16 );
        assertTrue( _device.getFrameBytes( frame ) );
        byte[] expected = new byte[ 16 ];
        int[] luma = { 128, 255, 0, 76 };
        for (int i = 0; i < 4; i++)
        {
            // For the grey pixel, Y 128: r = 128 + 178.05 clamps to 255, g = 128 + 14.8 - 90.7
            // rounds to 52, and b = 128 - 76.2 rounds to 52. For Y 0, g and b clamp to 0.
            double r = luma[i] + 1.402 * 127, g = luma[i] - 0.344136 * -43 - 0.714136 * 127, b = luma[i] + 1.772 * -43;
            // Alpha comes first and is always 255, followed by red, green and blue.
            expected[i * 4] = (byte) 255;
            expected[i * 4 + 1] = (byte) Math.max( 0, Math.min( 255, Math.round( r ) ) );
            expected[i * 4 + 2] = (byte) Math.max( 0, Math.min( 255, Math.round( g ) ) );
            expected[i * 4 + 3] = (byte) Math.max( 0, Math.min( 255, Math.round( b ) ) );
        }
        assertArrayEquals( expected, frame.array() );
    }


    @Test
    public void captureIsRefusedWhileUnderWayOrWithoutSession() throws Exception
    {
        assertTrue( _device.captureImage( request( true, false ) ) );
        // The waiting capture from the line above is still under way, so this one is refused.
        assertFalse( _device.captureImage( request( false, false ) ) );

        // A device that was never initialised has no session and refuses at once.
        assertFalse( new Camera2Device( _ctx ).captureImage( request( false, false ) ) );
    }


    @Test
    public void waitForAdjustmentsCapturesOnceSettled() throws Exception
    {
        assertTrue( _device.captureImage( request( true, false ) ) );
        // the triggers go out once and not on every preview frame
        assertEquals( CameraMetadata.CONTROL_AF_TRIGGER_START, (int) FakeCamera.triggerRequest.get( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertEquals( CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) FakeCamera.triggerRequest.get( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER ) );
        assertNotEquals( Integer.valueOf( CameraMetadata.CONTROL_AF_TRIGGER_START ), FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AF_TRIGGER ) );
        // Focus is still scanning while exposure and white balance are searching, so no still is
        // requested yet.
        result( CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AWB_STATE_SEARCHING );
        assertNull( FakeCamera.stillRequest );

        // Focus is locked and both others have converged, so the still goes out and
        // camera:captured follows.
        result( CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AWB_STATE_CONVERGED );
        _host.await( "camera:captured", 1 );
        // once the still completes, the preview is unlocked and a new capture is taken
        FakeCamera.runCameraThread( 0 );
        // The trigger request now cancels the focus trigger, and the repeating request is back to
        // idle.
        assertEquals( CameraMetadata.CONTROL_AF_TRIGGER_CANCEL, (int) FakeCamera.triggerRequest.get( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertEquals( CameraMetadata.CONTROL_AF_TRIGGER_IDLE, (int) FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AF_TRIGGER ) );
        assertTrue( _device.captureImage( request( false, false ) ) );
    }


    @Test
    public void aFailedStillLetsTheNextCaptureThrough() throws Exception
    {
        // No JPEG is queued for this still.
        FakeCamera.nextJpeg = null;
        assertTrue( _device.captureImage( request( false, false ) ) );
        FakeCamera.runCameraThread( 0 );
        // Running the camera thread once lets the failed still finish, so the next capture is
        // accepted rather than refused as under way.
        assertTrue( _device.captureImage( request( false, false ) ) );
    }


    @Test
    public void autoExposurePassesOverResultsWithoutAEStateThenLocks() throws Exception
    {
        assertTrue( _device.setExposureMode( "exposure:mode:auto" ) );
        FakeCamera.handler.post( () -> FakeCamera.repeatingCallback.onCaptureProgressed( null, FakeCamera.repeatingRequest,
                TotalCaptureResultBuilder.newBuilder().build() ) );
        FakeCamera.runCameraThread( 0 );
        // With no AE state, the lock is left off.
        assertFalse( FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_LOCK ) );

        result( CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AWB_STATE_SEARCHING );
        // A converged AE state locks exposure even though focus is still scanning.
        assertTrue( FakeCamera.repeatingRequest.get( CaptureRequest.CONTROL_AE_LOCK ) );
    }


    @Test
    public void waitForAdjustmentsCapturesAfterTheTimeout() throws Exception
    {
        assertTrue( _device.captureImage( request( true, false ) ) );
        // Exactly 5000 ms have passed, and the searching result below still does not capture.
        FakeCamera.runCameraThread( 5000 );
        result( CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AWB_STATE_SEARCHING );
        assertNull( FakeCamera.stillRequest );

        // One more millisecond, 5001 in all, and the next result captures although nothing has
        // settled.
        FakeCamera.runCameraThread( 1 );
        result( CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_SEARCHING, CaptureResult.CONTROL_AWB_STATE_SEARCHING );
        _host.await( "camera:captured", 1 );
    }


    @Test
    public void saveToCameraRollWritesTheFileAndTheMediaStoreRow() throws Exception
    {
        assertTrue( _device.captureImage( request( false, true ) ) );
        _host.await( "camera:captured", 1 );
        // Exactly one file in the app's external Pictures folder.
        File[] saved = _host.activity.getExternalFilesDir( Environment.DIRECTORY_PICTURES ).listFiles();
        assertEquals( 1, saved.length );
        _device.getCapturedImage();

        Cursor cursor = _host.activity.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
        // One MediaStore images row, whose DATA column gives the file path.
        assertEquals( 1, cursor.getCount() );
        assertTrue( cursor.moveToFirst() );
        File file = new File( cursor.getString( 0 ) );
        cursor.close();
        // The row's file and the Pictures file both hold the JPEG bytes unchanged.
        assertArrayEquals( _jpeg, Files.readAllBytes( file.toPath() ) );
        assertArrayEquals( _jpeg, Files.readAllBytes( saved[0].toPath() ) );
    }
}
