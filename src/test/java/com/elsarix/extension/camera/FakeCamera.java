/*
 * Fakes the camera2 pieces a test needs under Robolectric, sharing state through static fields.
 * add registers a camera with fixed characteristics and clears the readers and recorded requests,
 * so it goes first in each test. The Device shadow fills request templates and gives sessions a
 * handler on the calling looper when none is passed. The Session shadow records the repeating,
 * trigger and still requests; for a still capture it pushes nextJpeg into the JPEG Reader found in
 * readers and then posts completion. Each Reader queues delivered images and posts its listener on
 * its own handler.
 */
package com.elsarix.extension.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side stand-in for a camera device where Robolectric's falls short: a filled request
 * template, sessions on the caller's looper, the capture callbacks kept, and image readers that
 * hand out test images.
 */
public class FakeCamera
{
    /**
     * capture compares callbacks with this by identity to tell a trigger request from a still
     * capture.
     */
    public static volatile CameraCaptureSession.CaptureCallback repeatingCallback;
    /**
     * Recorded requests, for tests to inspect; add resets these three but not the callback,
     * handler or nextJpeg.
     */
    public static volatile CaptureRequest repeatingRequest;
    public static volatile CaptureRequest stillRequest;
    public static volatile CaptureRequest triggerRequest;
    /**
     * Set by setRepeatingRequest; runCameraThread idles this handler's looper, so it needs a
     * repeating request to have been set first.
     */
    public static volatile Handler handler;
    /**
     * Image the next still capture delivers; capture never clears it, so later captures deliver
     * the same image again until a test changes it, and null makes them fail.
     */
    public static volatile Image nextJpeg;
    /**
     * Readers by image format, filled when a non-null listener is set; a later reader of the same
     * format replaces the earlier one.
     */
    public static final Map<Integer, Reader> readers = new HashMap<Integer, Reader>();


