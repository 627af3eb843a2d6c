/*
 * Builds the televisit API client from the shared ApiClient and CortexParser; the module binds it
 * as TeleVisitApi, the type TelevisitRepositoryDefinition requests.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApiImpl
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.model.contextobjects.CortexParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TeleVisitApiDefinition: Function2<Scope, DefinitionParameters, TeleVisitApiImpl> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TeleVisitApiImpl {
        return TeleVisitApiImpl(scope.get<ApiClient>(), scope.get<CortexParser>())
    }
}
