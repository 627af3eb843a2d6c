/*
 * Creates the AssetUploader from four scope lookups, three matched by type alone and one by a
 * named qualifier.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.AssetUploader

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object AssetUploaderDefinition : Function2<Scope, DefinitionParameters, AssetUploader> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AssetUploader {
        // The third argument is resolved by the qualifier okHttpClient3 rather than by type alone,
        // so a definition under that exact name must exist.
        return AssetUploader(
            scope.get(),
            scope.get(),
            scope.get(named("okHttpClient3")),
            scope.get()
        )
    }
}
