/*
 * Holds a study or a fault; each secondary constructor sets one and nulls the other.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault

class GetStudyResponse(
    val study: Study?,
    val fault: Fault?
) {

    constructor(study: Study) : this(study, null)
    constructor(fault: Fault) : this(null, fault)
}
