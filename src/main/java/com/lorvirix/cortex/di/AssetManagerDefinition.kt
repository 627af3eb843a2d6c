/*
 * Builds the AssetManager from two scope lookups around a hard-coded false argument, so every
 * instance made by this definition gets the same flag.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.AssetManager

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AssetManagerDefinition : Function2<Scope, DefinitionParameters, AssetManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AssetManager {
        // Context, fixed false flag, NotificationCenter
        return AssetManager(scope.get(), false, scope.get())
    }

}
