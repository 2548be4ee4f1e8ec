/*
 * Drives one Camera2 camera for the extension: initialise opens the device on a background
 * HandlerThread, onOpened builds a capture session with a preview surface and a single-image JPEG
 * ImageReader, and onConfigured starts the repeating preview request and dispatches
 * "camera:ready". The flash, focus, white balance and exposure setters edit the shared
 * _previewRequestBuilder and reissue the repeating request, so they need a configured session.
 * captureImage runs a small state machine in _state: it can trigger AF and AE precapture and wait
 * in _captureCallback until they settle or a timeout passes, then captureStillPicture sends a
 * still request into the ImageReader. The reader's listener posts a ProcessImageCaptureTask that
 * fills _captureImageResult, which the getCapturedImage* methods read afterwards. Most callbacks
 * and posted tasks run on the one background handler, and release tears everything down in reverse
 * order.
 */
package com.elsarix.extension.camera.controller.camera2;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.CameraParameters;
import com.elsarix.extension.camera.controller.CaptureImageRequest;
import com.elsarix.extension.camera.controller.CaptureVideoRequest;
import com.elsarix.extension.camera.controller.ICameraDevice;
import com.elsarix.extension.camera.controller.ICameraDeviceModes;
import com.elsarix.extension.camera.controller.ICameraDeviceParameters;
import com.elsarix.extension.camera.controller.camera2.preview.PreviewSurface;
import com.elsarix.extension.camera.controller.camera2.tasks.ProcessImageCaptureTask;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2ModeUtils;
import com.elsarix.extension.camera.controller.camera2.utils.Camera2Utils;
import com.elsarix.extension.camera.utils.Errors;
import com.elsarix.extension.camera.utils.Logger;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One object serves as the device, its modes view and its parameters view: modes() and
 * parameters() both return this, so all three interfaces share the same camera, session and
 * builder state.
 */
@TargetApi( 21 )
public class Camera2Device implements ICameraDevice, ICameraDeviceModes, ICameraDeviceParameters
{
    public final static String TAG = Camera2Device.class.getSimpleName();

    /**
     * Format of the ImageReader that setCameraMode rebuilds; initialise passes ImageFormat.JPEG
     * directly, which is the same value.
     */
    public static final int                     IMAGE_FORMAT    = ImageFormat.JPEG;
    public static final int                     PREVIEW_FORMAT  = ImageFormat.YUV_420_888;

    /**
     * Background looper created in initialise; camera callbacks, capture results, image-available
     * events, the delayed torch retry and ProcessImageCaptureTask all run on it, so they never run
     * at the same time as each other. release quits and joins it.
     */
    private Handler                             _handler        = null;
    private HandlerThread                       _thread         = null;
    private IExtensionContext                   _extContext;

    /**
     * Assigned only in onOpened, which arrives asynchronously after openCamera, so it is still
     * null for a while after initialise has returned true. initialise treats a non-null value as
     * "already open" and returns false.
     */
    private CameraDevice                        _camera         = null;
    /**
     * Assigned in onConfigured and cleared in closeCameraCaptureSession; every method that sends a
     * request needs it, and captureImage returns false while it is null.
     */
    private CameraCaptureSession                _captureSession = null;
    /**
     * Capture state read by captureImage (only STATE_PREVIEW accepts a new capture) and by
     * _captureCallback.process, which chooses how to treat each result from it.
     */
    private int                                 _state          = STATE_PREVIEW;
    private CameraManager                       _manager;
    /**
     * JPEG reader sized to the validated camera mode and holding at most one image; its surface is
     * one of the two outputs of every capture session, so it must exist before a session is
     * created.
     */
    private ImageReader                         _imageReader    = null;
    /**
     * The caller's parameters object itself is kept, so the validated preview and camera modes
     * written into it by initialise and the mode setters are visible to the caller.
     */
    private CameraParameters                    _options;
    /**
     * Builder for the repeating preview request; each createCameraCaptureSession replaces it with
     * a fresh TEMPLATE_PREVIEW builder, so settings applied to the previous builder are not copied
     * into the new one.
     */
    private CaptureRequest.Builder              _previewRequestBuilder = null;
    private String                              _deviceId;
    private PreviewSurface _preview = null;
    private CaptureRequest                      _previewRequest;
    /**
     * Read by every supports check and by the metering-region setters; loaded in initialise, so
     * those calls require initialise first (the flash and torch checks alone test it for null).
     */
    private CameraCharacteristics               _characteristics;

    /**
     * Last requested mode strings. The exposure and white balance values steer the automatic
     * locking in _captureCallback.process; focus, white balance and exposure are stored only after
     * the mode was applied, the flash string before any check.
     */
    private String      _currentFlashMode = "auto";
    private String _currentFocusMode = "focus:mode:continuous";
    private String _currentWhiteBalanceMode = "white:balance:mode:continuous";
    private String _currentExposureMode = "exposure:mode:continuous";

    /**
     * Sensor mounting angle, combined with the display rotation to set JPEG_ORIENTATION on each
     * still request.
     */
    private int                 _sensorOrientation;



    /**
     * Only looks up the CameraManager from the activity; no camera is opened until initialise.
     */
    public Camera2Device( IExtensionContext context )
    {
        _extContext = context;
        _manager = (CameraManager) _extContext.getActivity().getSystemService( Context.CAMERA_SERVICE );
    }


