package com.lorvirix.cortex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.regex.Pattern;

/**
 * File cache of downloaded facet data and images, kept in the app's cache directory (on external
 * storage when onDisk is set, see FileManager). Files are named by their facet cache file names.
 */
public class AssetManager {

    private final Context context;
    private final boolean onDisk;
    private final NotificationCenter notificationCenter;

    public AssetManager(Context context, boolean onDisk, NotificationCenter notificationCenter) {
        this.context = context;
        this.onDisk = onDisk;
        this.notificationCenter = notificationCenter;
    }

    private File cacheDirectory() {
        return FileManager.Builder.context(context).build().cacheDirectoryPath(onDisk);
    }

    private File cacheFile(String fileName) {
        File directory = cacheDirectory();
        return directory == null ? null : new File(directory, fileName);
    }

    /**
     * Writes the data under the file name; the callback (if any) gets whether it was written.
     */
    public void saveData(byte[] data, String fileName, BooleanCallback callback) {
        File file = cacheFile(fileName);
        boolean saved = false;
        if (file != null && data != null) {
            saved = FileHelper.saveBytesToFile(data, file.getAbsolutePath());
        }
        if (callback != null) {
            callback.call(saved);
        }
    }

    public void saveImage(Bitmap image, Bitmap.CompressFormat format, int quality, String fileName, BooleanCallback callback) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (image != null && format != null && image.compress(format, quality, stream)) {
            saveData(stream.toByteArray(), fileName, callback);
        } else if (callback != null) {
            callback.call(false);
        }
    }

    public boolean isFileCachedWithFileName(String fileName) {
        File file = cacheFile(fileName);
        return file != null && file.exists();
    }

    /**
     * The cached image and its source, or null when it is not cached or cannot be decoded.
     */
    public Pair<Bitmap, DataSource> getImageFromFile(String fileName) {
        File file = cacheFile(fileName);
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new Pair<>(bitmap, DataSource.Cache);
    }

    /**
     * Renames a cached file; both files are taken by name inside the cache directory.
     */
    public boolean moveFile(File from, File to) {
        File source = cacheFile(from.getName());
        File target = cacheFile(to.getName());
        return source != null && target != null && source.exists() && source.renameTo(target);
    }

    /**
     * Deletes every cached file whose whole name matches the regular expression.
     */
    public void deleteAllFilesMatchingRegularExpression(String regex) {
        File directory = cacheDirectory();
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        Pattern pattern = Pattern.compile(regex);
        for (File file : files) {
            if (pattern.matcher(file.getName()).matches()) {
                file.delete();
            }
        }
    }
}
