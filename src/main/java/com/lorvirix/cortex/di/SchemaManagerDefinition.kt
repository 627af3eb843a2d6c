/*
 * Builds the SchemaManager from a File directory looked up in the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.SchemaManager

import java.io.File

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object SchemaManagerDefinition : Function2<Scope, DefinitionParameters, SchemaManager> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SchemaManager {
        // The File comes from the appFilesFolder qualifier rather than from type alone, so a
        // definition under that name must exist.
        return SchemaManager(scope.get<File>(named("appFilesFolder")))
    }

}