    /**
     * Returns true once openCamera has been queued; the open completes later on the background
     * thread and continues through onOpened into session creation. Returns false when the manager
     * is gone (after release), when a camera is already open, or when any step throws, the
     * exception going to Errors.
     */
    public boolean initialise( String deviceId, CameraParameters options )
    {
        Logger.d( TAG, "initialise( %s, [] )", deviceId );
        try
        {
            if (_manager == null)
            {
                return false;
            }

            if (_camera == null)
            {
                _deviceId = deviceId;
                _options = options;
                // An unknown device id makes this throw, which lands in the catch blocks and
                // yields false before any thread or surface is created.
                _characteristics = _manager.getCameraCharacteristics( _deviceId );

                _sensorOrientation = _characteristics.get( CameraCharacteristics.SENSOR_ORIENTATION );

                // The requested modes are replaced by ones the device supports, and these
                // validated sizes are what the preview surface and the ImageReader below are built
                // with.
                _options.previewMode = Camera2ModeUtils.getValidPreviewMode( options.previewMode, _characteristics );
                _options.cameraMode = Camera2ModeUtils.getValidCameraMode( options.cameraMode, _characteristics );

                Logger.d( TAG, "previewMode=%s", _options.previewMode.toString() );
                Logger.d( TAG, "cameraMode=%s", _options.cameraMode.toString() );

                // A fresh result holder per initialise; the image listener hands this same object
                // to every ProcessImageCaptureTask, and the getters read it.
                _captureImageResult = new CaptureImageResult();

                // The thread must be started before its looper exists, and the handler built from
                // that looper is needed by the preview surface, the reader listener and openCamera
                // below.
                _thread = new HandlerThread( "dt_camera_background" );
                _thread.start();
                _handler = new Handler( _thread.getLooper() );

                // Both surfaces are created before openCamera because onOpened immediately creates
                // a session that needs both of them.
                _preview = new PreviewSurface( _options.previewMode, _extContext, _handler );
                // maxImages of 1 means only one JPEG can be held at a time; the listener acquires
                // it at once and passes it to a processing task, which has to close it before the
                // next still can be acquired.
                _imageReader = ImageReader.newInstance( _options.cameraMode.width, _options.cameraMode.height, ImageFormat.JPEG, /*maxImages*/1 );
                _imageReader.setOnImageAvailableListener( _imageAvailableListener, _handler );

                //noinspection MissingPermission
                _manager.openCamera( deviceId, _cameraStateCallback, _handler );
                return true;
            }
        } catch (SecurityException ex)
        {
            Errors.handleException( ex );
        } catch (Exception ex)
        {
            Errors.handleException( ex );
        }

        return false;
    }


