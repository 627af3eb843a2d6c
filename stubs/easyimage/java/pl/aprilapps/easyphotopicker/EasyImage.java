/*
 * A small stand-in for EasyImage (pl.aprilapps.easyphotopicker), written from this project's
 * callers: openChooser offers the gallery and the camera through intents; handleActivityResult
 * hands the picked image back as a local file through the callback.
 * The camera writes into <cache dir>/<folder name>, shared through the app's FileProvider
 * (authority <package name>.fileprovider), whose paths file must cover that folder.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int REQUEST_CODE = 34961;
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_CAMERA_FILE = "camera_file";

    private final Context context;
    private final String folderName;

    private EasyImage(Context context, String folderName) {
        this.context = context.getApplicationContext();
        this.folderName = folderName;
    }

    public static class Builder {
        private final Context context;
        private String folderName = "EasyImage";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setFolderName(String folderName) {
            this.folderName = folderName;
            return this;
        }

        public EasyImage build() {
            return new EasyImage(context, folderName);
        }
    }

    private File folder() throws IOException {
        File dir = new File(context.getCacheDir(), folderName);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create folder " + dir);
        }
        return dir;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Starts a chooser between the gallery and, when the camera file can be made, the camera. */
    public void openChooser(Fragment fragment) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(gallery, null);
        try {
            File cameraFile = File.createTempFile("camera_", ".jpg", folder());
            Uri cameraUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            camera.setClipData(ClipData.newRawUri("", cameraUri));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            prefs().edit().putString(KEY_CAMERA_FILE, cameraFile.getAbsolutePath()).apply();
        } catch (IOException | IllegalArgumentException e) {
            // No camera file: the gallery alone is offered.
            prefs().edit().remove(KEY_CAMERA_FILE).apply();
        }
        fragment.startActivityForResult(chooser, REQUEST_CODE);
    }

    /** Results of other requests are left alone. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        String cameraPath = prefs().getString(KEY_CAMERA_FILE, null);
        prefs().edit().remove(KEY_CAMERA_FILE).apply();
        File cameraFile = cameraPath == null ? null : new File(cameraPath);
        Uri picked = data == null ? null : data.getData();

        if (resultCode != Activity.RESULT_OK) {
            if (cameraFile != null) {
                cameraFile.delete();
            }
            callback.onCanceled(MediaSource.CHOOSER);
            return;
        }

        if (picked != null) {
            if (cameraFile != null) {
                cameraFile.delete();
            }
            try {
                File file = File.createTempFile("gallery_", ".jpg", folder());
                try (InputStream in = activity.getContentResolver().openInputStream(picked);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        throw new IOException("Unable to open " + picked);
                    }
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                callback.onMediaFilesPicked(new MediaFile[]{new MediaFile(file)}, MediaSource.GALLERY);
            } catch (IOException | SecurityException e) {
                callback.onImagePickerError(e, MediaSource.GALLERY);
            }
        } else if (cameraFile != null && cameraFile.length() > 0) {
            callback.onMediaFilesPicked(new MediaFile[]{new MediaFile(cameraFile)}, MediaSource.CAMERA_IMAGE);
        } else {
            callback.onImagePickerError(new IOException("No image was returned"), MediaSource.CAMERA_IMAGE);
        }
    }
}
