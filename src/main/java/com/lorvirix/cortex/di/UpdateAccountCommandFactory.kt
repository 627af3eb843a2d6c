/*
 * Builds an UpdateAccountCommand for Koin from three collaborators resolved from the requesting
 * scope, CommandHelper, UpdateObjectCommand and UploadImageCommand, passed positionally in that
 * order.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.account.UpdateAccountCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateAccountCommandFactory : (Scope, DefinitionParameters) -> UpdateAccountCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdateAccountCommand {
        val commandHelper = scope.get<CommandHelper>()
        // These lookups resolve other commands, so their Koin definitions, including their own
        // dependencies, must be resolvable from this scope, or Koin throws.
        val updateObjectCommand = scope.get<UpdateObjectCommand>()
        val uploadImageCommand = scope.get<UploadImageCommand>()
        return UpdateAccountCommand(commandHelper,
                updateObjectCommand,
                uploadImageCommand)
    }
}
