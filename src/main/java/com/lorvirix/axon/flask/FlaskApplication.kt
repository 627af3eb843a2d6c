/*
 * Starts the application. It first starts Koin with all the feature modules, then starts App
 * Center analytics and crash reporting, and last registers itself as a process lifecycle observer.
 * The process-wide ON_START and ON_STOP callbacks then keep the companion flag isAppInForeground
 * up to date, so other code can read whether the app is in the foreground.
 */
package com.lorvirix.axon.flask

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.di.appModule
import com.lorvirix.axon.flask.televisit.televisitBaseModule
import com.lorvirix.axon.flask.ui.error.errorModule
import com.lorvirix.axon.flask.ui.initialconfiguration.initialConfigurationModule
import com.lorvirix.axon.flask.ui.intro.introModule
import com.lorvirix.axon.flask.ui.languageselection.languageSelectionModule
import com.lorvirix.axon.flask.ui.login.loginModule
import com.lorvirix.axon.flask.ui.main.mainModule
import com.lorvirix.axon.flask.ui.nav.navModule
import com.lorvirix.axon.flask.ui.profile.profileModule
import com.lorvirix.axon.flask.ui.resources.resourcesModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.flask.ui.televisit.televisitModule
import com.lorvirix.axon.flask.ui.verification.verificationModule
import com.lorvirix.axon.flask.ui.welcome.welcomeModule
import com.lorvirix.cortex.di.cortexModule
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.EmptyLogger
import org.koin.dsl.module
import org.researchstack.backbone.ui.task.taskActivityModule

open class FlaskApplication : MultiDexApplication(), LifecycleObserver {

    companion object {
        /**
         * This static flag is shared process-wide and stays false until the first ON_START arrives
         * after the observer is registered.
         */
        var isAppInForeground: Boolean = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun appInBackground() {
        // ProcessLifecycleOwner sends ON_STOP only after the last activity stops, with a short
        // delay, so rotations do not flip this flag.
        isAppInForeground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun appInForeground() {
        isAppInForeground = true
    }

    override fun onCreate() {
        super.onCreate()
        startKoin {

            EmptyLogger()

            // Binds this Application as Koin's Android context so that modules can resolve a
            // Context.
            androidContext(this@FlaskApplication)

            // All modules load in one call. verificationModule and televisitModule are declaration
            // lambdas, so they are wrapped in module() to become Module objects.
            modules(listOf(
                    appModule,
                    initialConfigurationModule,
                    navModule,
                    loginModule,
                    introModule,
                    welcomeModule,
                    mainModule,
                    resourcesModule,
                    tasksModule,
                    profileModule,
                    errorModule,
                    module(moduleDeclaration = verificationModule),
                    cortexModule,
                    axonModule,
                    languageSelectionModule,
                    taskActivityModule,
                    module(moduleDeclaration = televisitModule),
                    televisitBaseModule
            ))
        }

        // The App Center key is read from a string resource, and Analytics and Crashes are the
        // services started.
        AppCenter.start(this, getString(R.string.appcenter_secret), Analytics::class.java, Crashes::class.java)
        // Registration happens last, after Koin and App Center have started, so lifecycle
        // callbacks only start updating the flag from here on.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this)
    }
}