    /**
     * Adds a back camera with JPEG sizes 640x480 and 320x240 and YUV sizes 320x240 and 160x120.
     */
    public static void add( String id, int maxRegions )
    {
        // The fields are static, so state from an earlier test would otherwise leak in.
        readers.clear();
        repeatingRequest = stillRequest = triggerRequest = null;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf( characteristics );
        // Two output formats with two sizes each, larger size first.
        shadow.set( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize( 0x21, new Size( 640, 480 ) ).addOutputSize( 0x21, new Size( 320, 240 ) )
                .addOutputSize( 0x23, new Size( 320, 240 ) ).addOutputSize( 0x23, new Size( 160, 120 ) ).build() );
        shadow.set( CameraCharacteristics.SENSOR_ORIENTATION, 90 );
        shadow.set( CameraCharacteristics.FLASH_INFO_AVAILABLE, true );
        shadow.set( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH } );
        shadow.set( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AF_MODE_AUTO } );
        shadow.set( CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AWB_MODE_AUTO } );
        shadow.set( CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true );
        shadow.set( CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, false );
        // Both AF and AE take the same limit, so a test passing 0 reports a camera with no
        // metering regions.
        shadow.set( CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxRegions );
        shadow.set( CameraCharacteristics.CONTROL_MAX_REGIONS_AE, maxRegions );
        // Registers the characteristics under id with the application's CameraManager, where the
        // code under test looks cameras up.
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService( Context.CAMERA_SERVICE );
        shadowOf( manager ).addCamera( id, characteristics );
    }


    /**
     * Runs what is posted to the camera's thread, including delayed tasks up to that many ms.
     */
    public static void runCameraThread( long ms )
    {
        // idleFor advances the looper clock by ms and runs every task due by then, so a task
        // posted with a 100 ms delay runs for ms = 100 but not for 50.
        shadowOf( handler.getLooper() ).idleFor( java.time.Duration.ofMillis( ms ) );
    }


    @Implements( className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false )
    public static class Device extends ShadowCameraDeviceImpl
    {
        @Override
        @Implementation
        protected CaptureRequest.Builder createCaptureRequest( int template )
        {
            // The superclass gives a template without these keys; filling them lets code that
            // reads them from a template get values instead of null.
            CaptureRequest.Builder builder = super.createCaptureRequest( template );
            builder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF );
            builder.set( CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO );
            builder.set( CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
            return builder;
        }


        @Override
        @Implementation
        protected void createCaptureSession( List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler h ) throws android.hardware.camera2.CameraAccessException
        {
            // Session state callbacks then run on the looper of the thread that asked for the
            // session and are dispatched when that looper is idled.
            super.createCaptureSession( outputs, callback, h != null ? h : new Handler( Looper.myLooper() ) );
        }
    }


    @Implements( className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false )
    public static class Session extends ShadowCameraCaptureSessionImpl
    {
        @Override
        @Implementation
        protected int setRepeatingRequest( CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler h )
        {
            // The handler kept here is the one runCameraThread later drives.
            repeatingRequest = request;
            repeatingCallback = callback;
            handler = h;
            // The sequence id is fixed at 1 for every call.
            return 1;
        }


        /**
         * A single preview request (sent with the repeating callback) is kept as the trigger
         * request. A still capture fails without a next JPEG; else the reader gets it, then the
         * request completes.
         */
        @Override
        @Implementation
        protected int capture( final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback, Handler h )
        {
            // A capture sent with the repeating request's own callback is recorded as a trigger
            // and returns with no callback posted and no image.
            if (callback == repeatingCallback)
            {
                triggerRequest = request;
                return 1;
            }
            // Every other capture counts as a still capture and is recorded before its outcome is
            // decided.
            stillRequest = request;
            if (nextJpeg == null)
            {
                // The failure has a null session and null failure details; h is used as given,
                // with no defaulting as in Device.
                h.post( () -> callback.onCaptureFailed( null, request, null ) );
                return 1;
            }
            // Needs a JPEG reader with a listener set. The image callback is posted on the
            // reader's handler before completion is posted on h, so when both share a looper the
            // image arrives first.
            readers.get( ImageFormat.JPEG ).deliver( nextJpeg );
            h.post( () -> callback.onCaptureCompleted( null, request, TotalCaptureResultBuilder.newBuilder().build() ) );
            return 1;
        }
    }


    @Implements( ImageReader.class )
    public static class Reader extends ShadowImageReader
    {
        /**
         * Robolectric injects the real ImageReader this shadow belongs to; deliver passes it to
         * the listener.
         */
        @RealObject private ImageReader _reader;
        private ImageReader.OnImageAvailableListener _listener;
        private Handler _handler;
        /**
         * First in, first out: images come back in the order deliver queued them.
         */
        private final ArrayDeque<Image> _images = new ArrayDeque<Image>();


        @Implementation
        protected void setOnImageAvailableListener( ImageReader.OnImageAvailableListener listener, Handler h )
        {
            _listener = listener;
            _handler = h;
            if (listener != null)
            {
                // Setting a null listener keeps this reader in readers.
                readers.put( _reader.getImageFormat(), this );
            }
        }


        @Implementation
        protected Image acquireNextImage()
        {
            // Gives null when nothing is queued.
            return _images.poll();
        }


        @Implementation
        protected Image acquireLatestImage()
        {
            // Takes the oldest queued image, as acquireNextImage does, so with one image per
            // capture both return that capture's image.
            return _images.poll();
        }


        public void deliver( Image image )
        {
            _images.add( image );
            // Uses the listener and handler from the last setOnImageAvailableListener, so one must
            // have been set before any delivery.
            _handler.post( () -> _listener.onImageAvailable( _reader ) );
        }
    }


    /**
     * An image of planes whose bytes a test gives.
     */
    public static class TestImage extends Image
    {
        /**
         * Lets a test check that the code under test closed the image.
         */
        public volatile boolean closed = false;
        private final int _format, _width, _height;
        private final Plane[] _planes;


        /**
         * The first plane's rows are width bytes, the others' (YUV 4:2:0 chroma) width / 2.
         */
        public TestImage( int format, int width, int height, byte[]... planes )
        {
            _format = format;
            _width = width;
            _height = height;
            _planes = new Plane[ planes.length ];
            for (int i = 0; i < planes.length; i++)
            {
                final byte[] bytes = planes[i];
                // For TestImage(format, 320, 240, y, u, v), y gets row stride 320 and u and v get
                // 160; pixel stride 1 means no interleaving.
                final int rowStride = i == 0 ? width : width / 2;
                _planes[i] = new Plane()
                {
                    public int getRowStride() { return rowStride; }
                    public int getPixelStride() { return 1; }
                    // Each call wraps the test's array anew at position 0, so one reader moving
                    // its position does not affect the next call.
                    public ByteBuffer getBuffer() { return ByteBuffer.wrap( bytes ); }
                };
            }
        }

        public int getFormat() { return _format; }
        public int getWidth() { return _width; }
        public int getHeight() { return _height; }
        /**
         * Timestamp, transform and scaling mode are all fixed at zero.
         */
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public Plane[] getPlanes() { return _planes; }
        /**
         * Closing only sets the flag; the planes stay readable.
         */
        public void close() { closed = true; }
    }
}
