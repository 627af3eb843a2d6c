package com.lorvirix.axon.flask.environmentpicker.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * Base of the picker's view models: a toast message, a loading flag, and a main-thread scope
 * (the values are set from inside its coroutines) that is cancelled with the model.
 */
abstract class BaseViewModel : ViewModel() {

    val message = MutableLiveData<String>()
    val loading = MutableLiveData<Boolean>()

    protected val scope = CoroutineScope(Job() + Dispatchers.Main)

    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }
}
