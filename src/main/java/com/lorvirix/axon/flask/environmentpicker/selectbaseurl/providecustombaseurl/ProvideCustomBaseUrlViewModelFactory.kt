/*
 * Builds ProvideCustomBaseUrlViewModel with the ResourceProvider it needs, which the default
 * provider cannot pass; ProvideCustomBaseUrlFragment asks it for that class alone.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class ProvideCustomBaseUrlViewModelFactory(private val resourceProvider: ResourceProvider) : ViewModelProvider.Factory {
    /**
     * modelClass is not checked, which makes the cast unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
        ProvideCustomBaseUrlViewModel(resourceProvider) as T
}
