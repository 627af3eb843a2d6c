/*
 * Koin definition building a ListNotificationsCommand from the CommandHelper resolved in the
 * scope; definition parameters go unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.notifications.ListNotificationsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ListNotificationsCommandFactory: Scope.(DefinitionParameters) -> ListNotificationsCommand = { _ ->
    val commandHelper = get<CommandHelper>()
    ListNotificationsCommand(commandHelper)
}
