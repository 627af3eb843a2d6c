/*
 * Builds an InviteByEmailCommand for Koin by resolving CommandHelper from the requesting scope and
 * passing it to the constructor.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByEmailCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByEmailCommandFactory : (Scope, DefinitionParameters) -> InviteByEmailCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByEmailCommand {
        // Koin throws at this call if the scope cannot supply a CommandHelper.
        val commandHelper = scope.get<CommandHelper>()
        return InviteByEmailCommand(commandHelper)
    }
}
