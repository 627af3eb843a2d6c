/*
 * Registers the app's services in one Koin module, each as a singleton whose construction is
 * handed to a separate definition object. Koin calls AppModuleDefinitions with the Module being
 * built, and each single call records a factory. By Koin's default, an instance is built on its
 * first request and reused after that, and its dependencies are pulled from the scope at that
 * moment. So the order of these lines does not set the order of creation.
 */
@file:JvmName("AppModuleKt")

package com.lorvirix.axon.flask.di

import android.content.res.Resources
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.flask.repositories.AssetsRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.TelevisitRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApi
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.utils.RegexUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.core.module.Module
import org.koin.dsl.module

// Koin module holding the app's singletons.
val appModule = module(moduleDeclaration = AppModuleDefinitions)

object AppModuleDefinitions: Function1<Module, Unit> {
    override fun invoke(module: Module) {
        module.apply {
            // The explicit type argument fixes the lookup key, so the AppStoredPreferences
            // instance is found only by asking for PatientAppPreferences.
            single<PatientAppPreferences>(definition = AppStoredPreferencesDefinition)
            single<Resources>(definition = ResourcesDefinition)
            single<ResourcesManager>(definition = ResourcesManagerDefinition)
            single<UserRepository>(definition = UserRepositoryDefinition)
            single<TasksRepository>(definition = TasksRepositoryDefinition)
            single<AssetsRepository>(definition = AssetsRepositoryDefinition)
            single<StudyRepository>(definition = StudyRepositoryDefinition)
            single<PhoneNumberUtil>(definition = PhoneNumberUtilDefinition)
            single<RegexUtils>(definition = RegexUtilsDefinition)
            single<TeleVisitApi>(definition = TeleVisitApiDefinition)
            single<TelevisitRepository>(definition = TelevisitRepositoryDefinition)
        }
    }
}
