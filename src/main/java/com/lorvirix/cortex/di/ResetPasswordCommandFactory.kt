/*
 * Builds a ResetPasswordCommand for Koin by resolving CommandHelper from the requesting scope and
 * handing it to the constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.account.ResetPasswordCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResetPasswordCommandFactory : (Scope, DefinitionParameters) -> ResetPasswordCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ResetPasswordCommand {
        // Koin throws here if the scope cannot resolve a CommandHelper.
        val commandHelper = scope.get<CommandHelper>()
        return ResetPasswordCommand(commandHelper)
    }
}
