/*
 * Builds the singleton bound as ResourcesManager from the Android Context and the shared
 * ApiClient, both resolved from the Koin scope.
 */
package com.lorvirix.axon.flask.di

import android.content.Context
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManagerImpl
import com.lorvirix.cortex.api.ApiClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResourcesManagerDefinition: Function2<Scope, DefinitionParameters, ResourcesManagerImpl> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ResourcesManagerImpl {
        // Resolved by type; Koin's Android setup registers the started context under Context.
        val context: Context = scope.get()
        val cortexClient: ApiClient = scope.get()
        return ResourcesManagerImpl(context, cortexClient)
    }
}
