/*
 * Static helpers for an Android app. They store files under fixed subdirectories of the app's
 * internal files directory, decode and save bitmaps, convert display units, reformat dates, check
 * emails, style snackbars and restart the app. Every save method first calls deleteFile, which
 * creates the subdirectory through getFilesDir, removes any existing file of that name and returns
 * its File, so each save writes to a freshly emptied path. The getLocal accessors only build paths
 * through getFile and create nothing, so the file they return may not exist yet. Storage failures
 * surface as FileStorageException.
 */
package com.lorvirix.axon.flask.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.lorvirix.axon.flask.R;
import com.lorvirix.axon.flask.exceptions.FileStorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.researchstack.backbone.utils.LocaleUtils;

public class AppUtils {
    /**
     * Subdirectory paths are resolved against context.getFilesDir(). The leading slash still lands
     * beneath that directory because File(parent, child) joins the two parts.
     */
    public static final String DOCUMENTS_DIRECTORY = "/lorvirix/documents";
    public static final String CONFIGURATION_DIRECTORY = "/lorvirix/configuration";
    public static final String PROFILE_DIRECTORY = "/lorvirix/profile";
    public static final String ASSETS_DIRECTORY = "/lorvirix/assets";

    /**
     * The one fixed name used by deleteThumbnailFromDevice, getLocalThumbnailFile and
     * saveThumbnailToDevice, so at most one avatar file exists at a time.
     */
    public static final String THUMBNAIL_FILENAME = "avatar.jpg";

    public static final String TAG = "AppUtils";
    /**
     * Message prefixes; only the affected file or folder name, not its full path, is appended.
     */
    public static final String ERROR_CREATING_NEW_FOLDER_MSG = "Error creating new folder: ";
    public static final String ERROR_DELETING_FILE_MSG = "Cannot delete the file: ";

