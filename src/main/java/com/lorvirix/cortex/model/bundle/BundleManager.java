/*
 * Supplies the current org bundle and caches it in two files in the app files directory: the
 * bundle JSON and the version it was downloaded for. bundleWithCallback compares the session's
 * bundle version with the stored one. On a mismatch or a first run it downloads through the org
 * bundle command and saves the result; otherwise it reads the cached file and falls back to a
 * download if that read fails. Disk reads and writes run on AsyncTask worker threads, and an
 * unreadable cache deletes both files so the next call starts fresh.
 */
package com.lorvirix.cortex.model.bundle;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgBundleCommand;
import com.lorvirix.cortex.callbacks.BundleLoaderCallback;
import com.lorvirix.cortex.callbacks.ObjectCallback;
import com.lorvirix.cortex.model.SessionInfo;
import com.lorvirix.cortex.model.contextobjects.CortexParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.koin.java.KoinJavaComponent;

public class BundleManager {

    /**
     * Names of the cached bundle JSON file and version file, both placed directly in appFilesDir.
     */
    public static final String kLatestBundleFilename = "lbfn";
    public static final String kLatestBundleVersionFile = "lbet";

    public final SessionInfo sessionInfo;
    public final GetOrgBundleCommand orgBundleCommand;
    public final File appFilesDir;

    /**
     * Set only after a successful download. Loading from the cache passes the bundle to the
     * callback without storing it here.
     */
    public Bundle localBundle;

    public BundleManager(SessionInfo sessionInfo, GetOrgBundleCommand orgBundleCommand, File appFilesDir) {

        this.sessionInfo = sessionInfo;
        this.orgBundleCommand = orgBundleCommand;
        this.appFilesDir = appFilesDir;
    }

    private File bundlePath() {

        return new File(appFilesDir, kLatestBundleFilename);
    }

    /**
     * Both files are removed together so a bundle never stays paired with a stale version. A
     * missing version file also makes the next check treat the call as a first download.
     */
    private void deleteAnyStoredBundleAndVersion() {

        File currentFile = bundlePath();
        if(currentFile.exists()){
            currentFile.delete();
        }
        File versionFile = new File(appFilesDir, kLatestBundleVersionFile);
        if(versionFile.exists()) {
            versionFile.delete();
        }
    }

    private void downloadBundle(String targetVersion, BundleLoaderCallback loaderCallback) {

        // Returns without invoking any callback when either argument is null.
        if (targetVersion == null || loaderCallback == null) {
            return;
        }

        orgBundleCommand.execute(targetVersion, (data, fault) -> {

            if (fault == null && data != null) {
                // Saving runs on a background task, so the loader callback below can fire before
                // the files are written.
                storeLastBundleAttributes(targetVersion, data);
                localBundle = new Bundle(data, sessionInfo.getCurrentOrg(), KoinJavaComponent.get(CortexParser.class));
                loaderCallback.call(localBundle, null);
            } else {
                loaderCallback.call(null, fault);
            }
        });
    }

    /**
     * The callback is invoked from doInBackground, so it runs on the worker thread, not on the
     * caller's thread.
     */
    private void loadLocalBundle(@NonNull ObjectCallback<Bundle> objectCallback) {

        File pathSnapshot = bundlePath();

        new AsyncTask<Void,Void,Void>(){
            @Override
            public Void doInBackground(Void ...voids) {
                Gson gson = new Gson();
                // A missing cache file reports null without touching the version file.
                if (!pathSnapshot.exists()) {
                    objectCallback.call(null);
                    return null;
                }
                JsonReader jsonReader = null;
                try {
                    jsonReader = new JsonReader(new FileReader(pathSnapshot));
                    JsonElement data = gson.fromJson(jsonReader, JsonElement.class);

                    /*
                     * Calling `gson.fromJson(jsonReader,JsonElement.class)` has the potential to return a JsonNull instance.
                     * We have to check for this special case.
                     */
                    if (data == null || data instanceof JsonNull) {
                        // A file holding only the JSON literal null parses to JsonNull and is
                        // treated like a corrupt cache.
                        deleteAnyStoredBundleAndVersion();
                        objectCallback.call(null);
                        return null;
                    }

                    JsonObject bundleAttributes = data.getAsJsonObject();

                    objectCallback.call(new Bundle(bundleAttributes, sessionInfo.getCurrentOrg(), KoinJavaComponent.get(CortexParser.class)));

                } catch (FileNotFoundException | JsonIOException | JsonSyntaxException e) {
                    e.printStackTrace();
                    // An unreadable or malformed cache is discarded together with its version
                    // file, so the next call downloads again.
                    deleteAnyStoredBundleAndVersion();
                    objectCallback.call(null);
                } finally {
                    if(jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    private boolean shouldDownloadBundleWithVersion(String targetVersion) {

        // With no target version there is nothing to compare, so the cache is used.
        if (targetVersion == null || targetVersion.length() == 0) {
            return false;
        }

        File lastDownloadedBundleVersionFile = new File(appFilesDir, kLatestBundleVersionFile);
        if (!lastDownloadedBundleVersionFile.exists()) { // First bundle download
            return true;
        }

        String previousVersion;
        try (FileInputStream previousVersionStream = new FileInputStream(lastDownloadedBundleVersionFile)) {

            StringBuilder sb = new StringBuilder("");
            byte[] buffer = new byte[256];
            int len = 0;
            // Reads the whole file in 256-byte chunks, decoded with the platform default charset.
            while ((len = previousVersionStream.read(buffer)) != -1) {
                String readString = new String(buffer, 0, len);
                sb.append(readString);
            }
            previousVersion = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // A version file that can't be read counts as needing a download.
            return true;
        }

        // Exact string comparison: stored "12" with target "13" downloads, while stored "13" with
        // target "13" loads the cache.
        return !previousVersion.equals(targetVersion); //true if different, false if same.
    }

    private void storeLastBundleAttributes(String version, JsonElement bundleAttributes) {

        if (version == null || bundleAttributes == null) {
            return;
        }

        File pathSnapshot = bundlePath();

        new AsyncTask<Void,Void,Void>(){
            @Override
            public Void doInBackground(Void ...voids) {
                Gson gson = new Gson();
                try {
                    if(!pathSnapshot.exists()){
                        pathSnapshot.createNewFile();
                    }

                    // The bundle is written before the version file within one try, so a failed
                    // bundle write leaves the version file as it was.
                    try (JsonWriter writer = new JsonWriter(new FileWriter(pathSnapshot))) {
                        gson.toJson(bundleAttributes, writer);
                    }

                    File newVersionFile = new File(appFilesDir, kLatestBundleVersionFile);

                    try (FileOutputStream newVersionStream = new FileOutputStream(newVersionFile)) {
                        newVersionStream.write(version.getBytes());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void bundleWithCallback(@NonNull BundleLoaderCallback loaderCallback) {

        String targetVersion = sessionInfo.getBundleVersion();

        if (shouldDownloadBundleWithVersion(targetVersion)) {
            downloadBundle(targetVersion,loaderCallback);
        } else {
            loadLocalBundle(bundle -> {
                if (bundle != null) {
                    loaderCallback.call(bundle, null);
                } else {
                    // The cached read failed, so both files are cleared before fetching the target
                    // version. This step runs on the loader's worker thread.
                    deleteAnyStoredBundleAndVersion();
                    downloadBundle(targetVersion,loaderCallback);
                }
            });
        }
    }

    public Bundle getLocalBundle() {
        return localBundle;
    }
}
