/*
 * A small stand-in for EasyImage's MediaFile (pl.aprilapps.easyphotopicker), written from this
 * project's callers: a picked image, as a local file.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {
    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