    /**
     * Blocks the calling thread for 80 ms; an interruption ends the sleep early and is only
     * printed, not rethrown.
     */
    public static void addSmallDelay() {
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param px      A value in dp (density independent pixels) unit. This is the value that needs to be converted to px.
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp value
     */
    public static float convertDpToPixel(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi/160, with 160 dpi as the baseline: at 480 dpi the factor is 3, so
        // 10 becomes 30.
        return px * (metrics.densityDpi / 160f);
    }

    /**
     * Unboxes each element in iteration order into an array of the same length. An empty list
     * gives an empty array, and a null element throws NullPointerException during unboxing.
     */
    public static int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    public static float convertPixelsToDp(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the same densityDpi/160 factor that convertDpToPixel multiplies by, so 30 at
        // 480 dpi becomes 10.
        return dp / (metrics.densityDpi / 160f);
    }

    /**
     * Utility method to copy file from the input stream to the output stream
     *
     * @throws IOException
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed
        // here, so the caller keeps ownership of both.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Create Snackbar to show message at the bottom of the screen
     *
     * @param view     used to find the root which will contain the snackbar view
     * @param text     message to show on the snackbar
     * @param duration how long to display the message
     * @param color    text color
     * @return snackbar
     */
    public static Snackbar createStyledSnackbar(View view, CharSequence text, int duration, @ColorInt int color) {
        // The snackbar is only built, not shown, so the caller must call show(). The text view is
        // looked up by the Material library's snackbar_text id so its color can be changed.
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // Set the color of the text
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        return snackbar;
    }

    public static void deleteConfigurationFile(Context context, String localFilePath) throws FileStorageException {
        deleteFile(context, CONFIGURATION_DIRECTORY, localFilePath);
    }

    public static void deleteConsentPDF(Context context) throws FileStorageException {
        deleteFile(context, DOCUMENTS_DIRECTORY, "consent.pdf");
    }

    /**
     * Resolving the directory through getFilesDir creates it if absent, so even a delete can
     * create folders. A missing file is not an error, and the File is returned either way so the
     * save methods can reuse it as their target.
     */
    public static File deleteFile(Context context, String subDirectory, String fileName) throws FileStorageException {
        File filesDir = getFilesDir(context, subDirectory);
        File fileToDelete = new File(filesDir, fileName);
        if (fileToDelete.exists()) {
            if (!fileToDelete.delete()) {
                throw new FileStorageException(ERROR_DELETING_FILE_MSG + fileToDelete.getName());
            }
        }

        return fileToDelete;
    }

    public static void deleteThumbnailFromDevice(Context context) throws FileStorageException {
        deleteFile(context, PROFILE_DIRECTORY, THUMBNAIL_FILENAME);
    }

    /**
     * Returns the path string without creating the directory; saveAssetToDevice creates it through
     * getFilesDir when writing.
     */
    public static String getAssetsDirectoryPath(Context context) {
        File dir = new File(context.getFilesDir(), ASSETS_DIRECTORY);
        return dir.toString();
    }

    /**
     * Only builds the path: neither the directory nor the file is checked or created, unlike
     * getFilesDir.
     */
    @NonNull
    public static File getFile(Context context, String subDirectory, String fileName) {
        File dir = new File(context.getFilesDir(), subDirectory);
        return new File(dir, fileName);
    }

    /**
     * Creates the subdirectory and any missing parents with mkdirs, throwing FileStorageException
     * if that returns false.
     */
    public static File getFilesDir(Context context, String subDirectory) throws FileStorageException {
        File baseDirectory = context.getFilesDir();
        File dir = new File(baseDirectory, subDirectory);
        if (!dir.exists()) {
            boolean success = dir.mkdirs();
            if (!success) {
                throw new FileStorageException(ERROR_CREATING_NEW_FOLDER_MSG + dir.getName());
            }
        }

        return dir;
    }

    @NonNull
    public static File getLocalOrgLogo(Context context) {
        return getFile(context, CONFIGURATION_DIRECTORY, "orgLogo.png");
    }

    @NonNull
    public static File getLocalStudyLogo(Context context) {
        return getFile(context, CONFIGURATION_DIRECTORY, "studyLogo.png");
    }

    /**
     * Returns the same fixed name that deleteConsentPDF removes; savePdfToDevice writes there only
     * when the caller passes "consent.pdf" as the name.
     */
    @NonNull
    public static File getLocalStudyPdf(Context context) {
        String localFilename = "consent.pdf"; // always get the same name, so it will be one consent at a time on device
        return getFile(context, DOCUMENTS_DIRECTORY, localFilename);
    }

    @NonNull
    public static File getLocalThumbnailFile(Context context) {
        return getFile(context, PROFILE_DIRECTORY, THUMBNAIL_FILENAME);
    }

    /**
     * Any ParseException or NullPointerException from the conversion, such as input that does not
     * start with a yyyy-MM-dd date, yields the localized not_applicable string instead of an
     * exception.
     */
    public static String reformatDateForClient(Context context, String date) {
        String formattedDate;
        try {
            formattedDate = reformatDateForClientInternal(context, date);
        } catch (ParseException | NullPointerException err) {
            MDLog.e(TAG, "ParseException: " + err);
            formattedDate = context.getString(R.string.not_applicable);
        }

        return formattedDate;
    }

    public static String reformatDateForClientInternal(Context context, String updateStr) throws ParseException {
        // Input is parsed with a fixed US-locale yyyy-MM-dd pattern, so parsing does not depend on
        // the device locale. Output uses the MEDIUM date style of the locale that LocaleUtils
        // reports as preferred.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = formatter.parse(updateStr);
        String preferredLocale = LocaleUtils.getPreferredLocale(context);
        java.text.DateFormat dateFormatter = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, LocaleUtils.getLocaleFromString(preferredLocale));
        return dateFormatter.format(date);
    }

