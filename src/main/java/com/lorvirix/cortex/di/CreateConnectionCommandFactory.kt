/*
 * Builds a CreateConnectionCommand for Koin, taking its only dependency, CommandHelper, from the
 * scope that asks for the command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.CreateConnectionCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CreateConnectionCommandFactory : (Scope, DefinitionParameters) -> CreateConnectionCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CreateConnectionCommand {
        // If this lookup fails, Koin throws before the constructor runs, and no command is
        // returned.
        val commandHelper = scope.get<CommandHelper>()
        return CreateConnectionCommand(commandHelper)
    }
}
