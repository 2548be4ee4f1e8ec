/*
 * The camera device as the functions see it; CameraController hands out its Camera2Device through
 * this type. Modes and parameters come through their own interfaces, preview frames through a
 * length and a copy, stills through capture and the captured-image getters, video through start
 * and stop.
 */
package com.elsarix.extension.camera.controller;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * A camera device: its modes, its parameters, its preview frames, still capture and video.
 */
public interface ICameraDevice
{
    ICameraDeviceModes modes();

    ICameraDeviceParameters parameters();

    /**
     * PreviewSurface's method of this name answers width × height × 4, for 32-bit ARGB.
     */
    int getFrameBufferLength();

    /**
     * PreviewSurface's method of this name answers false until a first frame has been converted.
     */
    boolean getFrameBytes( ByteBuffer destination );

    boolean captureImage( CaptureImageRequest request );

    Bitmap getCapturedImage();

    void releaseCapturedImage();

    int getCapturedImageWidth();

    int getCapturedImageHeight();

    int getCapturedImageOrientation();

    boolean isRecordingVideoSupported();

    boolean isRecordingVideo();

    boolean startRecordingVideo( CaptureVideoRequest request );

    boolean stopRecordingVideo();
}
