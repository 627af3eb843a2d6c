/*
 * Koin definition building a ListObjectsCommand from the scope's CommandHelper;
 * CreateListObjectCommandFactory resolves this type as well.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ListObjectsCommandFactory: Scope.(DefinitionParameters) -> ListObjectsCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    ListObjectsCommand(commandHelper)
}
