/*
 * Builds a RejectConnectionCommand for Koin by looking up CommandHelper in the requesting scope
 * and handing it to the constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.RejectConnectionCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RejectConnectionCommandFactory : (Scope, DefinitionParameters) -> RejectConnectionCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RejectConnectionCommand {
        // This lookup throws through Koin when the scope has no resolvable CommandHelper.
        val commandHelper = scope.get<CommandHelper>()
        return RejectConnectionCommand(commandHelper)
    }
}
