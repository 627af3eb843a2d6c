/*
 * Koin definition that builds an AccountActivationCommand by resolving its single constructor
 * argument from the scope by its declared type, ignoring params.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.legacy.account.AccountActivationCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountActivationCommandDefinition : Function2<Scope, DefinitionParameters, AccountActivationCommand> {
    override fun invoke(scope: Scope, params: DefinitionParameters): AccountActivationCommand {
        return AccountActivationCommand(
            scope.get()
        )
    }
}
