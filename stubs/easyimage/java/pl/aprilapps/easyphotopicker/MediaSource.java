/*
 * A small stand-in for EasyImage's MediaSource (pl.aprilapps.easyphotopicker), written from this
 * project's callers: where a picked file came from.
 */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    CHOOSER,
    GALLERY,
    CAMERA_IMAGE
}
