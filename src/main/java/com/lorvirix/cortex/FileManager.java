package com.lorvirix.cortex;

import android.content.Context;
import android.os.Environment;

import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.contextobjects.BaseInstance;

import java.io.File;

import org.koin.java.KoinJavaComponent;

/**
 * Object responsible for dealing with all dirty files interactions.
 */
public class FileManager
{
    public Context context;

    /**
     * Only Builder creates instances. The context is taken from Builder as given, with no null
     * check.
     */
    private FileManager(Builder builder)
    {
        context = builder.context;
    }

    /**
     * Gets the path to the app's cache directory on external or internal storage.
     *
     * @param inDisk true for the external storage cache, false for the internal one.
     * @return The path for the cache directory, or null if external storage is unavailable.
     */
    public File cacheDirectoryPath(boolean inDisk)
    {
        File cacheDirectoryPath;
        if (inDisk)
        {
            // Writable implies MEDIA_MOUNTED, so this branch is taken only for a fully mounted
            // volume. A read-only mount yields null.
            if (isExternalStorageReadable() && isExternalStorageWritable())
            {
                cacheDirectoryPath = context.getExternalCacheDir();
            }
            else
            {
                cacheDirectoryPath = null;
            }
        }
        else
        {
            cacheDirectoryPath = context.getCacheDir();
        }

        return cacheDirectoryPath;
    }

    /**
     * Gets the path to the current user's directory, creating it if needed.
     *
     * @param onDisk true for external storage, false for internal storage.
     * @return The path for the current user directory, or null if unavailable.
     */
    public File currentUserPath(boolean onDisk)
    {
        // The current user comes from the SessionInfo held by Koin. With no user, null is returned
        // and no directory is created.
        BaseInstance currentUser = KoinJavaComponent.get(SessionInfo.class).getCurrentUser();
        if (currentUser != null)
        {
            File filesDirectoryPath = filesDirectoryPath(onDisk);

            if (filesDirectoryPath == null)
                return null;

            // The directory is named by the user's id string under the files directory, e.g.
            // <files dir>/<id>. Each user therefore gets a separate folder.
            File currentUserPath = new File(filesDirectoryPath.getPath() + File.separator + currentUser.getId().stringRepresentation());
            if (!currentUserPath.exists())
            {
                // A failed mkdirs returns null, so callers never receive a path that does not
                // exist.
                if (!currentUserPath.mkdirs())
                    return null;
            }

            return currentUserPath;
        }

        return null;
    }

    /**
     * Attempts to delete the directory belonging to the current user, identified by its id.
     *
     * @param onDisk true for external storage, false for internal storage.
     * @return true in case of success or if there is nothing to delete, false otherwise.
     */
    public boolean deleteCurrentUserDiskCache(boolean onDisk)
    {
        // currentUserPath creates the directory if it is missing, so it exists here whenever a
        // user and storage are present. A null result, meaning no user or no storage, counts as
        // nothing to delete.
        File path = currentUserPath(onDisk);
        if (path != null && path.exists())
            return deleteRecursively(path);

        return true;
    }

    private static boolean deleteRecursively(File file)
    {
        boolean deleted = true;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleted &= deleteRecursively(child);
        }
        return file.delete() && deleted;
    }

    /**
     * Gets the path to the app's persistent files directory on external or internal storage.
     *
     * @param inDisk true for external storage, false for internal storage.
     * @return The path for the files directory, or null if external storage is unavailable.
     */
    public File filesDirectoryPath(boolean inDisk)
    {
        File filesDirectoryPath;
        if (inDisk)
        {
            if (isExternalStorageReadable() && isExternalStorageWritable())
            {
                filesDirectoryPath = context.getExternalFilesDir(null);
            }
            else
            {
                filesDirectoryPath = null;
            }
        }
        else
        {
            filesDirectoryPath = context.getFilesDir();
        }

        return filesDirectoryPath;
    }

    /**
     * Whether the external storage state is readable.
     *
     * @return true if available, false otherwise.
     */
    public boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED_READ_ONLY counts as readable but not as writable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Whether the external storage state is writable.
     *
     * @return true if available, false otherwise.
     */
    public boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builder class
     */
    public static class Builder
    {
        public Context context;

        public static Builder context(Context context)
        {
            Builder builder = new Builder();
            builder.context = context;
            return builder;
        }

        public FileManager build()
        {
            return new FileManager(this);
        }
    }
}
