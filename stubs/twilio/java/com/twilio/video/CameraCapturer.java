/*
 * A small stand-in for the Twilio Programmable Video SDK (com.twilio.video), written from this
 * project's callers. It is put ahead of the real classes only on the class path of runs and
 * tests (the app is compiled against the real package), because the real media engine needs an
 * Android device's native libraries and the video service. Only the members the app calls.
 */
package com.twilio.video;

import android.content.Context;
import android.hardware.Camera;

/** Captures from the device camera of the chosen source (the Camera API). */
public class CameraCapturer implements VideoCapturer {

    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    private CameraSource cameraSource;
    private Camera camera;
    private boolean capturing;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public static boolean isSourceAvailable(CameraSource cameraSource) {
        return cameraId(cameraSource) >= 0;
    }

    private static int cameraId(CameraSource cameraSource) {
        int facing = cameraSource == CameraSource.FRONT_CAMERA
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    @Override
    public synchronized void startCapture() {
        capturing = true;
        int id = cameraId(cameraSource);
        if (id >= 0) {
            camera = Camera.open(id);
        }
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** Flips between the front and back cameras, moving a running capture to the other one. */
    public synchronized void switchCamera() {
        boolean wasCapturing = capturing;
        stopCapture();
        cameraSource = cameraSource == CameraSource.FRONT_CAMERA
                ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
        if (wasCapturing) {
            startCapture();
        }
    }
}
