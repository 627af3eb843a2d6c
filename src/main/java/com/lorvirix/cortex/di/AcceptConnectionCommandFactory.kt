/*
 * Builds an AcceptConnectionCommand for Koin by resolving CommandHelper from the requesting scope
 * and handing it to the command's constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.AcceptConnectionCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AcceptConnectionCommandFactory : (Scope, DefinitionParameters) -> AcceptConnectionCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AcceptConnectionCommand {
        // Koin throws here when the scope cannot resolve a CommandHelper, so no command is
        // created.
        val commandHelper = scope.get<CommandHelper>()
        return AcceptConnectionCommand(commandHelper)
    }
}
