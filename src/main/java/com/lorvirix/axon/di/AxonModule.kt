/*
 * Declares the Koin dependency graph for the Axon library. Each definition maps a type to a
 * constructor whose arguments are resolved by type through get() when that instance is first
 * requested, so the order of declarations inside the block does not matter. Definitions made with
 * single are built once per Koin container and shared by every consumer, while factory definitions
 * build a new object on every lookup. The module only works once it is loaded into a started Koin
 * application that was given an Android context.
 */
package com.lorvirix.axon.di

import android.content.res.Resources
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.localization.ErrorMessageRepositoryImpl
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.PendingResponseCryptoHelper
import com.lorvirix.axon.managers.response.PendingResponsePersistenceDelegate
import com.lorvirix.axon.managers.response.PendingResponsePersistenceDelegateImpl
import com.lorvirix.axon.managers.response.PendingResponseRepository
import com.lorvirix.axon.managers.response.PendingResponseRepositoryImpl
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.response.UserResponseUploader
import com.lorvirix.axon.managers.task.TaskManager
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriter
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitRepository
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.axon.model.researchstack.ResearchStackConverter
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.DateTimeFormatFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val axonModule = module {
    // Each of the thirteen get() calls is resolved from the type of the matching InternalAxon
    // constructor parameter. A missing definition fails when MDAxon is first resolved, not when
    // the module loads.
    single<MDAxon> { InternalAxon(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    // override = true lets this Resources definition replace one declared by another loaded module
    // instead of raising a definition conflict.
    single<Resources>(override = true) { androidContext().resources }
    single<AxonSessionInfo> { AxonSessionInfo(get(), get(), get(), get()) }
    single<UserNotificationManager> { UserNotificationManager(get(), get()) }
    single<UserTaskManager> { TaskManager(get(), get(), get(), get(), get(), get(), get(), get()) }
    single<ResponseUploader> { UserResponseUploader(get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single<GoogleFitUploader> { GoogleFitRepository(get(), get(), get(), get(), get(), get(), get()) }

    // generalOutputDirectory is read from the shared AxonSessionInfo singleton each time a
    // downloader is built, not captured once. The HTTP client is looked up by the okHttpClient3
    // qualifier, which a loaded module must define.
    factory<AssetDownloader> { AxonAssetDownloader(get(), get(), get(named("okHttpClient3")), get(), get<AxonSessionInfo>().generalOutputDirectory) }
    factory<AxonObjectFactory> { InternalAxonObjectFactory() }
    factory<AxonPrefs> { AxonPrefs(get()) }
    factory<ResearchStackConverter> { ResearchStackConverter(get()) }
    // Every lookup of these pending-response types yields a new instance, so no instance is shared
    // between callers.
    factory<PendingResponseRepository> { PendingResponseRepositoryImpl(get(), get()) }
    factory<PendingResponsePersistenceDelegate> { PendingResponsePersistenceDelegateImpl(get()) }
    factory<PendingResponseCryptoHelper> { PendingResponseCryptoHelper(get()) }

    factory<GoogleFitPreferences> { GoogleFitPreferences(get(), get()) }
    factory<GoogleFitUtils> { GoogleFitUtils(get()) }
    factory<GoogleFitDataReader> { GoogleFitDataReader(get(), get(), get(), get()) }
    // Uses the same okHttpClient3-qualified client as the asset downloader.
    factory<GoogleFitDataWriter> { GoogleFitDataWriter(get(), get(named("okHttpClient3")), get(), get(), get(), get()) }

    // These helpers are singletons, so every component that injects them receives the same
    // instance.
    single<ErrorMessageRepository> { ErrorMessageRepositoryImpl() }
    single<LocalizationHelper> { LocalizationHelper(get()) }
    single<AxonUtils2> { AxonUtils2() }
    single<DateTimeFormatFactory> { DateTimeFormatFactory() }
    single<NetworkConnectivityManager> { NetworkConnectivityManager(get()) }
}
