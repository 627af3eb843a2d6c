/*
 * Builds an UpdatePasswordCommand for Koin, resolving its only dependency, CommandHelper, from the
 * scope that asks for the command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.account.UpdatePasswordCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdatePasswordCommandFactory : (Scope, DefinitionParameters) -> UpdatePasswordCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdatePasswordCommand {
        // If CommandHelper cannot be resolved, Koin throws here and the constructor never runs.
        val commandHelper = scope.get<CommandHelper>()
        return UpdatePasswordCommand(commandHelper)
    }
}
