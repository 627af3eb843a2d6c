/*
 * Builds SelectBaseUrlViewModel with the given ResourceProvider and returns it for whatever class
 * the provider asks for.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class SelectBaseUrlViewModelFactory (private val resourceProvider: ResourceProvider): ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return SelectBaseUrlViewModel(resourceProvider) as T
    }
}
