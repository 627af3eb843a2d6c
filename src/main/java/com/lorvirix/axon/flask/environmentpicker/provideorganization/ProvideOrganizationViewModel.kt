/*
 * Fetches an organization's client key from the Cortex service in a coroutine and reports the
 * outcome through observable fields. Loading is switched on before the request and off after it. A
 * success emits the key, an HTTP error becomes either an empty key or the server's reason as a
 * message, and any other failure shows a generic error string.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization

import com.google.gson.Gson
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.model.CortexError
import com.lorvirix.axon.flask.environmentpicker.network.CortexService

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

class ProvideOrganizationViewModel(
        private val resourceProvider: ResourceProvider,
        private val cortexService: CortexService) : BaseViewModel() {

    val clientKey = SingleLiveEvent<String>()

    fun retrieveClientKey(organization: String): Job = scope.launch {
        loading.value = true

        try {
            val resource = cortexService.clientKey(organization)
            clientKey.value = resource.data
        } catch (e: HttpException) {
            // A missing or unreadable error body parses to null, and an error without a reason shows no message.
            val cortexError: CortexError? = runCatching {
                Gson().fromJson(e.response()?.errorBody()?.string(), CortexError::class.java)
            }.getOrNull()
            // A kNotFound code yields an empty key only when the body also carries a reason.
            cortexError?.reason?.let {
                // An unknown organization is reported as an empty client key
                if (cortexError.code == "kNotFound") {
                    clientKey.value = ""
                } else {
                    message.value = it
                }
            }

        } catch (e: Exception) {
            // Network and parsing failures other than HTTP errors end up here.
            e.printStackTrace()
            message.value = resourceProvider.getString(R.string.error)
        }

        loading.value = false
    }
}
