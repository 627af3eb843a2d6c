/*
 * Registers a Koin factory building MainViewModel, resolving all four constructor arguments by
 * type.
 */
package com.lorvirix.axon.flask.ui.main

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mainModule = module {
    viewModel {
        MainViewModel(
            get(),
            get(),
            get(),
            get())
    }
}
