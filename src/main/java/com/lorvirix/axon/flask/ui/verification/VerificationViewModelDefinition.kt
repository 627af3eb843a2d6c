/*
 * Builds the verification view model for Koin by resolving each of its five dependencies from the
 * scope, in constructor order, and ignoring the definition parameters.
 */
package com.lorvirix.axon.flask.ui.verification

import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.RegexUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Implements Function2 so it can be passed directly as the Koin definition that the module's
 * viewModel declaration expects.
 */
object VerificationViewModelDefinition : Function2<Scope, DefinitionParameters, VerificationViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VerificationViewModel {
        return VerificationViewModel(
            scope.get<StudyRepository>(),
            scope.get<UserRepository>(),
            scope.get<RegexUtils>(),
            scope.get<PatientAppPreferences>(),
            scope.get<LocalizationHelper>()
        )
    }
}
