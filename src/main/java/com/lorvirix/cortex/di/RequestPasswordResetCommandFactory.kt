/*
 * Builds a RequestPasswordResetCommand for Koin by resolving CommandHelper from the scope that
 * requests it and passing it to the constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RequestPasswordResetCommandFactory : (Scope, DefinitionParameters) -> RequestPasswordResetCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RequestPasswordResetCommand {
        // When the scope has no CommandHelper definition, Koin throws here before the command is
        // created.
        val commandHelper = scope.get<CommandHelper>()
        return RequestPasswordResetCommand(commandHelper)
    }
}
