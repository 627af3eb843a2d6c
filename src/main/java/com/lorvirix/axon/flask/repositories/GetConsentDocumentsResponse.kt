/*
 * Holds either signed consent documents or a fault; each secondary constructor sets one and leaves
 * the other null.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.cortex.model.Fault

class GetConsentDocumentsResponse(
    val documents: List<SignedConsentInfo>?,
    val fault: Fault?
) {
    constructor(documents: List<SignedConsentInfo>) : this(documents, null)
    constructor(fault: Fault) : this(null, fault)
}
