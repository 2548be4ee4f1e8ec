package com.elsarix.extension.camera.controller;

/**
 * How a video is to be recorded: the type the video calls take.
 */
public class CaptureVideoRequest
{
}
