/*
 * Koin definition that builds a CreateListObjectCommand from the scope's CommandHelper and a
 * ListObjectsCommand resolved through Koin, so ListObjectsCommand must also have a definition,
 * such as ListObjectsCommandFactory.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val CreateListObjectCommandFactory: Scope.(DefinitionParameters) -> CreateListObjectCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    val listObjectsCommand = get<ListObjectsCommand>()
    CreateListObjectCommand(commandHelper, listObjectsCommand)
}
