/*
 * Stores the invitation token and public user id as strings in the app's default SharedPreferences
 * and reads them back, returning NULL_FIELD for a key that was never written.
 */
package com.lorvirix.axon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stores Axon values in the default shared preferences.
 */
public class AxonPrefs {

    public static final String INVITATION_TOKEN = "invitation_token";
    public static final String PUBLIC_USER_ID = "public_user_id";
    public static final String NULL_FIELD = "";

    /**
     * Public, so code outside this class can read or edit the same preferences under these keys.
     */
    public final SharedPreferences prefs;

    public AxonPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getter called right after sees the new value.
     */
    private void put(String key, String value) {
        prefs.edit().
                putString(key, value)
                .apply();
    }

    @Nullable
    public String getInvitationToken() {
        // Returns NULL_FIELD, not null, when no token has been saved.
        return prefs.getString(INVITATION_TOKEN, NULL_FIELD);
    }

    @Nullable
    public String getPublicUserId() {
        return prefs.getString(PUBLIC_USER_ID, NULL_FIELD);
    }

    public void updateInvitationToken(@NonNull String token) {
        put(INVITATION_TOKEN, token);
    }

    public void updatePublicUserId(@NonNull String userId) {
        put(PUBLIC_USER_ID, userId);
    }

    private void put(String key, long value) {
        prefs.edit().
                putLong(key, value)
                .apply();
    }

}
