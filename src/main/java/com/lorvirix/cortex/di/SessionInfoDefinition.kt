/*
 * Koin definition function that creates a SessionInfo, resolving its NotificationCenter dependency
 * from the same scope and ignoring the parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SessionInfoDefinition : (Scope, DefinitionParameters) -> SessionInfo {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): SessionInfo {
        return SessionInfo(scope.get())
    }

}
