/*
 * Checks that a client key contains only ASCII letters and digits. A matching key is published on
 * validatedClientKey; any other key posts an invalid-key message instead.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey

import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import java.util.regex.Pattern

class ProvideClientKeyViewModel(private val resourceProvider: ResourceProvider) : BaseViewModel() {
    val validatedClientKey = MutableLiveData<String>()
    fun clientKeyProvided (clientKey: String) {
        // The pattern uses *, so an empty key also matches and is published, while "ab-1" fails on
        // the hyphen.
        val pattern = Pattern.compile("[A-Za-z0-9]*")
        val matcher = pattern.matcher(clientKey)
        if (matcher.matches()) {
            validatedClientKey.value = clientKey
        } else
            message.value = resourceProvider.getString(R.string.invalid_key)
    }
}
