/*
 * Koin definition that resolves CommandHelper, BundleManager and SchemaManager from the scope and
 * passes them, in that order, to ContentDownloaderCommand's constructor, ignoring definition
 * parameters; each get fails resolution if its type has no definition.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ContentDownloaderCommandFactory: Scope.(DefinitionParameters) -> ContentDownloaderCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    val bundleManager = get<BundleManager>()
    val schemaManager = get<SchemaManager>()

    ContentDownloaderCommand(commandHelper, bundleManager, schemaManager)
}
