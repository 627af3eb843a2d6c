/*
 * Builds a GetConnectionCommand for Koin by looking up CommandHelper in the requesting scope and
 * passing it to the constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.GetConnectionCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionCommandFactory : (Scope, DefinitionParameters) -> GetConnectionCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionCommand {
        // Koin throws at this lookup when no CommandHelper definition can be resolved from the
        // scope.
        val commandHelper = scope.get<CommandHelper>()
        return GetConnectionCommand(commandHelper)
    }
}
