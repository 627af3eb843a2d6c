/*
 * Builds the StudyRepository singleton from three scope lookups: the ResourcesManager, MDAxon and
 * PatientAppPreferences.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StudyRepositoryDefinition: Function2<Scope, DefinitionParameters, StudyRepository> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StudyRepository {
        // Asking for ResourcesManager may trigger creation of ResourcesManagerImpl, and
        // PatientAppPreferences returns the same AppStoredPreferences object that UserRepository
        // receives.
        return StudyRepository(
            scope.get<ResourcesManager>(),
            scope.get<MDAxon>(),
            scope.get<PatientAppPreferences>()
        )
    }
}
