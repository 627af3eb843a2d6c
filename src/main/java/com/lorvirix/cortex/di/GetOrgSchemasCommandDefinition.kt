/*
 * Provides a GetOrgSchemasCommand from one dependency that Koin resolves by its parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.org.GetOrgSchemasCommand
import org.koin.core.definition.Definition

val GetOrgSchemasCommandDefinition: Definition<GetOrgSchemasCommand> = {
    GetOrgSchemasCommand(
        get()
    )
}
