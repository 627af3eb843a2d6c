/*
 * Builds a GetConnectionCreatorThumbnailCommand for Koin from two collaborators resolved from the
 * requesting scope, a DownloadImageCommand and a CortexUtils, passed to the constructor in that
 * order.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionCreatorThumbnailCommandFactory : (Scope, DefinitionParameters) -> GetConnectionCreatorThumbnailCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionCreatorThumbnailCommand {
        // DownloadImageCommand is resolved first, then CortexUtils, and a failed lookup for either
        // one makes Koin throw before the command is built.
        val downloadImageCommand = scope.get<DownloadImageCommand>()
        val cortexUtils = scope.get<CortexUtils>()
        return GetConnectionCreatorThumbnailCommand(
                downloadImageCommand,
                cortexUtils
        )
    }
}
