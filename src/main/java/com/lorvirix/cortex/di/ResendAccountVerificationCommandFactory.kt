/*
 * Builds a ResendAccountVerificationCommand for Koin, taking its single dependency, CommandHelper,
 * from the requesting scope and supplying it to the constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.account.ResendAccountVerificationCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResendAccountVerificationCommandFactory : (Scope, DefinitionParameters) -> ResendAccountVerificationCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ResendAccountVerificationCommand {
        // A failed CommandHelper lookup makes Koin throw at this call, and no command is returned.
        val commandHelper = scope.get<CommandHelper>()
        return ResendAccountVerificationCommand(commandHelper)
    }
}
