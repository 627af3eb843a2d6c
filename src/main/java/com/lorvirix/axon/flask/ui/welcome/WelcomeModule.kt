/*
 * Registers both welcome view models with Koin; each get() is resolved by its constructor
 * parameter's type.
 */
package com.lorvirix.axon.flask.ui.welcome

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val welcomeModule: Module = module {
    viewModel { WelcomeViewModel(get(), get(), get()) }
    viewModel { WelcomeIntroViewModel(get(), get(), get()) }
}
