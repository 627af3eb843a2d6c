/*
 * A small stand-in for EasyImage's DefaultCallback (pl.aprilapps.easyphotopicker), written from
 * this project's callers: what EasyImage.handleActivityResult reports.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {

    public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

    public void onImagePickerError(Throwable error, MediaSource source) {
    }

    public void onCanceled(MediaSource source) {
    }
}
