/*
 * Creates RegexUtils through its no-argument constructor; it takes nothing from the scope, and
 * Koin keeps the one instance.
 */
package com.lorvirix.axon.flask.di

import com.lorvirix.axon.flask.utils.RegexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RegexUtilsDefinition: Function2<Scope, DefinitionParameters, RegexUtils> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegexUtils {
        return RegexUtils()
    }
}
