package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault

/**
 * Built from a fault, success is always false, even when fault is null.
 */
class LeaveStudyResponse(
        val success: Boolean,
        val fault: Fault? = null
) {

    constructor(success: Boolean) : this(success, null) // Assume there is no fault
    constructor(fault: Fault?) : this(false, fault) // Fault automatically means there is no success
}
