/*
 * Builds SelectStudyViewModel with the ResourceProvider and CortexService that SelectStudyFragment
 * supplies. The default provider cannot pass these constructor arguments, and the fragment asks
 * this factory for that class alone.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.network.CortexService

class SelectStudyViewModelFactory(
    private val resourceProvider: ResourceProvider,
    private val cortexService: CortexService
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, which makes the cast unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
        SelectStudyViewModel(
            resourceProvider, cortexService
        ) as T
}
