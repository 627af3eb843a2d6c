/*
 * Registers LanguageSelectionViewModel with Koin, resolving its three constructor dependencies
 * from the container.
 */
package com.lorvirix.axon.flask.ui.languageselection

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val languageSelectionModule = module {
    viewModel { LanguageSelectionViewModel(get(), get(), get()) }
}
