/*
 * Provides the application's private internal-storage directory (Context.filesDir) as a File, read
 * from the Application resolved in the scope; params is ignored.
 */
package com.lorvirix.cortex.di

import java.io.File

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FilesDirDefinition : Function2<Scope, DefinitionParameters, File> {
    override fun invoke(scope: Scope, params: DefinitionParameters): File {
        return scope.androidApplication().filesDir
    }
}
