/*
 * Builds ProvideClientKeyViewModel with the given ResourceProvider and returns it for whatever
 * class the provider asks for, so it only suits that view model.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class ProvideClientKeyViewModelFactory (private val resourceProvider: ResourceProvider): ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return ProvideClientKeyViewModel(resourceProvider) as T
    }
}
