package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class ProvideCustomBaseUrlViewModelFactory(private val resourceProvider: ResourceProvider) : ViewModelProvider.Factory {
    /**
     * The type parameter shadows the class name, so the constructor needs the fully qualified
     * name. modelClass is not checked, which makes the cast unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <ProvideCustomBaseUrlViewModel : ViewModel?> create(modelClass: Class<ProvideCustomBaseUrlViewModel>): ProvideCustomBaseUrlViewModel =
        com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl.ProvideCustomBaseUrlViewModel(resourceProvider) as ProvideCustomBaseUrlViewModel
}
