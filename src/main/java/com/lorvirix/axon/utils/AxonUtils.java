/*
 * Static helpers for an Android app: reading a value from a Cortex property, checking phone
 * numbers and emails, converting dates, querying the camera, styling widgets, file and bitmap I/O,
 * and turning OkHttp responses into JSON, model objects or faults. The response helpers form a
 * chain. getJSonObjectFromResponseBody reads and parses the body and separates fault payloads from
 * ordinary ones. The three other response methods wrap their own callbacks around it to pull out a
 * "data" array, a "data" member or a whole object instance. Several methods fetch CortexParser,
 * LocalizationHelper or Resources from Koin, so those must be registered before these methods run.
 * The class keeps no state of its own.
 */
package com.lorvirix.axon.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.widget.NumberPicker;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.lorvirix.axon.R;
import com.lorvirix.axon.callbacks.JSonObjectParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceListParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.managers.localization.LocalizationHelper;
import com.lorvirix.axon.model.base.AxonFault;
import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.koin.java.KoinJavaComponent;

public class AxonUtils {

    /**
     * Returns null when the property is null or its value is not a JsonObject. Otherwise the key
     * must be present, since JsonObject.get returns null for an absent key before getAsString is
     * called.
     */
    public static String getValueFromPropertyInstance(PropertyInstance property, String key) {
        if (property != null) {
            final Object obj = property.getValue();
            if (obj instanceof JsonObject) {
                final JsonObject jsonObject = (JsonObject) obj;
                return jsonObject.get(key).getAsString();
            }
        }

        return null;
    }

