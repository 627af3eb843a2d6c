/*
 * Provides a GetOrgBundleCommand; Koin resolves both of its constructor arguments by their
 * parameter types.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.org.GetOrgBundleCommand
import org.koin.core.definition.Definition

val GetOrgBundleCommandDefinition: Definition<GetOrgBundleCommand> = {
    GetOrgBundleCommand(
        get(),
        get()
    )
}
