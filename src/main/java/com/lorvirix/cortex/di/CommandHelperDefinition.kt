/*
 * Provides a CommandHelper from eight injected arguments, each resolved by parameter type except
 * the third, qualified "gson".
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named

val CommandHelperDefinition: Definition<CommandHelper> = {
    CommandHelper(
        get(),
        get(),
        get(named("gson")),
        get(),
        get(),
        get(),
        get(),
        get()
    )
}