    /**
     * Tears down in dependency order: session, camera device, preview surface, reader, then the
     * background thread. Each step has its own try so a failure in one still lets the later ones
     * run. Clearing _manager makes any later initialise on this instance return false.
     */
    public void release()
    {
        Logger.d( TAG, "release()" );

        closeCameraCaptureSession();

        if (_camera != null)
        {
            try
            {
                _camera.close();
                _camera = null;
            }
            catch (Exception ex)
            {
                Errors.handleException( ex );
            }
        }

        if (_preview != null)
        {
            try
            {
                _preview.close();
                _preview = null;
            } catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

        if (_imageReader != null)
        {
            try
            {
                // The listener is removed before closing so no image-available event is delivered
                // for a reader that is going away.
                _imageReader.setOnImageAvailableListener( null, null );
                _imageReader.close();
                _imageReader = null;
            } catch (Exception e)
            {
                Errors.handleException( e );
            }
        }

        try
        {
            // quitSafely lets messages already queued before now run (for example a pending image
            // task) and then stops the looper; join waits for the thread to end before the handler
            // reference is dropped.
            _thread.quitSafely();
            _thread.join();
            _thread = null;
            _handler = null;
        } catch (Exception e)
        {
            Errors.handleException( e );
        }

        _manager = null;
    }



    //
    //
    //
    //  Modes
    //
    //

    @Override
    public ICameraDeviceModes modes()
    {
        // The device object itself implements the modes interface.
        return this;
    }


    /**
     * Mode related methods
     */
    @Override
    public ArrayList<CameraMode> getPreviewModes()
    {
        // If the lookup throws, the exception is reported and the empty list created first is
        // returned, so callers always get a list.
        Logger.d( TAG, "getPreviewModes()" );
        ArrayList<CameraMode> modes = new ArrayList<>();
        try
        {
            modes = Camera2ModeUtils.getPreviewModes( _characteristics );
        } catch (Exception ex)
        {
            Errors.handleException( ex );
        }
        return modes;
    }


    /**
     * Mode related methods
     */
    @Override
    public ArrayList<CameraMode> getCameraModes()
    {
        // Same pattern as getPreviewModes: any exception yields the empty list.
        Logger.d( TAG, "getCameraModes()" );
        ArrayList<CameraMode> modes = new ArrayList<>();
        try
        {
            modes = Camera2ModeUtils.getCameraModes( _characteristics );
        } catch (Exception ex)
        {
            Errors.handleException( ex );
        }
        return modes;
    }


    /**
     * A mode counts as supported when Camera2ModeUtils finds a matching preview mode; an exception
     * counts as unsupported. mode must be non-null because of the log call.
     */
    @Override
    public boolean isPreviewModeSupported( CameraMode mode )
    {
        Logger.d( TAG, "isPreviewModeSupported( %s )", mode.toString() );
        CameraMode m = null;
        try
        {
            m = Camera2ModeUtils.getPreviewMode( mode, _characteristics );
        } catch (Exception ex)
        {
            Errors.handleException( ex );
        }
        return m != null;
    }


    /**
     * Same rule as isPreviewModeSupported, checked against the still-capture modes.
     */
    @Override
    public boolean isCameraModeSupported( CameraMode mode )
    {
        Logger.d( TAG, "isCameraModeSupported( %s )", mode.toString() );
        CameraMode m = null;
        try
        {
            m = Camera2ModeUtils.getCameraMode( mode, _characteristics );
        } catch (Exception ex)
        {
            Errors.handleException( ex );
        }
        return m != null;
    }


    /**
     * The preview surface is a fixed output of the capture session, so changing its size means
     * closing the session, replacing the surface and creating a new session. Returns true before
     * the new session is configured; "camera:ready" is dispatched again from onConfigured, and the
     * preview builder is recreated with template defaults.
     */
    @Override
    public boolean setPreviewMode( CameraMode mode )
    {
        Logger.d( TAG, "setPreviewMode( %s )", mode.toString() );

        if (isPreviewModeSupported( mode ))
        {
            try
            {
                // The stored mode is the validated one, which may differ from the requested
                // object, and it is what sizes the new surface.
                _options.previewMode = Camera2ModeUtils.getValidPreviewMode( mode, _characteristics );

                //
                // Close capture session and preview
                //
                closeCameraCaptureSession();
                if (_preview != null)
                {
                    // The old session is closed first so the camera no longer writes into this
                    // surface when it is closed.
                    _preview.close();
                }

                //
                // Setup preview
                //
                _preview = new PreviewSurface( _options.previewMode, _extContext, _handler );


                // Needs _camera to be open; before onOpened this throws inside
                // createCameraCaptureSession, where the exception is reported rather than
                // propagated.
                createCameraCaptureSession();

                return true;
            }
            catch (Exception ex)
            {
                Errors.handleException( ex );
            }
        }
        return false;
    }


    /**
     * Mirrors setPreviewMode for the still-capture size: the ImageReader surface is also fixed at
     * session creation, so the session is closed, the reader rebuilt at the new size and a new
     * session created.
     */
    @Override
    public boolean setCameraMode( CameraMode mode )
    {
        Logger.d( TAG, "setCameraMode( %s )", mode.toString() );

        if (isCameraModeSupported( mode ))
        {
            try
            {
                _options.cameraMode = Camera2ModeUtils.getValidCameraMode( mode, _characteristics );

                //
                // Close capture session and image reader
                //
                closeCameraCaptureSession();
                if (_imageReader != null)
                {
                    // Closing the old reader invalidates its surface, which is why the session had
                    // to be closed first.
                    _imageReader.close();
                }

                //
                // Setup image reader
                //
                _imageReader = ImageReader.newInstance( _options.cameraMode.width, _options.cameraMode.height, IMAGE_FORMAT, /*maxImages*/1 );
                // The new reader gets the same listener and handler, so captures after the change
                // still flow into ProcessImageCaptureTask.
                _imageReader.setOnImageAvailableListener( _imageAvailableListener, _handler );

                createCameraCaptureSession();

                return true;
            }
            catch (Exception ex)
            {
                Errors.handleException( ex );
            }
        }
        return false;
    }







    //
    //
    //
    //  Parameters
    //
    //

    @Override
    public ICameraDeviceParameters parameters()
    {
        // The device object itself implements the parameters interface.
        return this;
    }


    @Override
    public int getFrameBufferLength()
    {
        // Delegates to the current preview surface, so it requires initialise and no release in
        // between.
        return _preview.getFrameBufferLength();
    }


    @Override
    public boolean getFrameBytes( ByteBuffer destination )
    {
        // Copies the latest preview frame into the caller's buffer through the preview surface;
        // the return value is whatever the preview reports.
        return _preview.getFrameBytes( destination );
    }







    //
    //
    //
    //  Capture Image
    //
    //

    /**
     * The currently processing image capture request
     */
    private CaptureImageRequest _captureImageRequest;
    /**
     * Shared between the image tasks, which write it, and the getCapturedImage* methods, which
     * read it after a capture.
     */
    private CaptureImageResult _captureImageResult;


    /**
     * Tracks when we started waiting for a capture
     */
    private long mCaptureTimer;

    /**
     * Flow used here: STATE_PREVIEW, then STATE_WAITING_ADJUSTMENTS set in lockAdjustments, then
     * STATE_PICTURE_TAKEN set in captureStillPicture, then back to STATE_PREVIEW in
     * unlockAdjustments. process acts only in the first two; results that arrive in any other
     * state are ignored.
     */
    private static final int STATE_PREVIEW                  = 0;
    private static final int STATE_WAITING_ADJUSTMENTS      = 1;
    private static final int STATE_WAITING_PRECAPTURE       = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE   = 3;
    private static final int STATE_PICTURE_TAKEN            = 4;
    /**
     * Milliseconds measured from startTimerLocked with elapsedRealtime; if focus or exposure never
     * settle, the still is taken at the first result more than 5 seconds after captureImage.
     */
    private static final long PRECAPTURE_TIMEOUT_MS         = 5000;


    /**
     * Returns true once a capture has been started; the image itself arrives later through the
     * ImageReader and ProcessImageCaptureTask. Returns false if a capture is already running or
     * there is no session, in which case nothing is sent and _state stays STATE_PREVIEW.
     */
    @Override
    public boolean captureImage( CaptureImageRequest request )
    {
        boolean result = false;
        Logger.d( TAG, "captureImage( %s )", request.toString() );

        if ( _state != STATE_PREVIEW)
        {
            Logger.d( TAG, "captureImage: capture already in process" );
            return false;
        }

        // Stored before the session check; the image listener reads it when the JPEG arrives, so
        // it must stay set until processing is done.
        _captureImageRequest = request;

        if (_captureSession != null)
        {
            //
            // Lock adjustments and wait for auto-focus and exposure adjustments
            //
            if (request.waitForAdjustments)
            {
                // The timer starts before the triggers are sent, so the timeout also covers the
                // time until the first result.
                startTimerLocked();
                lockAdjustments();
            }
            else
            {
                // Skips the AF and AE triggers and captures with the current settings; the capture
                // callbacks still run unlockAdjustments, which sends CANCEL triggers and returns
                // to preview.
                captureStillPicture();
            }
            result = true;
        }

        return result;
    }


    /**
     * Expects a completed captureImage call. When saving to the camera roll, a MediaStore row is
     * inserted for the file from the result. If that fails it is logged and the
     * bitmap is still returned.
     */
    @Override
    public Bitmap getCapturedImage()
    {
        if (_captureImageRequest.saveToCameraRoll)
        {
            try
            {
                ContentValues values = new ContentValues();
                File file = new File( _captureImageResult.getFilename() );
                // Build.VERSION_CODES.Q is API 29, where scoped storage applies to MediaStore
                // inserts.
                boolean scoped = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
                if (scoped)
                {
                    // From Android 10 MediaStore refuses _data: the row gets the file's name and
                    // folder, and the JPEG is copied into it.
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                }
                else
                {
                    // Before Android 10 the row simply points at the existing file path; no bytes
                    // are copied.
                    values.put(MediaStore.Images.ImageColumns.DATA, _captureImageResult.getFilename());
                }
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                ContentResolver resolver = _extContext.getActivity().getContentResolver();
                // Creates the MediaStore row and returns its content URI; on Android 10 and later
                // this is an empty item that the copy below fills.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (scoped)
                {
                    // The JPEG written by the processing task is copied into the MediaStore item,
                    // and the original file stays where it is.
                    OutputStream out = resolver.openOutputStream( uri );
                    Files.copy( file.toPath(), out );
                    out.close();
                }
            }
            catch (Exception ex)
            {
                Errors.handleException( ex );
            }
        }
        // Returned whether or not the camera-roll insert worked; the bitmap is whatever the
        // processing task stored in the result.
        return _captureImageResult.getBitmap();
    }


    @Override
    public void releaseCapturedImage()
    {
        // Frees what the result holds; afterwards getCapturedImage and the width and height
        // getters depend on what the result returns once released.
        _captureImageResult.release();
    }


    @Override
    public int getCapturedImageWidth()
    {
        Logger.d( TAG, "getCapturedImageWidth()=%d", _captureImageResult.getWidth() );
        // The width returned is read from the bitmap itself, not from the value logged above, so a
        // bitmap must be present.
        return _captureImageResult.getBitmap().getWidth();
    }


    @Override
    public int getCapturedImageHeight()
    {
        Logger.d( TAG, "getCapturedImageHeight()=%d", _captureImageResult.getHeight() );
        // Like the width, the height comes from the bitmap rather than from the logged value.
        return _captureImageResult.getBitmap().getHeight();
    }


    @Override
    public int getCapturedImageOrientation()
    {
        Logger.d( TAG, "getCapturedImageOrientation()=%d", _captureImageResult.getOrientation() );
        // captureStillPicture writes the orientation into the result before each still request, so
        // this reflects the most recent capture.
        return _captureImageResult.getOrientation();
    }







    //
    //
    //
    //  Video
    //
    //

    @Override
    public boolean isRecordingVideoSupported()
    {
        // Video recording is not supported by this device: this and the other video methods return
        // false and change no state.
        return false;
    }


    @Override
    public boolean isRecordingVideo()
    {
        return false;
    }


    @Override
    public boolean startRecordingVideo( CaptureVideoRequest request )
    {
        return false;
    }


    @Override
    public boolean stopRecordingVideo()
    {
        return false;
    }



    //
    //
    //
    //  Flash / Flash Mode
    //
    //

    @Override
    public boolean isFlashSupported()
    {
        // FLASH_INFO_AVAILABLE is unboxed from a Boolean; before initialise the null check makes
        // the answer false.
        return (_characteristics != null)
                ? _characteristics.get( CameraCharacteristics.FLASH_INFO_AVAILABLE )
                : false;
    }


    /**
     * Requires a configured session, since _previewRequestBuilder and _captureSession are used
     * without checks. When the preview is currently in torch mode, the torch is switched off first
     * and the requested mode is applied 100 ms later by calling this method again, so that first
     * call returns false even though the mode is applied afterwards.
     */
    @Override
    public boolean setFlashMode( String mode )
    {
        Logger.d( TAG, "setFlashMode( %s )", mode );

        // Stored before the mode is checked, so it records the last requested string even when the
        // request fails.
        _currentFlashMode = mode;

        // Torch mode needs to be manually disabled
        if (_previewRequestBuilder.get( CaptureRequest.FLASH_MODE ) == CameraMetadata.FLASH_MODE_TORCH)
        {
            Logger.d( TAG, "disabling torch mode");
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON );
            _previewRequestBuilder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF );
            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
                // The retry runs on the background handler, after the torch-off request has been
                // submitted to the session.
                _handler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setFlashMode( mode );
                    }
                }, 100 );
            }
            catch (Exception ignore) {}
        }
        else if (setFlashMode( mode, _previewRequestBuilder ))
        {
            try
            {
                // Any modes set by the private overload only take effect once they are part of a
                // new repeating request.
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
            }
            catch (Exception ex)
            {
                Errors.handleException( ex );
            }
            return true;
        }
        return false;
    }


    /**
     * Maps a flash mode string onto the AE mode and FLASH_MODE of the given builder. For auto, on
     * and red-eye, exposure control drives the flash, so FLASH_MODE stays OFF and the matching AE
     * mode must be in CONTROL_AE_AVAILABLE_MODES; off and torch only need a flash unit. An unknown
     * string, an unsupported AE mode or no flash unit returns false and leaves the builder
     * unchanged.
     */
    private boolean setFlashMode( String mode, CaptureRequest.Builder requestBuilder )
    {
        if (isFlashSupported())
        {
            if (mode.equals( "auto" ))
            {
                if (contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                              CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH ))
                {
                    requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH );
                    requestBuilder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF );
                    return true;
                }
            }
            else if (mode.equals( "on" ))
            {
                if (contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                              CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH ))
                {
                    requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH );
                    requestBuilder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF );
                    return true;
                }
            }
            else if (mode.equals( "off" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON );
                requestBuilder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF );
                return true;
            }
            else if (mode.equals( "red-eye" ))
            {
                if (contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                              CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE ))
                {
                    requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE );
                    requestBuilder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF );
                    return true;
                }
            }
            else if (mode.equals( "torch" ))
            {
                // Torch keeps normal auto-exposure and turns the flash on continuously through
                // FLASH_MODE instead of through an AE flash mode.
                requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON );
                requestBuilder.set( CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH );
                return true;
            }
        }
        return false;
    }



    @Override
    public boolean isTorchSupported()
    {
        // Torch availability follows the same flash-unit flag as isFlashSupported.
        return (_characteristics != null)
                ? _characteristics.get( CameraCharacteristics.FLASH_INFO_AVAILABLE )
                : false;
    }



    //
    //
    //
    //  Focus
    //
    //

    @Override
    public boolean isFocusSupported( String mode )
    {
        // Requires initialise; the auto and continuous modes are checked against
        // CONTROL_AF_AVAILABLE_MODES, and any other string is reported as unsupported.
        Logger.d( TAG, "isFocusSupported( %s )", mode );

        boolean result = false;
        if (mode.equals( "focus:mode:auto" ))
        {
            result = contains( _characteristics.get( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES ),
                               CameraMetadata.CONTROL_AF_MODE_AUTO );
        }
        else if (mode.equals( "focus:mode:continuous" ))
        {
            result = contains( _characteristics.get( CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES ),
                               CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
        }
        else if (mode.equals( "focus:mode:locked" ))
        {
            // Locked focus is always reported as supported
            result = true;
        }
        return result;
    }


    /**
     * Applies the mode to the preview builder and, when a session exists, sends it once as a
     * single capture and then as the new repeating request. Returns true whenever the builder
     * accepted the mode, even if sending it fails.
     */
    @Override
    public boolean setFocusMode( String mode )
    {
        Logger.d( TAG, "setFocusMode( %s )", mode );

        if (setFocusMode( mode, _previewRequestBuilder ))
        {
            _currentFocusMode = mode;
            try
            {
                if (_captureSession != null)
                {
                    Logger.d( TAG, "setFocusMode: reset request" );
                    // The single capture is queued before the new repeating request, so any START
                    // trigger reaches the camera once before the repeating request takes over.
                    _captureSession.capture( _previewRequestBuilder.build(), _captureCallback, _handler );
                    _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE );
                    _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
                }
            }
            catch (Exception ex)
            {
                Errors.handleException( ex );
            }
            return true;
        }

        return false;
    }

    /**
     * The cancel trigger is set first so that continuous and locked modes leave no START trigger
     * behind from an earlier auto request. Auto then overwrites it with START to run a scan.
     * setFocusMode( mode ) sends the trigger once and keeps IDLE in the repeating request.
     * Returns false when the builder is null, which is the case before the first session exists.
     */
    private boolean setFocusMode( String mode, CaptureRequest.Builder requestBuilder )
    {
        // A null builder or an unsupported mode returns false without touching anything, so the
        // public method then leaves _currentFocusMode unchanged.
        if (isFocusSupported( mode ) && requestBuilder != null)
        {
            requestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL );

            if (mode.equals( "focus:mode:auto" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO );
                requestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START );
            }
            else if (mode.equals( "focus:mode:continuous" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE );
            }
            else if (mode.equals( "focus:mode:locked" ))
            {
                // Locked focus turns AF off, so the lens stays where it is; _captureCallback
                // treats AF mode OFF as already focused.
                requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF );
            }
            return true;
        }
        return false;
    }


    /**
     * Requires a configured session. The region stays on the preview builder, and
     * transferPreviewSettingsToBuilder copies it onto each still request.
     */
    @Override
    public boolean setFocusPoint( double x, double y )
    {
        Logger.d( TAG, "setFocusPoint( %f, %f )", x, y );

        if (setFocusPoint( x, y, _previewRequestBuilder ))
        {
            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
            } catch (Exception ex)
            {
                Errors.handleException( ex );
            }
            return true;
        }

        return false;
    }


    /**
     * Builds one 10 by 10 AF region at full weight, with its top-left corner at the floored
     * coordinates; the values go into the rectangle unscaled, so callers pass coordinates in the
     * camera's metering-region space. Example: x 120.7, y 45.2 gives the rectangle from (120, 45)
     * to (130, 55).
     */
    private boolean setFocusPoint( double x, double y, CaptureRequest.Builder requestBuilder )
    {
        boolean result;
        // A maximum of zero AF regions means the device cannot take a focus point, so false is
        // returned and the builder is left as it was.
        if (_characteristics.get( CameraCharacteristics.CONTROL_MAX_REGIONS_AF ) > 0)
        {
            MeteringRectangle[] aFRegions = new MeteringRectangle[1];
            int left = (int) Math.floor( x );
            int top = (int) Math.floor( y );
            Rect aFRect = new Rect( left, top, left + 10, top + 10 );
            aFRegions[0] = new MeteringRectangle( aFRect, MeteringRectangle.METERING_WEIGHT_MAX );
            requestBuilder.set( CaptureRequest.CONTROL_AF_REGIONS, aFRegions );
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }




    //
    //
    //
    //  White Balance
    //
    //

    @Override
    public boolean isWhiteBalanceSupported( String mode )
    {
        // Auto and continuous both need CONTROL_AWB_MODE_AUTO. For locked, API 23 and later ask
        // the device whether AWB lock is available, and earlier versions report it as supported
        // without checking.
        Logger.d( TAG, "isWhiteBalanceSupported( %s )", mode );

        boolean result = false;
        if (mode.equals( "white:balance:mode:auto" ))
        {
            result = contains( _characteristics.get( CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES ),
                               CameraMetadata.CONTROL_AWB_MODE_AUTO );
        }
        else if (mode.equals( "white:balance:mode:continuous" ))
        {
            result = contains( _characteristics.get( CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES ),
                               CameraMetadata.CONTROL_AWB_MODE_AUTO );
        }
        else if (mode.equals( "white:balance:mode:locked" ))
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                result = _characteristics.get( CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE );
            }
            else
            {
                result = true;
            }
        }
        return result;
    }


    /**
     * Requires a configured session; the mode is stored only when the builder accepted it, and
     * true is returned even if the repeating request fails to send.
     */
    @Override
    public boolean setWhiteBalanceMode( String mode )
    {
        Logger.d( TAG, "setWhiteBalanceMode( %s )", mode );

        if (setWhiteBalanceMode( mode, _previewRequestBuilder ))
        {
            _currentWhiteBalanceMode = mode;
            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
            } catch (Exception ex)
            {
                Errors.handleException( ex );
            }
            return true;
        }
        return false;
    }


    /**
     * Auto and continuous set the builder identically; the difference is in
     * _captureCallback.process, which sets AWB_LOCK once AWB has converged when the stored mode is
     * auto. Locked only sets the lock and keeps whatever AWB mode the builder already has.
     */
    private boolean setWhiteBalanceMode( String mode, CaptureRequest.Builder requestBuilder )
    {
        boolean result = false;
        if (isWhiteBalanceSupported( mode ))
        {
            if (mode.equals( "white:balance:mode:auto" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, false );
                requestBuilder.set( CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO );
                result = true;
            }
            else if (mode.equals( "white:balance:mode:continuous" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, false );
                requestBuilder.set( CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO );
                result = true;
            }
            else if (mode.equals( "white:balance:mode:locked" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, true );
                result = true;
            }
        }
        return result;
    }





    //
    //
    //
    //  Exposure
    //
    //

    @Override
    public boolean isExposureSupported( String mode )
    {
        // Same pattern as white balance: auto and continuous need CONTROL_AE_MODE_ON, and lock
        // support is read from the device only on API 23 and later.
        Logger.d( TAG, "isExposureSupported( %s )", mode );

        boolean result = false;
        if (mode.equals( "exposure:mode:auto" ))
        {
            result = contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                               CameraMetadata.CONTROL_AE_MODE_ON );
        }
        else if (mode.equals( "exposure:mode:continuous" ))
        {
            result = contains( _characteristics.get( CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES ),
                               CameraMetadata.CONTROL_AE_MODE_ON );
        }
        else if (mode.equals( "exposure:mode:locked" ))
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                result = _characteristics.get( CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE );
            }
            else
            {
                result = true;
            }
        }

        return result;
    }


    /**
     * Requires a configured session; the stored mode decides whether process later locks AE
     * automatically.
     */
    @Override
    public boolean setExposureMode( String mode )
    {
        Logger.d( TAG, "setExposureMode( %s )", mode );

        if (setExposureMode( mode, _previewRequestBuilder ))
        {
            _currentExposureMode = mode;
            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
            } catch (Exception ex)
            {
                Errors.handleException( ex );
            }
            return true;
        }

        return false;
    }


    /**
     * Auto and continuous are identical here; with auto, process sets AE_LOCK after convergence.
     * Both overwrite CONTROL_AE_MODE with ON, which replaces any AE flash mode chosen through
     * setFlashMode.
     */
    private boolean setExposureMode( String mode, CaptureRequest.Builder requestBuilder )
    {
        boolean result = false;
        if (isExposureSupported( mode ))
        {
            if (mode.equals( "exposure:mode:auto" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, false );
                requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON );
                result = true;
            }
            else if (mode.equals( "exposure:mode:continuous" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, false );
                requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON );
                result = true;
            }
            else if (mode.equals( "exposure:mode:locked" ))
            {
                requestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, true );
                result = true;
            }
        }
        return result;
    }



    /**
     * Same flow as setFocusPoint, for the auto-exposure metering region.
     */
    @Override
    public boolean setExposurePoint( double x, double y )
    {
        Logger.d( TAG, "setExposurePoint( %f, %f )", x, y );

        if (setExposurePoint( x, y, _previewRequestBuilder ))
        {
            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
            } catch (Exception ex)
            {
                Errors.handleException( ex );
            }
            return true;
        }

        return false;
    }


    /**
     * Same 10 by 10 region math as the AF point, written to CONTROL_AE_REGIONS and only if the
     * device allows at least one AE region.
     */
    private boolean setExposurePoint( double x, double y, CaptureRequest.Builder requestBuilder )
    {
        boolean result;
        if (_characteristics.get( CameraCharacteristics.CONTROL_MAX_REGIONS_AE ) > 0)
        {
            MeteringRectangle[] aERegions = new MeteringRectangle[1];
            int left = (int) Math.floor( x );
            int top = (int) Math.floor( y );
            Rect aERect = new Rect( left, top, left + 10, top + 10 );
            aERegions[0] = new MeteringRectangle( aERect, MeteringRectangle.METERING_WEIGHT_MAX );
            requestBuilder.set( CaptureRequest.CONTROL_AE_REGIONS, aERegions );
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }



    /**
     * Linear search of a mode array read from the characteristics; a null array, which is what the
     * lookup gives when a key is absent, counts as not containing the mode. Example: looking for 2
     * in {1, 2, 3} returns true at the second element.
     */
    private static boolean contains( int[] modes, int mode )
    {
        boolean result = false;
        if (modes != null)
        {
            for (int i : modes)
            {
                if (i == mode)
                {
                    return true;
                }
            }
        }
        return result;
    }






    //
    //
    //
    //  Internal comms with camera / capture device
    //
    //

    private void closeCameraCaptureSession()
    {
        Logger.d( TAG, "closeCameraCaptureSession()" );
        if (_captureSession != null)
        {
            try
            {
                _captureSession.abortCaptures();
                _captureSession.stopRepeating();
                _captureSession.close();
                _captureSession = null;
            } catch (Exception ex)
            {
                Errors.handleException( ex );
            }
        }
    }


    /**
     * Receives camera device state changes.
     */
    private final CameraDevice.StateCallback _cameraStateCallback = new CameraDevice.StateCallback()
    {

        // Runs on the background handler; storing the device and creating the session is what
        // leads on to onConfigured and the preview.
        @Override
        public void onOpened( CameraDevice camera )
        {
            Logger.d( TAG, "CameraDevice.StateCallback::onOpened()" );
            _camera = camera;
            createCameraCaptureSession();
        }

        @Override
        public void onDisconnected( CameraDevice camera )
        {
            // Only logged: _camera keeps its reference and no session state is changed.
            Logger.d( TAG, "CameraDevice.StateCallback::onDisconnected()" );
        }

        @Override
        public void onError( CameraDevice camera, int error )
        {
            // Only logged, like a disconnect; callers learn of the failure only because no
            // "camera:ready" event follows.
            Logger.d( TAG, "CameraDevice.StateCallback::onError(): %d", error );
        }
    };


    /**
     * The preview builder targets only the preview surface, while the session is configured with
     * both the preview and the reader surfaces, because a still request can only target a surface
     * that the session was created with. Any exception, including one from a closed camera, is
     * reported through Errors and leaves the old session state as it was.
     */
    private void createCameraCaptureSession()
    {
        Logger.d( TAG, "createCameraCaptureSession()" );
        try
        {
            // Create the request we use for the preview
            //
            _previewRequestBuilder = _camera.createCaptureRequest( CameraDevice.TEMPLATE_PREVIEW );
            _previewRequestBuilder.addTarget( _preview.getSurface() );

            if (_preview == null) Logger.d( TAG, "ERROR::PREVIEW IS NULL" );
            if (_preview.getSurface() == null) Logger.d( TAG, "ERROR::PREVIEW SURFACE IS NULL" );
            if (_imageReader.getSurface() == null) Logger.d( TAG, "ERROR::IMAGE READER SURFACE IS NULL" );

            // Create the capture session and set up the preview/capture surfaces
            //
            List<Surface> outputSurfaces = Arrays.asList( _preview.getSurface(), _imageReader.getSurface() );
            // Session creation is asynchronous; with a null handler the callback arrives on the
            // calling thread's looper, which is the background thread when this is called from
            // onOpened.
            _camera.createCaptureSession( outputSurfaces, _captureSessionStateCallback, null );

        } catch (Exception ex)
        {
            Errors.handleException( ex );
        }
    }


    /**
     * Called after the CameraCaptureSession is created.
     */
    private final CameraCaptureSession.StateCallback _captureSessionStateCallback = new CameraCaptureSession.StateCallback()
    {

        @Override
        public void onConfigured( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onConfigured()" );

            // Covers a release that closed the camera while the session was still being
            // configured; the new session is then not used.
            if (_camera == null)
            {
                return;
            }

            // When the session is ready, we start displaying the preview.
            //
            _captureSession = session;
            try
            {
                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
            } catch (Exception ex)
            {
                Errors.handleException( ex );
            }


            // Sent every time a session is configured, so callers also get it again after
            // setPreviewMode or setCameraMode.
            _extContext.dispatchEvent( "camera:ready", "" );
        }

        @Override
        public void onConfigureFailed( CameraCaptureSession session )
        {
            // Only logged: _captureSession stays null, so captureImage returns false and no ready
            // event is dispatched.
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onConfigureFailed()" );
        }

        @Override
        public void onActive( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onActive()" );
        }

        @Override
        public void onClosed( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onClosed()" );
        }

        @Override
        public void onReady( CameraCaptureSession session )
        {
            Logger.d( TAG, "CameraCaptureSession.StateCallback::onReady()" );
        }

    };


    /**
     * Attached to the repeating preview request and to the one-shot trigger captures; partial and
     * total results both go to process, so a frame's states can be checked more than once.
     */
    private final CameraCaptureSession.CaptureCallback _captureCallback = new CameraCaptureSession.CaptureCallback()
    {

        @Override
        public void onCaptureFailed( CameraCaptureSession session, CaptureRequest request, CaptureFailure failure )
        {
            Logger.d( TAG, "CameraCaptureSession.CaptureCallback::onCaptureFailed()" );
        }

        @Override
        public void onCaptureProgressed( CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult )
        {
            process( partialResult );
        }

        @Override
        public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )
        {
            process( result );
        }

        // Decides from the current _state what a result means: in preview it locks AE or AWB once
        // they converge when their stored mode is auto; while waiting for adjustments it starts
        // the still capture once focus and exposure are settled or the timeout has passed.
        private void process( CaptureResult result )
        {
            boolean lockAdded = false;
            // There is no case for STATE_PICTURE_TAKEN, so results that arrive while a still is in
            // flight change nothing.
            switch (_state)
            {
                case STATE_PREVIEW:
                    {
                        Integer ae = result.get( CaptureResult.CONTROL_AE_STATE );

                        //
                        // Auto exposure we need to manually lock after convergence
                        //
                        if ( _currentExposureMode.equals( "exposure:mode:auto" ))
                        {
                            // Once AE_LOCK is on, the camera reports the AE state as LOCKED rather
                            // than CONVERGED, so this lock is only added and resent once per
                            // convergence.
                            if (ae != null && ae == CaptureResult.CONTROL_AE_STATE_CONVERGED)
                            {
                                Logger.d( TAG, "auto exposure lock" );
                                _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_LOCK, true );
                                lockAdded = true;
                            }
                        }

                        //
                        // Auto white balance we need to manually lock after convergence
                        //
                        Integer awb = result.get( CaptureResult.CONTROL_AWB_STATE );
                        if ( _currentWhiteBalanceMode.equals( "white:balance:mode:auto" ))
                        {
                            if (awb != null && awb == CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                            {
                                Logger.d( TAG, "white balance lock" );
                                _previewRequestBuilder.set( CaptureRequest.CONTROL_AWB_LOCK, true );
                                lockAdded = true;
                            }
                        }

                        // Both locks are sent in a single new repeating request; a failure to send
                        // is ignored and the locks stay on the builder for the next request that
                        // is sent.
                        if (lockAdded)
                        {
                            try
                            {
                                _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
                            } catch (Exception e)
                            {
                            }
                        }
                    }
                    break;

                case STATE_WAITING_ADJUSTMENTS:
                {
                    Integer focusMode   = result.get( CaptureResult.CONTROL_AF_MODE );
                    Integer afState     = result.get( CaptureResult.CONTROL_AF_STATE );
                    Integer ae          = result.get( CaptureResult.CONTROL_AE_STATE );
                    Integer awb         = result.get( CaptureResult.CONTROL_AWB_STATE );
                    // Partial results often lack some of these states, so a result missing any of
                    // the three is skipped and the next one is checked.
                    if (afState == null || ae == null || awb == null)
                    {
                        break;
                    }

                    // AF mode OFF has no scan to wait for; a result without the AF mode is judged
                    // on the AF state alone. NOT_FOCUSED_LOCKED also counts, so a failed focus
                    // scan still lets the capture go ahead.
                    boolean focused = (
                            (focusMode != null && focusMode == CameraMetadata.CONTROL_AF_MODE_OFF) ||
                            (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
                            (afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
                    );

                    // Despite the name this also needs white balance to be settled; FLASH_REQUIRED
                    // counts as exposed because the flash is handled by the still request's AE
                    // mode.
                    boolean aeExposed = (
                            (
                                    (ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) ||
                                    (ae == CaptureResult.CONTROL_AE_STATE_LOCKED) ||
                                    (ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
                            ) &&
                            (
                                    (awb == CaptureResult.CONTROL_AWB_STATE_CONVERGED) ||
                                    (awb == CaptureResult.CONTROL_AWB_STATE_LOCKED)
                            )
                    );

                    Logger.d( TAG, "STATE_WAITING_ADJUSTMENTS: af:%d ae:%d awb:%d",
                              afState  == null ? -1 : afState,
                              ae       == null ? -1 : ae,
                              awb      == null ? -1 : awb );

                    // && binds before ||, so this is (focused and exposed) or timed out. Example:
                    // captureImage at t = 0 with AF never locking means the first result after
                    // 5000 ms triggers the still, and since captureStillPicture sets
                    // STATE_PICTURE_TAKEN, later results in flight do not start a second one.
                    if (focused && aeExposed || hitTimeoutLocked())
                    {
                        captureStillPicture();
                    }
                }
            }
        }
    };



    /**
     * Sends the AF start and AE precapture start triggers once, in a single capture of the preview
     * request, and then sets them back to IDLE on the preview builder so the repeating request
     * does not restart the scans on every frame. _state is changed before the request is
     * submitted, so the first result of the new request is already judged in waiting mode.
     */
    private void lockAdjustments()
    {
        Logger.d( TAG, "lockAdjustments()" );

        try
        {
            // Trigger auto focus
            _previewRequestBuilder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START );

            // Auto exposure
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START );

            // Tell _captureCallback to wait for the autofocus and exposure
            _state = STATE_WAITING_ADJUSTMENTS;

            _captureSession.capture( _previewRequestBuilder.build(), _captureCallback, _handler );
            // build() produced a separate request when it was queued above, so resetting the
            // triggers on the builder does not change that request, only later ones.
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE );
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Runs when the still capture completes, fails or is aborted. The CANCEL triggers, sent once,
     * end the AF lock and the precapture sequence; the repeating request goes back to IDLE.
     * Returning to STATE_PREVIEW lets the next captureImage call be accepted.
     */
    private void unlockAdjustments()
    {
        Logger.d( TAG, "unlockAdjustments()" );
        try
        {
            // Reset the auto-focus trigger
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER,
                                        CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            // After this, the camera will go back to the normal state of preview.
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL );

            // The state is reset before any session call, so even if the capture below throws (for
            // example because the session is already closed) the next captureImage is accepted.
            _state = STATE_PREVIEW;
            _captureSession.capture( _previewRequestBuilder.build(), _captureCallback, _handler );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE );
            _previewRequestBuilder.set( CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE );
            // The repeating request is restarted with IDLE triggers; any AE or AWB lock flags
            // already on the builder stay in effect.
            _captureSession.setRepeatingRequest( _previewRequestBuilder.build(), _captureCallback, _handler );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Builds a one-off still request aimed only at the ImageReader, carrying the preview's modes
     * and regions and a JPEG orientation from the current display rotation. Any exception returns
     * the device to preview through unlockAdjustments.
     */
    private void captureStillPicture()
    {
        Logger.d( TAG, "captureStillPicture()" );
        try
        {
            if (_camera == null || _extContext.getActivity() == null)
            {
                return;
            }
            // Set before the request is built, so results still arriving from the waiting state no
            // longer reach the capture branch in process.
            _state = STATE_PICTURE_TAKEN;

            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = _camera.createCaptureRequest( CameraDevice.TEMPLATE_STILL_CAPTURE );
            // Only the reader surface is a target, so this frame goes to the JPEG reader and not
            // to the preview.
            captureBuilder.addTarget( _imageReader.getSurface() );

            // Use the same AE and AF modes as the preview.
            //
            transferPreviewSettingsToBuilder( captureBuilder );

            // Orientation
            int rotation = _extContext.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            // The display rotation from the window manager and the sensor orientation stored in
            // initialise are combined by Camera2Utils into the JPEG_ORIENTATION value.
            captureBuilder.set( CaptureRequest.JPEG_ORIENTATION, Camera2Utils.getOrientation( rotation, _sensorOrientation ) );

            _captureImageResult.setOrientation( 1 );


            // Completion, failure and abort all call unlockAdjustments, so the state returns to
            // preview whichever way the still ends; completion refers to the capture metadata, and
            // the JPEG is handled on its own through the image listener.
            CameraCaptureSession.CaptureCallback cb = new CameraCaptureSession.CaptureCallback()
            {

                @Override
                public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )
                {
                    unlockAdjustments();
                }

                @Override
                public void onCaptureFailed( CameraCaptureSession session, CaptureRequest request, CaptureFailure failure )
                {
                    unlockAdjustments();
                }

                @Override
                public void onCaptureSequenceAborted( CameraCaptureSession session, int sequenceId )
                {
                    unlockAdjustments();
                }
            };

            // The JPEG produced by this request reaches _imageAvailableListener on the background
            // handler.
            _captureSession.capture( captureBuilder.build(), cb, _handler );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            unlockAdjustments();
        }
    }


    /**
     * Retrieve the current settings from the preview so we can reuse them for the capture request
     */
    private void transferPreviewSettingsToBuilder( CaptureRequest.Builder requestBuilder )
    {
        // Triggers, lock flags and the orientation are not copied; the still request keeps its
        // template's values for those and gets its orientation set separately.
        requestBuilder.set( CaptureRequest.CONTROL_AF_MODE, _previewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ) );
        requestBuilder.set( CaptureRequest.CONTROL_AE_MODE, _previewRequestBuilder.get( CaptureRequest.CONTROL_AE_MODE ) );
        requestBuilder.set( CaptureRequest.CONTROL_AWB_MODE, _previewRequestBuilder.get( CaptureRequest.CONTROL_AWB_MODE ) );

        requestBuilder.set( CaptureRequest.CONTROL_AF_REGIONS, _previewRequestBuilder.get( CaptureRequest.CONTROL_AF_REGIONS ) );
        requestBuilder.set( CaptureRequest.CONTROL_AE_REGIONS, _previewRequestBuilder.get( CaptureRequest.CONTROL_AE_REGIONS ) );
        requestBuilder.set( CaptureRequest.CONTROL_AWB_REGIONS, _previewRequestBuilder.get( CaptureRequest.CONTROL_AWB_REGIONS ) );
    }





    //
    //
    //
    //  Image Processing
    //
    //

    private final ImageReader.OnImageAvailableListener _imageAvailableListener = new ImageReader.OnImageAvailableListener()
    {

        // Runs on the background handler; the single available image is acquired and handed with
        // the current request and the shared result to a task posted to the same handler, so
        // processing runs after this callback returns and in order with the camera callbacks.
        @Override
        public void onImageAvailable( ImageReader reader )
        {
            Logger.d( TAG, "imageAvailableListener::onImageAvailable" );
            _handler.post( new ProcessImageCaptureTask( reader.acquireNextImage(), _captureImageRequest, _captureImageResult, _extContext ) );
        }
    };










    //
    // Timer
    //


    private void startTimerLocked()
    {
        // elapsedRealtime is monotonic and does not jump with wall-clock changes, so the timeout
        // cannot be shortened or stretched by a time change.
        mCaptureTimer = SystemClock.elapsedRealtime();
    }


    private boolean hitTimeoutLocked()
    {
        // Example: timer started at 10000 ms; a result at 15001 ms gives 5001 > 5000, so the
        // timeout has been reached, while one at exactly 15000 ms does not count yet.
        return (SystemClock.elapsedRealtime() - mCaptureTimer) > PRECAPTURE_TIMEOUT_MS;
    }




}
