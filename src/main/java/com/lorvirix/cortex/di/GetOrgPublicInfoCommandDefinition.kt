/*
 * Provides a GetOrgPublicInfoCommand from one dependency that Koin resolves by its parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import org.koin.core.definition.Definition

val GetOrgPublicInfoCommandDefinition: Definition<GetOrgPublicInfoCommand> = {
    GetOrgPublicInfoCommand(
        get()
    )
}
