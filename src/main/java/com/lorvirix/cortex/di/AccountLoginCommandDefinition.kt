/*
 * Builds an AccountLoginCommand for Koin, filling its three constructor parameters with
 * scope.get() lookups whose types come from the constructor signature; params goes unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLoginCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountLoginCommandDefinition : Function2<Scope, DefinitionParameters, AccountLoginCommand> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AccountLoginCommand {
        return AccountLoginCommand(
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
