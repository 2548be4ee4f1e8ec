/*
 * Checks and sets flash, torch, focus, white balance and exposure; modes are strings, which for
 * exposure can be built by CameraHelper.GetExposureModeFromMode, and focus and exposure points are
 * given as two doubles.
 */
package com.elsarix.extension.camera.controller;

/**
 * The flash, focus, white balance and exposure settings of a device.
 */
public interface ICameraDeviceParameters
{
    boolean isFlashSupported();

    boolean setFlashMode( String mode );

    boolean isTorchSupported();

    boolean isFocusSupported( String mode );

    boolean setFocusMode( String mode );

    boolean setFocusPoint( double x, double y );

    boolean isWhiteBalanceSupported( String mode );

    boolean setWhiteBalanceMode( String mode );

    boolean isExposureSupported( String mode );

    boolean setExposureMode( String mode );

    boolean setExposurePoint( double x, double y );
}
