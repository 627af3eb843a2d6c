/*
 * Declares a suspend fetch that reports whether any scheduled call exists, or a Fault.
 */
package com.lorvirix.axon.flask.repositories.televisit

import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse

interface TeleVisitApi {
	suspend fun getScheduledCallList(): FetchResponse<Boolean, Fault>
}
