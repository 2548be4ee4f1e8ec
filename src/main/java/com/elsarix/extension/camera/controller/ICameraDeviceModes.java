/*
 * Lists and sets a device's preview and capture sizes; Camera2ModeUtils builds such lists from the
 * stream configuration map and matches sizes on width and height.
 */
package com.elsarix.extension.camera.controller;

import java.util.ArrayList;

/**
 * The preview and capture sizes of a device.
 */
public interface ICameraDeviceModes
{
    ArrayList<CameraMode> getPreviewModes();

    ArrayList<CameraMode> getCameraModes();

    boolean isPreviewModeSupported( CameraMode mode );

    boolean isCameraModeSupported( CameraMode mode );

    boolean setPreviewMode( CameraMode mode );

    boolean setCameraMode( CameraMode mode );
}
