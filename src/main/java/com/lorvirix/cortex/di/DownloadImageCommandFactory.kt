/*
 * Koin definition that resolves a CommandHelper and the com.lorvirix.cortex AssetManager from the
 * scope and passes both to DownloadImageCommand, ignoring definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val DownloadImageCommandFactory: Scope.(DefinitionParameters) -> DownloadImageCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    val assetManager = get<AssetManager>()
    DownloadImageCommand(commandHelper, assetManager)
}
