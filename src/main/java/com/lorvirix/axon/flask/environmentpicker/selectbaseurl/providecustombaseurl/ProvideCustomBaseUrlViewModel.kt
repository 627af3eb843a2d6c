/*
 * Checks a typed environment URL and, on success, publishes only its environment name through
 * validatedBaseUrl; a failure posts an error string to message instead.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class ProvideCustomBaseUrlViewModel(val resourceProvider: ResourceProvider) : BaseViewModel() {

    val validatedBaseUrl = MutableLiveData<String>()

    fun customBaseUrlProvided(baseUrl: String) {
        if (Patterns.WEB_URL.matcher(baseUrl).matches() && baseUrl.endsWith(".environment.example")) {
            // Keep only the environment name, without scheme and domain
            validatedBaseUrl.value =
                baseUrl.replace("http://", "").replace("https://", "").replace(".environment.example", "")
        } else {
            message.value = resourceProvider.getString(R.string.invalid_environment)
        }
    }
}
