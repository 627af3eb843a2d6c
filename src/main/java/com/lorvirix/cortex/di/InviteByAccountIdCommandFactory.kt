/*
 * Builds an InviteByAccountIdCommand for Koin, resolving its single dependency, CommandHelper,
 * from the scope that requests the command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByAccountIdCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByAccountIdCommandFactory : (Scope, DefinitionParameters) -> InviteByAccountIdCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByAccountIdCommand {
        // A missing CommandHelper definition makes Koin throw here, before any command exists.
        val commandHelper = scope.get<CommandHelper>()
        return InviteByAccountIdCommand(commandHelper)
    }
}
