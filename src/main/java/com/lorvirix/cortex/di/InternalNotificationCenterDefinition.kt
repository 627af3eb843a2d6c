/*
 * Koin definition function that builds a new InternalNotificationCenter from the scope's Android
 * Application on each call, ignoring the definition parameters.
 */
package com.lorvirix.cortex.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InternalNotificationCenterDefinition : (Scope, DefinitionParameters) -> InternalNotificationCenter {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): InternalNotificationCenter {
        return InternalNotificationCenter(scope.androidApplication())
    }

}
