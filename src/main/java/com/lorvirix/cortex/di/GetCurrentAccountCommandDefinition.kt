/*
 * Koin definition that creates a GetCurrentAccountCommand from one dependency resolved by type in
 * the scope; the params argument is not read.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.GetCurrentAccountCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetCurrentAccountCommandDefinition : Function2<Scope, DefinitionParameters, GetCurrentAccountCommand> {
    override fun invoke(scope: Scope, params: DefinitionParameters): GetCurrentAccountCommand {
        return GetCurrentAccountCommand(
            scope.get()
        )
    }
}
