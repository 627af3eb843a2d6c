package com.lorvirix.axon.flask.televisit

import android.app.Application
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.dsl.module

val televisitBaseModule = module {


    /**Televisit Manager is provided as a single instance shared across the app**/
    single<TelevisitManager> { TelevisitManagerImpl() }

    /**Televisit Intent factory is provided through Koin's factory, so a new instance is created on every
     * request. It depends on getting an instance of Application for creating the intents**/
    factory<TelevisitIntentFactory> { TelevisitIntentFactory(get()) }

    /**Televisit message processor is provided through Koin's factory, so a new instance is created on every
     * request. It depends on the application, TelevisitIntentFactory, TelevisitIntentServiceStarter and
     * PatientAppPreferences.**/
    factory<TelevisitMessageProcessor> {
        // Arguments resolve by type in constructor order. The explicit type pins the second one to
        // TelevisitIntentFactory.
        TelevisitMessageProcessorImpl(get(), get<TelevisitIntentFactory>(), get(), get())
    }

    // Unlike the message processor, this notification manager is a single instance shared by every
    // caller.
    single { TelevisitNotificationManager(get(), get(), get()) }

    factory<TelevisitIntentServiceStarter> { TelevisitIntentServiceStarter() }

}
