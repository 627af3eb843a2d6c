/*
 * Koin wiring for initial configuration. It provides a single shared ConfigEvent and a view model
 * whose dependencies, including that ConfigEvent, are resolved from the Koin graph.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val initialConfigurationModule = module {

    single {
        ConfigEvent(
            userRepository = get(),
            axon = get(),
            preferences = get()
        )
    }

    viewModel {
        InitialConfigurationViewModel(
            context = get(),
            axon = get(),
            studyRepository = get(),
            assetsRepository = get(),
            userRepository = get(),
            preferences = get(),
            configEvent = get()
        )
    }
}
