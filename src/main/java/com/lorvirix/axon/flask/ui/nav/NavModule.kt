/*
 * Registers NavViewModel with Koin so NavActivity's viewModel() delegate can obtain it.
 */
package com.lorvirix.axon.flask.ui.nav

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val navModule = module {
    viewModel {
        NavViewModel()
    }
}