    /**
     * Compares the package of the top activity in the most recent running task with this app's
     * package, ignoring case. It takes element 0, so it relies on the returned list holding at
     * least one task.
     */
    @RequiresApi(api = 29)
    public static boolean isAppInForeground(final Context context) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
        final String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        return foregroundTaskPackageName.toLowerCase().equals(context.getPackageName().toLowerCase());
    }

    /**
     * Parsing uses the device locale's country as the default region, so numbers without a leading
     * + are read as national numbers of that country. An input of "+44 20 1234 5678" formats to
     * "+442012345678".
     */
    public static String mobileToE164(final String mobile) {
        String e164 = "";
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        try {
            final PhoneNumber phoneNumber = util.parse(mobile, Locale.getDefault().getCountry());
            e164 = util.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            // On a parse failure the input comes back unchanged, so the result alone does not show
            // whether formatting happened.
            e164 = mobile;
        }

        return e164;
    }

    /**
     * Uses the same default-region rule as mobileToE164 and returns false when parsing fails.
     * isValidNumber checks the number against the region's numbering metadata, not only mobile
     * ranges.
     */
    public static boolean validateMobile(final String mobile) {
        boolean valid = false;
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        try {
            final PhoneNumber phoneNumber = util.parse(mobile, Locale.getDefault().getCountry());
            valid = util.isValidNumber(phoneNumber);
        } catch (final NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return valid;
    }

    public static boolean validateEmail(final String email) {
        final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"  +")+");

        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * dateOnly selects the YYYY_MM_DD parse format and otherwise Long2. The CortexParser from Koin
     * does the parsing, and its ParseException reaches the caller.
     */
    public static Date dateFromString(final String dateStr, final boolean dateOnly) throws ParseException {

        if (dateOnly) {
            return KoinJavaComponent.<CortexParser>get(CortexParser.class).dateFromString(dateStr, DateParseFormat.YYYY_MM_DD);
        }

        return KoinJavaComponent.<CortexParser>get(CortexParser.class).dateFromString(dateStr, DateParseFormat.Long2);
    }

    /**
     * The Cortex form has year, month and day digits with no separators. The other form is a
     * timestamp with a literal T, a dot and a numeric zone offset such as +0100, in the default
     * time zone. Locale.US keeps the digits ASCII whatever the device language.
     */
    @Deprecated
    public static String stringFromDate(final Date date, final boolean usedByCortex) {

        String dateStr;

        if (usedByCortex) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            dateStr = simpleDateFormat.format(date);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.Z", Locale.US);
            dateStr = simpleDateFormat.format(date);
        }

        return dateStr;
    }

    public static boolean deviceHasCamera(final Context context) {
        // FEATURE_CAMERA covers only a rear camera, so the camera count also lets devices with
        // just a front camera report true.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || Camera.getNumberOfCameras() > 0;
    }

    public static boolean deviceHasCameraPermission(final Context context) {
        // PermissionChecker also considers the app-op state, so a runtime grant that has been
        // switched off through app ops is not reported as granted.
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static void styleNumberPicker(final Context context, final NumberPicker picker) {
        // Delegates entirely to applyDividerStyling.
        applyDividerStyling(context, picker);
    }

    // Replaces the picker's private selection divider drawable via reflection
    public static void applyDividerStyling(final Context context, final NumberPicker picker) {
        if (picker == null) return;
        try {
            // The lookup targets a private framework field by name. If a platform lacks it, the
            // exception is printed and the picker keeps its default divider.
            Field selectionDivider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            selectionDivider.setAccessible(true);
            // The color comes from R.color.colorPrimary through the theme-less getColor(int),
            // wrapped as a plain ColorDrawable.
            selectionDivider.set(picker, new ColorDrawable(context.getResources().getColor(R.color.colorPrimary)));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unwraps the ContextWrapper chain through getBaseContext until it reaches an Activity. It
     * returns null for a null context or for a chain that ends in a non-wrapper. For example, an
     * Application context unwraps to its base context, which is neither, so the result is null.
     */
    public static Activity getActivity(final Context context) {
        if (context == null) {
            return null;
        }
        else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    @Nullable
    public static Bitmap getBitmapFromFile(@NonNull String baseDirectory, @NonNull String fileName) throws FileNotFoundException {
        File file = new File(baseDirectory, fileName);

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        FileInputStream fileInputStream = null;
        fileInputStream = new FileInputStream(file);

        try {
            bitmap = BitmapFactory.decodeStream(fileInputStream, null,  options);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    public static boolean downloadFileFromUrl(String url, File file) {
        try {
            // Parent directories are created first so that creating and opening the file does not
            // fail on a fresh path. Any exception along the way removes the partial file and
            // returns false.
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            file.createNewFile();

            URL toDownload = new URL(url);
            try (final InputStream iStream = toDownload.openStream();
                 final DataInputStream stream = new DataInputStream(iStream);
                 final FileOutputStream outputStream = new FileOutputStream(file)) {

                // Data is copied in 1024-byte chunks. read returns -1 at end of stream, which ends
                // the loop, and the try-with-resources block closes all three streams before true
                // is returned.
                byte[] buffer = new byte[1024];
                int length;

                while ((length = stream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0 , length);
                }
            }

            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    /**
     * Mutates and returns the same Drawable instance, so every holder of that instance sees it
     * greyed. With saturation 0, each pixel becomes a grey of its own luminance.
     */
    public static Drawable convertDrawableToGreyscale(final Drawable image) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(filter);

        return image;
    }

    @Nullable
    public static Fault createLegacyAxonFault(@NonNull final String legacyFaultDescriptionKey, final String info) {

        final Integer legacyErrorStringResourceInt = KoinJavaComponent.<LocalizationHelper> get(LocalizationHelper.class).getLegacyErrorStringResourceFor(legacyFaultDescriptionKey);

        if (legacyErrorStringResourceInt == null) {
            return null;
        }

        final String fullMessage = KoinJavaComponent.<Resources> get(Resources.class).getString(legacyErrorStringResourceInt);
        final Fault fault = new AxonFault("Local fault", "kError", fullMessage, info, null, null);

        return fault;
    }

    // Picks black or white text depending on the perceived luminance of the color
    public static int getContrastColor(@ColorInt int color) {
        // a is one minus the perceived brightness on a 0 to 1 scale, and alpha is ignored. For
        // yellow (255,255,0), brightness is (76.2+149.7+0)/255 ≈ 0.886, so a ≈ 0.114 and the
        // result is black. For dark blue (0,0,128), brightness is 14.6/255 ≈ 0.057, so a ≈ 0.943
        // and the result is white.
        double a = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        int d;

        if (a < 0.5) {
            d = Color.BLACK;
        } else {
            d = Color.WHITE;
        }

        return d;
    }

    public static void assertDebugMode(final String message) {
    }

    public static <T> T assertDebugModeOrNull(final String message) {
        return null;
    }

    /**
     * Each early return stops the method after its single fault callback. The fault keys are
     * FAULT_EMPTY_RESPONSE for a null response, FAULT_EMPTY_OBJECT for an unreadable or empty
     * body, and FAULT_PARSE_ERROR for JSON that is not an object.
     */
    public static void getJSonObjectFromResponseBody(@NonNull final Response response, @NonNull final JSonObjectParseResponseCallback callback) {
        if (response == null) {
            callback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_RESPONSE", null));
            return;
        }

        String responseStr = null;

        try {
            // string() reads the entire body into memory and closes it, so the body cannot be read
            // again afterwards.
            responseStr = response.body().string();
        } catch ( IOException e ) {
            callback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_OBJECT", null));
            return;
        }

        JsonObject jsonObject = null;
        try {
            // Gson returns null for an empty string, which leads to FAULT_EMPTY_OBJECT below. JSON
            // that is not an object, such as an array, throws and is reported as a parse error.
            jsonObject = (new Gson()).fromJson(responseStr, JsonObject.class);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFaultResult(AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null));
            return;
        }

        if (jsonObject == null) {
            callback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_OBJECT", null));
        } else {
            // A missing or null "object" member counts as a non-fault object; the value "fault"
            // (any case) is turned into a LocalFault from its "code" and "message", and anything
            // else goes to the caller as-is.
            final JsonElement objectType = jsonObject.get("object");
            // For example, {"object":"Fault","code":"c","message":"m"} becomes a LocalFault, while
            // {"object":"list",...} or a body with no "object" member goes to onObjectResult.
            final String objectTypeStr = (objectType == null || objectType.isJsonNull()) ? "" : objectType.getAsString();

            if (objectTypeStr.equalsIgnoreCase("fault")) {
                // The fault branch reads both "code" and "message", so fault payloads must carry
                // both members as non-null values.
                final Fault fault = LocalFault.createLocalFault(jsonObject.get("code").getAsString(), jsonObject.get("message").getAsString(), null);
                callback.onFaultResult(fault);
            } else {
                callback.onObjectResult(jsonObject);
            }
        }
    }

    /**
     * Each non-fault response must contain a "data" array and a "hasMore" boolean. Elements that
     * CortexParser returns as null are dropped, so three elements with one unparsable give a list
     * of two, with hasMore passed on as sent. Faults are forwarded unchanged.
     */
    public static void getObjectInstanceListFromResponseBody(@NonNull final Response response, final ObjectInstanceListParseResponseCallback callback) {
        AxonUtils.getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
            @Override
            public void onObjectResult(final JsonObject object) {

                final JsonArray dataArray = object.getAsJsonArray("data");
                final boolean hasMore = object.get("hasMore").getAsBoolean();

                final ArrayList<ObjectInstance> objectsList = new ArrayList<>();

                if (dataArray.size() > 0) {
                    for (final JsonElement dataElement : dataArray) {
                        final ObjectInstance objectInstance = KoinJavaComponent.<CortexParser>get(CortexParser.class).createObjectInstance(dataElement.getAsJsonObject());
                        if (objectInstance != null) {
                            objectsList.add(objectInstance);
                        }
                    }
                }

                callback.onObjectResult(objectsList, hasMore);
            }

            @Override
            public void onFaultResult(final Fault fault) {
                callback.onFaultResult(fault);
            }
        });
    }

    /**
     * Decodes the "data" member into objectClass with Gson. An absent member gives
     * FAULT_OBJECT_CREATION_ERROR, and a type mismatch gives FAULT_PARSE_ERROR. A JSON null member
     * is present, so Gson decodes it to null and onObject receives null.
     */
    public static <T> void getObjectFromDataFieldInResponseBody(@NonNull final Response response, @NonNull final Class<T> objectClass, @NonNull final ObjectOrFaultCallback<T> callback) {

        AxonUtils.getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
            @Override
            public void onObjectResult(final JsonObject object) {

                final JsonElement dataElement = object.get("data");

                if (dataElement != null) {
                    try {
                        final T jsonObject = new Gson().fromJson(dataElement, objectClass);
                        callback.onObject(jsonObject);
                    } catch (JsonSyntaxException e) {
                        callback.onFault(createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                    }
                } else {
                    callback.onFault(createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null));
                }
            }

            @Override
            public void onFaultResult(final Fault fault) {
                callback.onFault(fault);
            }
        });
    }

    /**
     * The whole response object, not its "data" member, is handed to CortexParser. An exception
     * during creation gives FAULT_PARSE_ERROR, and a null result gives FAULT_EMPTY_OBJECT.
     */
    public static void getObjectInstanceFromResponseBody(@NonNull final Response response, @NonNull final ObjectInstanceParseResponseCallback callback) {
        AxonUtils.getJSonObjectFromResponseBody(response, new JSonObjectParseResponseCallback() {
            @Override
            public void onObjectResult(final JsonObject object) {

                ObjectInstance objectInstance = null;

                try {
                    objectInstance = KoinJavaComponent.<CortexParser>get(CortexParser.class).createObjectInstance(object);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFaultResult(createLegacyAxonFault("FAULT_PARSE_ERROR", null));
                    return;
                }

                if (objectInstance == null) {
                    callback.onFaultResult(createLegacyAxonFault("FAULT_EMPTY_OBJECT", null));
                } else {
                    callback.onObjectResult(objectInstance);
                }
            }

            @Override
            public void onFaultResult(final Fault fault) {
                callback.onFaultResult(fault);
            }
        });
    }

}
