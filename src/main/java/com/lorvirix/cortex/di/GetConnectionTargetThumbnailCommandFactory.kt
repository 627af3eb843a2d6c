/*
 * Builds a GetConnectionTargetThumbnailCommand for Koin from a DownloadImageCommand and a
 * CortexUtils, both resolved from the requesting scope and passed positionally in that order.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionTargetThumbnailCommandFactory : (Scope, DefinitionParameters) -> GetConnectionTargetThumbnailCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionTargetThumbnailCommand {
        // The two lookups run one after the other, and if either cannot be resolved, Koin throws
        // and construction never happens.
        val downloadImageCommand = scope.get<DownloadImageCommand>()
        val cortexUtils = scope.get<CortexUtils>()
        return GetConnectionTargetThumbnailCommand(
                downloadImageCommand,
                cortexUtils
        )
    }
}
