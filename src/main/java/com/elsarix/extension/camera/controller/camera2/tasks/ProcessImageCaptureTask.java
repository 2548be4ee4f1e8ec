/*
 * Runs once per captured still, taking ownership of the Image. It copies the JPEG bytes out and
 * closes the image, decodes them into the result, optionally writes the same bytes to a
 * timestamped file and records its path, and only then sends "camera:captured". Any exception at
 * any step goes to Errors.handleException, and then no event is sent.
 */
package com.elsarix.extension.camera.controller.camera2.tasks;

import android.graphics.BitmapFactory;
import android.media.Image;
import android.os.Environment;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.camera2.CaptureImageResult;
import com.elsarix.extension.camera.utils.Errors;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Turns a captured JPEG image into the result's bitmap, saves it to the app's own Pictures folder
 * when the request asks for it (getCapturedImage puts the camera-roll copy in through MediaStore),
 * and tells the app with "camera:captured".
 */
public class ProcessImageCaptureTask implements Runnable
{
    private Image _image;
    private CaptureImageRequest _request;
    private CaptureImageResult _result;
    private IExtensionContext _extContext;


    public ProcessImageCaptureTask( Image image, CaptureImageRequest request, CaptureImageResult result, IExtensionContext context )
    {
        _image = image;
        _request = request;
        _result = result;
        _extContext = context;
    }


    @Override
    public void run()
    {
        try
        {
            byte[] bytes;
            try
            {
                // A JPEG image carries its whole compressed stream in its single plane.
                ByteBuffer buffer = _image.getPlanes()[0].getBuffer();
                bytes = new byte[ buffer.remaining() ];
                buffer.get( bytes );
            }
            finally
            {
                // The bytes are copied before the close, since the plane's buffer belongs to the
                // image; closing in finally frees the reader's slot even when the copy fails.
                _image.close();
            }

            // decodeByteArray gives null for data it cannot decode, and setBitmap then throws, so
            // no event follows.
            _result.setBitmap( BitmapFactory.decodeByteArray( bytes, 0, bytes.length ) );

            // A null request is treated as a request not to save.
            if (_request != null && _request.saveToCameraRoll)
            {
                File directory = _extContext.getActivity().getExternalFilesDir( Environment.DIRECTORY_PICTURES );
                File file = new File( directory, "IMG_" + System.currentTimeMillis() + ".jpg" );
                FileOutputStream out = new FileOutputStream( file );
                try
                {
                    out.write( bytes );
                }
                finally
                {
                    out.close();
                }
                // Recorded only after the write and close succeeded.
                _result.setFilename( file.getAbsolutePath() );
            }

            _extContext.dispatchEvent( "camera:captured", "" );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }
}
