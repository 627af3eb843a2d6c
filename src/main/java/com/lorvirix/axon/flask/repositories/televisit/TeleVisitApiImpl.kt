/*
 * Fetches the events endpoint through ApiClient, then parses any returned response and reduces it
 * to whether its data array is non-empty; when no response comes back, the client's fault is
 * passed on instead.
 */
package com.lorvirix.axon.flask.repositories.televisit

import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse
import com.lorvirix.cortex.model.contextobjects.CortexParser
import okhttp3.Response

class TeleVisitApiImpl(private val apiClient: ApiClient,
                       private val cortexParser: CortexParser
) : TeleVisitApi {

	private fun checkIfThereIsAtLeastOneScheduledCall(response: Response) : Boolean? {
		// Yields false when parsing gives null or when data is missing or not a JSON array. For
		// example, a data array of 3 items returns true.
		return cortexParser.parseOkHttpResponse(response)?.let {
			it["data"]?.takeIf { data -> data.isJsonArray }?.asJsonArray?.size()?.let {size ->
				return size > 0
			}
		} ?: false
	}

	override suspend fun getScheduledCallList(): FetchResponse<Boolean, Fault> =
		apiClient.get(GET_EVENTS, null).let {
			it.data?.let {
				FetchResponse(checkIfThereIsAtLeastOneScheduledCall(it))
			} ?: run {
				FetchResponse(null,it.fault)
			}
		}

	companion object {
		const val GET_EVENTS = "/c_events"
	}
}
