package com.lorvirix.axon.flask.televisit

import android.content.Context
import com.twilio.video.CameraCapturer
import com.twilio.video.VideoCapturer

/**
 * The call's camera: a capturer on the given camera source that can flip between the front and
 * back cameras.
 */
class CameraCapturerCompat(context: Context, cameraSource: CameraCapturer.CameraSource) {

    private val cameraCapturer = CameraCapturer(context, cameraSource)

    val videoCapturer: VideoCapturer
        get() = cameraCapturer

    fun switchCamera() {
        cameraCapturer.switchCamera()
    }
}
