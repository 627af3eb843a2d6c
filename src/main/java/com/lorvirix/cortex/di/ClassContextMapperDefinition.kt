/*
 * Supplies a ClassContextMapper from its no-argument constructor; nothing is taken from the scope
 * and params is ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.ClassContextMapper

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ClassContextMapperDefinition : Function2<Scope, DefinitionParameters, ClassContextMapper> {
    override fun invoke(scope: Scope, params: DefinitionParameters): ClassContextMapper {
        return ClassContextMapper()
    }
}
