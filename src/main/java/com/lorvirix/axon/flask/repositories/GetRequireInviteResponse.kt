/*
 * Holds an invite flag or a fault; each secondary constructor sets one and leaves the other null.
 */
package com.lorvirix.axon.flask.repositories

import com.lorvirix.cortex.model.Fault

class GetRequireInviteResponse(
        val requireInvite: Boolean?,
        val fault: Fault?
) {

    constructor(requireInvite: Boolean?) : this(requireInvite, null)
    constructor(fault: Fault) : this(null, fault)
}
