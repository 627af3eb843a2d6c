/*
 * Koin definition that creates an InviteByTeamIdCommand from the CommandHelper resolved in the
 * scope, discarding any definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByTeamIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val InviteByTeamIdCommandFactory: Scope.(DefinitionParameters) -> InviteByTeamIdCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    InviteByTeamIdCommand(commandHelper)
}
