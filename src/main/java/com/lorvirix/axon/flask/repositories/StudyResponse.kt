/*
 * Generic result that holds either a value of type R or a fault, one per secondary constructor.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault

class StudyResponse<out R>(
        val response: R?,
        val fault: Fault?
) {
    constructor(response: R) : this(response, null)
    constructor(fault: Fault) : this(null, fault)
}
