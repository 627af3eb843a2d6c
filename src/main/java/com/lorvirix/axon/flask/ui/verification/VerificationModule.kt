/*
 * Koin module declaration that registers the verification view model, built by its definition
 * object.
 */
package com.lorvirix.axon.flask.ui.verification

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.ModuleDeclaration

val verificationModule: ModuleDeclaration = {

    viewModel(definition = VerificationViewModelDefinition)
}
