/*
 * Exposes the Resources of the Android context given to Koin, so consumers can ask for Resources
 * directly instead of a Context.
 */
package com.lorvirix.axon.flask.di

import android.content.res.Resources
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResourcesDefinition: Function2<Scope, DefinitionParameters, Resources> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Resources {
        return scope.androidContext().resources
    }
}
