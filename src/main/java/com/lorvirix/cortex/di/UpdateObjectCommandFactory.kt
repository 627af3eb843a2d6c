/*
 * Koin definition creating an UpdateObjectCommand with the CommandHelper resolved from the scope;
 * definition parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val UpdateObjectCommandFactory: Scope.(DefinitionParameters) -> UpdateObjectCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    UpdateObjectCommand(commandHelper)
}
