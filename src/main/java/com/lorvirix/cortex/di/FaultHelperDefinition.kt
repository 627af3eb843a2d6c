/*
 * Provides a FaultHelper built with the Gson instance registered under the "gson" qualifier.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.helpers.FaultHelper
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val FaultHelperDefinition: Definition<FaultHelper> = {
    FaultHelper(
        get(named("gson"))
    )
}
