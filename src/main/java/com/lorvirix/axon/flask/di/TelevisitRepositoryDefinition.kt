/*
 * Builds TelevisitRepository on top of the TeleVisitApi binding, so resolving the repository first
 * creates the TeleVisitApiImpl singleton if it does not exist yet.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.flask.repositories.TelevisitRepository
import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TelevisitRepositoryDefinition: Function2<Scope, DefinitionParameters, TelevisitRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TelevisitRepository {
        return TelevisitRepository(scope.get<TeleVisitApi>())
    }
}
