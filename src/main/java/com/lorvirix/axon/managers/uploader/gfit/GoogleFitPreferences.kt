/*
 * Persists Google Fit state per user context in SharedPreferences. It stores a token, the set of
 * health data types granted for read and for write, and, for each newly granted type, its grant
 * time and whether read access included history. Each context id gets its own preferences file,
 * and a null id falls back to a shared file. The stored type sets are read back as HealthDataType
 * values and turned into FitnessOptions to derive the Google API scopes those grants imply.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.common.api.Scope
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GoogleFitPreferences(private val context: Context, private val utils: GoogleFitUtils) {
    companion object {
        private const val GFIT_PREFERENCES_NAME = "gfituploader_preferences"
        private const val GFIT_PREF_SAVE_SET = "gfituploader_save_set"
        private const val GFIT_PREF_WRITE_SET = "gfituploader_write_set"
        private const val PREFIX_GRANTED_DATE = "granted_"
        private const val PREFIX_HISTORICAL = "historical_"
        private const val GRANTED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    }

    private fun getPreferences(contextId: String?): SharedPreferences {
        // Example: contextId "u1" gives file "gfituploader_preferences_u1", and null gives
        // "gfituploader_preferences_common".
        val prefKey = "${GFIT_PREFERENCES_NAME}_${contextId ?: "common"}"
        return context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
    }

    fun saveToken(contextId: String, jwt: String?) {
        val prefs = getPreferences(contextId)
        // The token's key is the context id itself, inside that context's own file. Per
        // SharedPreferences, putting a null jwt removes the entry.
        prefs.edit().putString(contextId, jwt).apply()
    }

    fun getToken(contextId: String): String? {
        val prefs = getPreferences(contextId)
        return prefs.getString(contextId, null)
    }

    fun saveHealthTypePermissionGranted(
        contextId: String?,
        type: HealthDataType,
        access: PermissionAccessType,
        includeHistorical: Boolean
    ) {
        val prefs = getPreferences(contextId)
        val key = if (access == PermissionAccessType.WRITE)
            GFIT_PREF_WRITE_SET else
            GFIT_PREF_SAVE_SET
        val value = type.toString()
        val set = prefs.getStringSet(key, HashSet<String>())!!
        // Only the first save of a type writes anything, so repeated saves keep the original grant
        // date and historical flag.
        if (!set.contains(value)) {
            set.add(value)
            val editor = prefs.edit()
            editor.putStringSet(key, set)
            // The historical flag is stored only for READ, so a WRITE grant never changes what
            // healthTypeIncludesHistorical returns.
            if (access == PermissionAccessType.READ)
                editor.putBoolean("$PREFIX_HISTORICAL$value", includeHistorical)
            // The stored text must use this same pattern, because healthTypeGrantedDate parses it
            // back with it.
            val formatter = SimpleDateFormat(GRANTED_DATE_FORMAT, Locale.getDefault())
            val now = formatter.format(Date())
            editor.putString("$PREFIX_GRANTED_DATE$value", now)
            editor.apply()
        }
    }

    fun getHealthTypeGrantedPermissions(
        contextId: String,
        access: PermissionAccessType
    ): List<HealthDataType> {
        val prefs = getPreferences(contextId)
        val key = if (access == PermissionAccessType.WRITE) GFIT_PREF_WRITE_SET else GFIT_PREF_SAVE_SET
        val set = prefs.getStringSet(key, HashSet())
        val returnValue = mutableListOf<HealthDataType>()
        // Each stored string must be accepted by HealthDataType.fromString. The order follows the
        // set's iteration, not the order of the grants.
        set!!.forEach { datatype ->
            returnValue.add(HealthDataType.fromString(datatype))
        }
        return returnValue
    }

    fun healthTypeIncludesHistorical(contextId: String, dataType: HealthDataType): Boolean {
        val prefs = getPreferences(contextId)
        val key = "$PREFIX_HISTORICAL$dataType"
        // Returns false for types never saved with READ access.
        return prefs.getBoolean(key, false)
    }

    fun healthTypeGrantedDate(contextId: String, dataType: HealthDataType): Date {
        val prefs = getPreferences(contextId)
        val formatter = SimpleDateFormat(GRANTED_DATE_FORMAT, Locale.getDefault())
        val key = "$PREFIX_GRANTED_DATE$dataType"
        val now = formatter.format(Date())
        return try {
            // A missing entry defaults to the current time, formatted and then parsed back, so a
            // never-granted type reports roughly now. Unparsable text also yields the current
            // time.
            val savedValue = prefs.getString(key, now)
            savedValue?.let {
                formatter.parse(it) ?: Date()
            } ?: Date()
        } catch (e: ParseException) {
            Date()
        }
    }

    fun getGoogleApiRequiredScopes(contextId: String): List<Scope> {
        // The READ list comes from the same set that saveHealthTypePermissionGranted fills for
        // read grants.
        val save = getHealthTypeGrantedPermissions(contextId, PermissionAccessType.READ)
        val write = getHealthTypeGrantedPermissions(contextId, PermissionAccessType.WRITE)
        val options = utils.buildFitnessOptions(
            utils.dataTypesArrayFromHealthFitDataType(save),
            utils.dataTypesArrayFromHealthFitDataType(write)
        )
        // Returns an empty list when the options report no implied scopes, for example when no
        // types have been granted.
        return options.impliedScopes ?: emptyList()
    }
}
