package com.elsarix.extension.camera.controller;

/**
 * The modes a device is started with.
 */
public class CameraParameters
{
    public CameraMode previewMode;
    public CameraMode cameraMode;
}
