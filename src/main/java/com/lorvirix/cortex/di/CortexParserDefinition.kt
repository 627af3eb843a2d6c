/*
 * Supplies a CortexParser from its no-argument constructor; nothing is resolved from the scope and
 * params is ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.CortexParser

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CortexParserDefinition : Function2<Scope, DefinitionParameters, CortexParser> {
    override fun invoke(scope: Scope, params: DefinitionParameters): CortexParser {
        return CortexParser()
    }
}
