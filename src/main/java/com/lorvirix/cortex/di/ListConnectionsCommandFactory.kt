/*
 * Builds a ListConnectionsCommand for Koin, taking its only dependency, CommandHelper, from the
 * scope that asks for it.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.ListConnectionsCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListConnectionsCommandFactory : (Scope, DefinitionParameters) -> ListConnectionsCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ListConnectionsCommand {
        // If no CommandHelper can be resolved, Koin throws here and the constructor is never
        // reached.
        val commandHelper = scope.get<CommandHelper>()
        return ListConnectionsCommand(commandHelper)
    }
}
