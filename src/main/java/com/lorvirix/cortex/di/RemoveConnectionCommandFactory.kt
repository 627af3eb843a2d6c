/*
 * Builds a RemoveConnectionCommand for Koin, resolving CommandHelper from the requesting scope as
 * the command's only constructor argument.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.RemoveConnectionCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RemoveConnectionCommandFactory : (Scope, DefinitionParameters) -> RemoveConnectionCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RemoveConnectionCommand {
        // Koin throws at this lookup if CommandHelper cannot be resolved, so no command is
        // produced.
        val commandHelper = scope.get<CommandHelper>()
        return RemoveConnectionCommand(commandHelper)
    }
}
