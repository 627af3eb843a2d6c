/*
 * Supplies Koin with a CortexUtils made by its no-argument constructor, so this definition needs
 * nothing from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.CortexUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexUtilsFactory : (Scope, DefinitionParameters) -> CortexUtils {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CortexUtils {
        // A fresh instance is constructed on each invoke.
        return CortexUtils()
    }
}
