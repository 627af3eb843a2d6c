/*
 * Registers ErrorViewModel with Koin, resolving both its constructor dependencies by injection.
 */
package com.lorvirix.axon.flask.ui.error

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val errorModule = module {
    viewModel { ErrorViewModel(get(), get()) }
}
