/*
 * Koin definition that builds a RegisterAccountCommand, filling its three constructor parameters
 * by type from the scope; the params argument is never used.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.RegisterAccountCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RegisterAccountCommandDefinition : Function2<Scope, DefinitionParameters, RegisterAccountCommand> {
    override fun invoke(scope: Scope, params: DefinitionParameters): RegisterAccountCommand {
        return RegisterAccountCommand(
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
