/*
 * Makes the preview output of a Camera2 device. The constructor opens an ImageReader at the mode's
 * size whose callbacks run on the given handler; each new image is converted by toARGB, stored
 * through setFrame, closed, and announced. The app then copies the stored frame with getFrameBytes
 * into a buffer of getFrameBufferLength bytes. _frame is shared between the handler thread and
 * those readers, so both touch it only under this object's lock, and close detaches the listener
 * before closing the reader.
 */
package com.elsarix.extension.camera.controller.camera2.preview;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.camera2.Camera2Device;
import com.elsarix.extension.camera.utils.Errors;

import java.nio.ByteBuffer;

/**
 * The preview output of a Camera2 device: an ImageReader whose YUV frames are kept as 32-bit ARGB
 * pixels for the app, which is told of each with "camera:frame".
 */
public class PreviewSurface
{
    private ImageReader _reader;
    private IExtensionContext _extContext;
    private int _width;
    private int _height;
    /**
     * Null until the first frame converts; each frame is a new array that replaces the old one and
     * is never changed in place.
     */
    private byte[] _frame = null;


    public PreviewSurface( CameraMode mode, IExtensionContext context, Handler handler )
    {
        _extContext = context;
        _width = mode.width;
        _height = mode.height;
        // Allows at most two images at once, and the listener always takes only the latest.
        _reader = ImageReader.newInstance( _width, _height, Camera2Device.PREVIEW_FORMAT, /*maxImages*/2 );
        _reader.setOnImageAvailableListener( _imageAvailableListener, handler );
    }


    public Surface getSurface()
    {
        return _reader.getSurface();
    }


    public void close()
    {
        // The listener is removed first so no callback touches the reader after it closes.
        _reader.setOnImageAvailableListener( null, null );
        _reader.close();
    }


    public int getFrameBufferLength()
    {
        // Four bytes per pixel: 640x480 needs 1,228,800 bytes.
        return _width * _height * 4;
    }


    /**
     * Copies the newest frame into the destination; false while there is none.
     */
    public synchronized boolean getFrameBytes( ByteBuffer destination )
    {
        if (_frame == null)
        {
            return false;
        }
        // The destination needs at least getFrameBufferLength bytes remaining, or put throws
        // BufferOverflowException; put advances its position, and the same newest frame is copied
        // again until a new one arrives.
        destination.put( _frame );
        return true;
    }


    private synchronized void setFrame( byte[] frame )
    {
        _frame = frame;
    }


    private final ImageReader.OnImageAvailableListener _imageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable( ImageReader reader )
        {
            // Older queued images are dropped; null means none was waiting.
            Image image = reader.acquireLatestImage();
            if (image == null)
            {
                return;
            }
            try
            {
                setFrame( toARGB( image ) );
            }
            catch (Exception e)
            {
                // On a failed conversion the previous frame stays in place and no event is sent.
                Errors.handleException( e );
                return;
            }
            finally
            {
                // Closed on every path, because the reader holds only two images and stops
                // delivering when they are all acquired.
                image.close();
            }
            // Sent only after the new frame is stored, so an app that reads on this event gets
            // that frame.
            _extContext.dispatchEvent( "camera:frame", "" );
        }
    };


    /**
     * Converts a YUV_420_888 image to A, R, G, B bytes a pixel (BT.601 full range).
     */
    private static byte[] toARGB( Image image )
    {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        byte[] argb = new byte[ width * height * 4 ];
        int i = 0;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int luma = yBuffer.get( y * yRowStride + x * yPixelStride ) & 0xff;
                // U and V are shared by each 2x2 block, so pixel (5, 3) reads uvIndex = 1 ×
                // uvRowStride + 2 × uvPixelStride; the pixel stride covers planes that are packed
                // (1) or interleaved (2).
                int uvIndex = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
                // Chroma is stored offset by 128, so 128 means no colour.
                int u = (uBuffer.get( uvIndex ) & 0xff) - 128;
                int v = (vBuffer.get( uvIndex ) & 0xff) - 128;
                // Alpha is always opaque. Example: luma 100, u 0, v 50 gives R = 100 + 70.1 → 170,
                // G = 100 − 35.7 → 64, B = 100.
                argb[i++] = (byte) 0xff;
                argb[i++] = clamp( luma + 1.402 * v );
                argb[i++] = clamp( luma - 0.344136 * u - 0.714136 * v );
                argb[i++] = clamp( luma + 1.772 * u );
            }
        }
        return argb;
    }


    private static byte clamp( double value )
    {
        // Rounds, then limits to 0..255: 300.4 becomes 255, −12 becomes 0; values over 127 become
        // negative bytes but keep the same bits.
        return (byte) Math.max( 0, Math.min( 255, (int) Math.round( value ) ) );
    }
}
