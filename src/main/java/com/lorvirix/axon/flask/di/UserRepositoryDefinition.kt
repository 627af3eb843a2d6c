/*
 * Builds the UserRepository singleton from five scope lookups, passed in the constructor's order:
 * Application, MDAxon, StudyRepository, PatientAppPreferences and AxonPrefs.
 */
package com.lorvirix.axon.flask.di

import android.app.Application
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UserRepositoryDefinition: Function2<Scope, DefinitionParameters, UserRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserRepository {
        // Requesting StudyRepository here builds it, together with its ResourcesManager, if
        // nothing has built it yet; UserRepository then shares that instance with every other
        // consumer.
        return UserRepository(
            scope.get<Application>(),
            scope.get<MDAxon>(),
            scope.get<StudyRepository>(),
            scope.get<PatientAppPreferences>(),
            scope.get<AxonPrefs>()
        )
    }
}