    /**
     * The first pass only reads the image bounds without allocating pixels. Any IOException while
     * opening or reading the file leaves the result null.
     */
    public static Bitmap resizeBitmap(File file, int width, int height) {
        Bitmap decodedSampleBitmap = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = new FileInputStream(file);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            int inSampleSize = 1;

            // Doubles inSampleSize while another halving would still keep both dimensions at or
            // above the target. For a 4000x3000 image and a 500x500 target, the size goes 1, 2, 4
            // and stops because 3000/4/2=375 is below 500, so decoding gives about 1000x750. A
            // source already smaller than the target keeps 1.
            while (options.outWidth / inSampleSize / 2 >= width
                    && options.outHeight / inSampleSize / 2 >= height) {
                inSampleSize *= 2;
            }

            options.inSampleSize = inSampleSize;

            // A new stream is opened because the bounds pass consumed the first one.
            inputStream = new FileInputStream(file);
            options.inJustDecodeBounds = false;
            decodedSampleBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (IOException e) {
            MDLog.e(TAG, "Exception: " + e.getMessage());
        }

        return decodedSampleBitmap;
    }

    /**
     * Relaunches the package's launch activity with makeRestartActivityTask, which clears the
     * existing task, then finishes the given context if it is an Activity.
     */
    public static void restartFromEntrypoint(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent mStartActivity = packageManager.getLaunchIntentForPackage(context.getPackageName());

        ComponentName mComponentName = mStartActivity.getComponent();
        Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
        context.startActivity(mIntent);

        if (context instanceof Activity)
            ((Activity) context).finish();
    }

    /**
     * Save asset file on device
     *
     * @param context used to get location of asset directory
     * @param fileName name of file stored in assets directory
     * @param in       InputStream for reading data from asset
     * @throws FileStorageException
     */
    public static void saveAssetToDevice(Context context, String fileName, InputStream in) throws FileStorageException {
        saveFile(context, ASSETS_DIRECTORY, fileName, in);
    }

    /**
     * Takes ownership of data, which the finally block closes whether or not the copy succeeds.
     * The copy stops at the first read returning 0 or -1. Any exception during the copy is printed
     * and rethrown as FileStorageException.
     */
    public static void saveFile(Context context, String subDirectory, String fileName, InputStream data) throws FileStorageException {
        // delete the file if one already exists
        File fileToSave = deleteFile(context, subDirectory, fileName);

        OutputStream out = null;
        try {
            out = new FileOutputStream(fileToSave);
            byte[] buff = new byte[1024];
            int length;
            // I/O errors during the copy are reported to the caller as a FileStorageException.
            while ((length = data.read(buff)) > 0)
                out.write(buff, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileStorageException("Error saving file: " + fileToSave.getName());
        } finally {
            try {
                if (out != null)
                    out.close();
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as PNG at quality 100 into the configuration directory. A false result
     * from compress throws inside the try and is caught there, then rethrown as a new
     * FileStorageException with the same message.
     */
    public static void saveLogoToDevice(Context context, String fileName, Bitmap bitmap) throws FileStorageException {
        File fileToSave = deleteFile(context, CONFIGURATION_DIRECTORY, fileName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileToSave);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new FileStorageException("Error saving file: " + fileToSave.getName());
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileStorageException("Error saving file: " + fileToSave.getName());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void savePdfToDevice(Context context, String fileName, InputStream data) throws FileStorageException {
        saveFile(context, DOCUMENTS_DIRECTORY, fileName, data);
    }

    /**
     * A null thumbnail does nothing. Otherwise the bitmap is written as JPEG at quality 100 to the
     * path getLocalThumbnailFile returns, with try-with-resources closing the stream; compress
     * failures and I/O errors both become FileStorageException.
     */
    public static void saveThumbnailToDevice(Context context, Bitmap thumbnail) throws FileStorageException {
        if (thumbnail != null) {
            File localThumbnailFile = AppUtils.deleteFile(context, PROFILE_DIRECTORY, AppUtils.THUMBNAIL_FILENAME);
            try (FileOutputStream fileOutputStream = new FileOutputStream(localThumbnailFile)) {
                if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream))
                    throw new FileStorageException("Error saving file: " + localThumbnailFile.getName());
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                throw new FileStorageException("Error saving file: " + localThumbnailFile.getName());
            }
        }
    }

    /**
     * Validate email using regex pattern
     *
     * @param email
     * @return true if valid, false if not valid
     */
    public static boolean validateEmail(String email) {
        Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        Matcher emailMatcher = emailPattern.matcher(email);
        return emailMatcher.matches();
    }

}
