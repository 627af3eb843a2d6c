/*
 * Registers, for dependency injection, the resources list view model with four injected
 * dependencies and the resource viewer view model with one.
 */
package com.lorvirix.axon.flask.ui.resources

import com.lorvirix.axon.flask.ui.resources.resource.ResourceViewerViewModel
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val resourcesModule = module {
    viewModel { ResourcesViewModel(get(), get(), get(), get()) }
    viewModel { ResourceViewerViewModel(get()) }
}
