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
     * The type parameter shadows the class name, so the constructor needs the fully qualified
     * name. modelClass is ignored, which makes the cast unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <SelectStudyViewModel : ViewModel?> create(modelClass: Class<SelectStudyViewModel>): SelectStudyViewModel =
        com.lorvirix.axon.flask.environmentpicker.selectstudy.SelectStudyViewModel(
            resourceProvider, cortexService
        ) as SelectStudyViewModel
}
