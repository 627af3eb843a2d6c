/*
 * Builds the TasksRepository singleton from MDAxon and NotificationCenter, both resolved by type
 * from the Koin scope at first request; the definition parameters are ignored.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.cortex.localnotifications.NotificationCenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TasksRepositoryDefinition: Function2<Scope, DefinitionParameters, TasksRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TasksRepository {
        return TasksRepository(scope.get<MDAxon>(), scope.get<NotificationCenter>())
    }
}
