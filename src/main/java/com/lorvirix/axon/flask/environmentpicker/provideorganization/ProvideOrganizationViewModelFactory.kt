/*
 * Lets the ViewModel provider build ProvideOrganizationViewModel with its resource provider and
 * Cortex service constructor arguments.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.network.CortexService

class ProvideOrganizationViewModelFactory(private val resourceProvider: ResourceProvider,
                                          private val cortexService: CortexService
) : ViewModelProvider.Factory {

    /**
     * Returns this view model for whatever class is requested, so it must only be used to request
     * ProvideOrganizationViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProvideOrganizationViewModel(resourceProvider, cortexService) as T

}
