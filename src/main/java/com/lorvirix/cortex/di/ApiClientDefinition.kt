/*
 * Creates the ApiClient from the Android Application plus four scope lookups typed by the
 * constructor; each of those types needs a definition in the Koin graph, or resolution fails when
 * this runs.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.ApiClient

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ApiClientDefinition : Function2<Scope, DefinitionParameters, ApiClient> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ApiClient {
        return ApiClient(
            scope.androidApplication(),
            scope.get(), //SessionInfo
            scope.get(), //HttpClient
            scope.get(), //NotificationsManager
            scope.get() //ClassContextMapper
        )
    }

}
