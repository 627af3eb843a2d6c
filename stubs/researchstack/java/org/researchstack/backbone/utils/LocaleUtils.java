/* A small stand-in for the survey library org.researchstack.backbone, written from this project's callers. */
package org.researchstack.backbone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/** Strings in the participant's preferred language, which is kept in the app's preferences. */
public class LocaleUtils {
    private static final String PREFS = "rsb_locale";
    private static final String KEY_LOCALE = "preferred_locale";

    private LocaleUtils() {
    }

    /** The stored preferred locale ("en_US"), or the device's when none was stored. */
    public static String getPreferredLocale(Context context) {
        String stored = context == null ? null
                : prefs(context).getString(KEY_LOCALE, null);
        return stored != null ? stored : Locale.getDefault().toString();
    }

    public static void setPreferredLocale(Context context, String locale) {
        prefs(context).edit().putString(KEY_LOCALE, locale).apply();
    }

    /** "en_US" or "en-US" give language and country; a bare language is kept as is. */
    public static Locale getLocaleFromString(String locale) {
        if (locale == null || locale.isEmpty()) {
            return Locale.getDefault();
        }
        String[] parts = locale.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static String getLocalizedString(Context context, int resId) {
        return localizedContext(context).getString(resId);
    }

    public static String getLocalizedString(Context context, int resId, Object... args) {
        return localizedContext(context).getString(resId, args);
    }

    private static Context localizedContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getLocaleFromString(getPreferredLocale(context)));
        return context.createConfigurationContext(configuration);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
