/*
 * Koin definition that creates an AccountLogoutCommand from one dependency resolved by type in the
 * scope; the params argument is never read.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountLogoutCommandDefinition : Function2<Scope, DefinitionParameters, AccountLogoutCommand> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AccountLogoutCommand {
        return AccountLogoutCommand(
            scope.get()
        )
    }
}
