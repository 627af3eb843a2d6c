package com.lorvirix.cortex.di

import com.lorvirix.cortex.notifications.NotificationsManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NotificationsManagerDefinition : (Scope, DefinitionParameters) -> NotificationsManager {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): NotificationsManager {
        // The three arguments are resolved from the Koin scope by type, so each needs its own
        // registered definition.
        return NotificationsManager(scope.get(), scope.get(), scope.get(),
                //Please register your FCM Sender ID and insert in the double quotes below.
                //If you do not have a Sender ID for your FCM application, please create credentials from firebase console and provide the same to support the push notifications.
                "<INSERT SENDER ID HERE>")
    }

}
