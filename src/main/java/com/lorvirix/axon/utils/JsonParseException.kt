package com.lorvirix.axon.utils

import com.lorvirix.cortex.model.Fault

/**
 * Thrown when a response body cannot be read as the expected JSON; carries the fault to report.
 */
class JsonParseException(val fault: Fault?) : Exception(fault?.message)
