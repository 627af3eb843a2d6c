/*
 * Builds the preferences singleton bound as PatientAppPreferences from the Android application and
 * the fixed store name given below.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.flask.utils.appprefs.AppStoredPreferences
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AppStoredPreferencesDefinition: Function2<Scope, DefinitionParameters, AppStoredPreferences> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AppStoredPreferences {
        // androidApplication() fails if Koin was started without an Android context.
        val context = scope.androidApplication()
        return AppStoredPreferences(context, "FlaskPreferences")
    }
}
