/*
 * Builds the AssetsRepository singleton around the MDAxon instance resolved from the Koin scope;
 * the definition parameters are not used.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.repositories.AssetsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AssetsRepositoryDefinition: Function2<Scope, DefinitionParameters, AssetsRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AssetsRepository {
        return AssetsRepository(scope.get<MDAxon>())
    }
}
