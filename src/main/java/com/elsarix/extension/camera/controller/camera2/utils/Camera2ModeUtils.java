/*
 * Reads a Camera2 device's output sizes from SCALER_STREAM_CONFIGURATION_MAP: PREVIEW_FORMAT sizes
 * for preview modes, IMAGE_FORMAT sizes for camera modes. The get methods answer a listed mode of
 * exactly the asked size, or null; the getValid methods fall back to the listed mode nearest in
 * area. Each call reads the map again, and every mode returned is a new object.
 */
package com.elsarix.extension.camera.controller.camera2.utils;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.elsarix.extension.camera.controller.CameraMode;
import com.elsarix.extension.camera.controller.camera2.Camera2Device;

import java.util.ArrayList;

/**
 * The preview and camera modes of a Camera2 device, from its stream configuration map.
 */
public class Camera2ModeUtils
{
    public static ArrayList<CameraMode> getPreviewModes( CameraCharacteristics characteristics )
    {
        return getModes( characteristics, Camera2Device.PREVIEW_FORMAT );
    }


    public static ArrayList<CameraMode> getCameraModes( CameraCharacteristics characteristics )
    {
        return getModes( characteristics, Camera2Device.IMAGE_FORMAT );
    }


    /**
     * The listed preview mode of the same size, or null.
     */
    public static CameraMode getPreviewMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        return findMode( mode, getPreviewModes( characteristics ), false );
    }


    public static CameraMode getCameraMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        return findMode( mode, getCameraModes( characteristics ), false );
    }


    /**
     * The listed preview mode of the same size, else the listed one nearest in area.
     */
    public static CameraMode getValidPreviewMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        return findMode( mode, getPreviewModes( characteristics ), true );
    }


    public static CameraMode getValidCameraMode( CameraMode mode, CameraCharacteristics characteristics )
    {
        return findMode( mode, getCameraModes( characteristics ), true );
    }


    private static ArrayList<CameraMode> getModes( CameraCharacteristics characteristics, int format )
    {
        ArrayList<CameraMode> modes = new ArrayList<CameraMode>();
        StreamConfigurationMap map = characteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP );
        Size[] sizes = map.getOutputSizes( format );
        // getOutputSizes answers null for a format the device cannot output, which here yields an
        // empty list.
        if (sizes != null)
        {
            for (Size size : sizes)
            {
                modes.add( new CameraMode( size.getWidth(), size.getHeight() ) );
            }
        }
        return modes;
    }


    private static CameraMode findMode( CameraMode mode, ArrayList<CameraMode> modes, boolean nearest )
    {
        CameraMode found = null;
        // Areas are computed as long so that large sizes cannot overflow int.
        long area = (long) mode.width * mode.height;
        for (CameraMode m : modes)
        {
            if (m.width == mode.width && m.height == mode.height)
            {
                // An exact match wins at once, even over a nearer-area mode found earlier.
                return m;
            }
            // Area alone decides, so the aspect ratio may differ, and the strict < keeps the
            // earlier mode on a tie. Example: asking 1000x700 (700,000) against 1280x720 (off by
            // 221,600) and 800x600 (off by 220,000) picks 800x600. An empty list gives null either
            // way.
            if (nearest && (found == null || Math.abs( (long) m.width * m.height - area ) < Math.abs( (long) found.width * found.height - area )))
            {
                found = m;
            }
        }
        return found;
    }
}
