/*
 * Koin definition that builds an UploadImageCommand from an AssetUploader resolved in the scope;
 * it needs no CommandHelper.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val UploadImageCommandFactory: Scope.(DefinitionParameters) -> UploadImageCommand = { _ ->
    val assetUploader = get<AssetUploader>()
    UploadImageCommand(assetUploader)
}
