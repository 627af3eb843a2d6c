/*
 * Registers IntroViewModel with Koin, resolving its three constructor arguments.
 */
package com.lorvirix.axon.flask.ui.intro

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val introModule = module {
    viewModel { IntroViewModel(get(), get(), get()) }
}
