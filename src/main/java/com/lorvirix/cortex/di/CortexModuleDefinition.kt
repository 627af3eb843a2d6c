/*
 * Fills a Koin Module with shared services and API command objects. Each definition is first held
 * as a value of type Scope.(DefinitionParameters) -> T, either an inline lambda or a named
 * definition object. A short registration lambda then calls that value with the current Scope and
 * the lookup parameters. The JSON tools, session, managers and HTTP stack are singles: they are
 * created on first lookup and then reused. Commands, the asset uploader, the fault helper and the
 * files folder are factories, built anew on every lookup. Dependencies are pulled with get() only
 * when a definition runs, so the order of registration does not decide what can be resolved.
 */
package com.lorvirix.cortex.di

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.HttpClient
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand
import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import com.lorvirix.cortex.api.commands.legacy.account.AccountActivationCommand
import com.lorvirix.cortex.api.commands.legacy.account.GetCurrentAccountCommand
import com.lorvirix.cortex.api.commands.legacy.account.RegisterAccountCommand
import com.lorvirix.cortex.api.commands.legacy.account.ResendAccountVerificationCommand
import com.lorvirix.cortex.api.commands.legacy.account.ResetPasswordCommand
import com.lorvirix.cortex.api.commands.legacy.account.UpdateAccountCommand
import com.lorvirix.cortex.api.commands.legacy.account.UpdatePasswordCommand
import com.lorvirix.cortex.api.commands.legacy.connections.AcceptConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.CreateConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.GetConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.ListConnectionsCommand
import com.lorvirix.cortex.api.commands.legacy.connections.RejectConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.RemoveConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByAccountIdCommand
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByEmailCommand
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByTeamIdCommand
import com.lorvirix.cortex.api.commands.legacy.notifications.ClearNotificationsByTypeCommand
import com.lorvirix.cortex.api.commands.legacy.notifications.ClearNotificationsCommand
import com.lorvirix.cortex.api.commands.legacy.notifications.ListNotificationsCommand
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgBundleCommand
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgCommand
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgSchemasCommand
import com.lorvirix.cortex.api.commands.legacy.org.UpdateOrgCommand
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.cortex.notifications.NotificationsManager
import java.io.File
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Implements Function1 so the object can be called with a Module, as
 * CortexModuleDefinition(module), or passed wherever a (Module) -> Unit body is taken. It keeps no
 * state of its own and only adds definitions to the Module it is given.
 */
object CortexModuleDefinition : Function1<Module, Unit> {
    /**
     * Registers the definitions on the given module without building any of them, since both
     * single and factory store the lambda and run it only when the type is looked up.
     */
    override fun invoke(module: Module) {
        // Bodies taken from named definition objects are assigned as they are, while the others
        // are written inline. Both kinds receive the Scope as receiver, which is what lets them
        // call get().
        val gsonBuilderBody: Scope.(DefinitionParameters) -> GsonBuilder = GsonBuilderDefinition
        val cortexParserBody: Scope.(DefinitionParameters) -> CortexParser = CortexParserDefinition
        val cortexUtilsBody: Scope.(DefinitionParameters) -> CortexUtils = CortexUtilsFactory
        // Resolves the unqualified GsonBuilder single, so the "gson" instance carries whatever
        // that builder was set up with. Because "gson" is itself a single, it is built once, on
        // its first lookup, and changes made to the shared builder after that do not reach it.
        val gsonBody: Scope.(DefinitionParameters) -> Gson = { _ ->
            get<GsonBuilder>().create()
        }
        // Builds a fresh JsonParser each time this body runs, but it is registered as a single
        // below, so it runs once per container.
        val jsonParserBody: Scope.(DefinitionParameters) -> JsonParser = { _ ->
            JsonParser()
        }
        // Uses its own new GsonBuilder rather than the shared one, so "prettyGson" gets pretty
        // printing but none of the settings made on the GsonBuilder single.
        val prettyGsonBody: Scope.(DefinitionParameters) -> Gson = { _ ->
            GsonBuilder().setPrettyPrinting().create()
        }
        val sessionInfoBody: Scope.(DefinitionParameters) -> SessionInfo = SessionInfoDefinition
        val notificationCenterBody: Scope.(DefinitionParameters) -> NotificationCenter = InternalNotificationCenterDefinition
        val notificationsManagerBody: Scope.(DefinitionParameters) -> NotificationsManager = NotificationsManagerDefinition
        val assetManagerBody: Scope.(DefinitionParameters) -> AssetManager = AssetManagerDefinition
        val apiClientBody: Scope.(DefinitionParameters) -> ApiClient = ApiClientDefinition
        val schemaManagerBody: Scope.(DefinitionParameters) -> SchemaManager = SchemaManagerDefinition
        val classContextMapperBody: Scope.(DefinitionParameters) -> ClassContextMapper = ClassContextMapperDefinition
        val assetUploaderBody: Scope.(DefinitionParameters) -> AssetUploader = AssetUploaderDefinition
        // Returns the app's private files directory from the Context resolved in this scope. A
        // Context definition must therefore be resolvable, or the lookup of "appFilesFolder"
        // fails.
        val fileBody: Scope.(DefinitionParameters) -> File = { _ ->
            get<Context>().filesDir
        }

        // The client adds the session headers and keeps cookies. As a single it is shared by
        // everything that asks for "okHttpClient3", so they share its connection pool and cookies.
        val okHttpClientBody: Scope.(DefinitionParameters) -> OkHttpClient = OkHttpClientDefinition
        val httpClientBody: Scope.(DefinitionParameters) -> HttpClient = HttpClientDefinition
        val lorvirixApiBody: Scope.(DefinitionParameters) -> LorvirixApi = LorvirixApiDefinition
        val commandHelperBody: Scope.(DefinitionParameters) -> CommandHelper = CommandHelperDefinition
        val bundleManagerBody: Scope.(DefinitionParameters) -> BundleManager = BundleManagerDefinition
        // FaultHelper is a factory, so every lookup builds a new one. Its Gson argument is "gson".
        val faultHelperBody: Scope.(DefinitionParameters) -> FaultHelper = FaultHelperDefinition

        //common
        module.single{ gsonBuilderBody.invoke(this, it) }
        // Unqualified singles are matched by type alone, so each of these types can be requested
        // with a plain get<T>().
        module.single { cortexParserBody.invoke(this, it) }
        module.single { cortexUtilsBody.invoke(this, it) }
        // Both Gson definitions carry a qualifier, so a caller must ask with named("gson") or
        // named("prettyGson"). An unqualified get<Gson>() matches neither definition in this
        // module.
        module.single(named("gson")) { gsonBody.invoke(this, it) }
        module.single { jsonParserBody.invoke(this, it) }
        module.single(named("prettyGson")) { prettyGsonBody.invoke(this, it) }
        // One SessionInfo is shared by everything resolved from this container, so state one
        // component writes to it is seen by all the others.
        module.single { sessionInfoBody.invoke(this, it) }
        module.single { notificationCenterBody.invoke(this, it) }
        module.single { assetManagerBody.invoke(this, it) } //manager
        module.single { apiClientBody.invoke(this, it) }
        module.single { notificationsManagerBody.invoke(this, it) }  //manager
        module.single { schemaManagerBody.invoke(this, it) }  //manager
        module.single { classContextMapperBody.invoke(this, it) }
        // AssetUploader is a factory, so each lookup gets a separate uploader instead of a shared
        // one.
        module.factory { assetUploaderBody.invoke(this, it) }
        // As a factory, filesDir is read again on each lookup of "appFilesFolder", returning a new
        // File object every time.
        module.factory(named("appFilesFolder")) { fileBody.invoke(this, it) }
        module.single(named("okHttpClient3")) { okHttpClientBody.invoke(this, it) }
        // HttpClient, LorvirixApi and CommandHelper are singles, so each is created once and
        // reused by every component that resolves it.
        module.single { httpClientBody.invoke(this, it) }
        module.single { lorvirixApiBody.invoke(this, it) }
        module.single { commandHelperBody.invoke(this, it) }
        module.single { bundleManagerBody.invoke(this, it) }  // manager
        module.factory { faultHelperBody.invoke(this, it) }

        // Command dependencies are resolved by type without a qualifier. Any type a command needs
        // must therefore have a single unqualified definition.
        val accountActivationCommandBody: Scope.(DefinitionParameters) -> AccountActivationCommand = { _ ->
            AccountActivationCommand(get())
        }
        // Some command bodies are named definition objects instead of inline lambdas. What those
        // bodies resolve, and whether they read the lookup parameters, is decided inside those
        // objects.
        val accountLoginCommandBody: Scope.(DefinitionParameters) -> AccountLoginCommand = AccountLoginCommandDefinition
        // Inline command bodies ignore the DefinitionParameters and pass a single get() whose type
        // Kotlin infers from the command's one constructor parameter. For example,
        // AccountLogoutCommand(get()) resolves whatever type that parameter declares, so
        // parameters supplied at lookup have no effect on these commands.
        val accountLogoutCommandBody: Scope.(DefinitionParameters) -> AccountLogoutCommand = { _ ->
            AccountLogoutCommand(get())
        }
        val getCurrentAccountCommandBody: Scope.(DefinitionParameters) -> GetCurrentAccountCommand = { _ ->
            GetCurrentAccountCommand(get())
        }
        val registerAccountCommandBody: Scope.(DefinitionParameters) -> RegisterAccountCommand = RegisterAccountCommandDefinition
        val requestPasswordResetCommandBody: Scope.(DefinitionParameters) -> RequestPasswordResetCommand = { _ ->
            RequestPasswordResetCommand(get())
        }
        val resendAccountVerificationCommandBody: Scope.(DefinitionParameters) -> ResendAccountVerificationCommand = { _ ->
            ResendAccountVerificationCommand(get())
        }
        val resetPasswordCommandBody: Scope.(DefinitionParameters) -> ResetPasswordCommand = { _ ->
            ResetPasswordCommand(get())
        }
        val updateAccountCommandBody: Scope.(DefinitionParameters) -> UpdateAccountCommand = UpdateAccountCommandFactory
        val updatePasswordCommandBody: Scope.(DefinitionParameters) -> UpdatePasswordCommand = { _ ->
            UpdatePasswordCommand(get())
        }
        val acceptConnectionCommandBody: Scope.(DefinitionParameters) -> AcceptConnectionCommand = { _ ->
            AcceptConnectionCommand(get())
        }
        val createConnectionCommandBody: Scope.(DefinitionParameters) -> CreateConnectionCommand = { _ ->
            CreateConnectionCommand(get())
        }
        val getConnectionCommandBody: Scope.(DefinitionParameters) -> GetConnectionCommand = { _ ->
            GetConnectionCommand(get())
        }
        // Both thumbnail commands come from named factory objects, so the dependencies they need
        // are listed there, not in this module.
        val getConnectionCreatorThumbnailCommandBody: Scope.(DefinitionParameters) -> GetConnectionCreatorThumbnailCommand = GetConnectionCreatorThumbnailCommandFactory
        val getConnectionTargetThumbnailCommandBody: Scope.(DefinitionParameters) -> GetConnectionTargetThumbnailCommand = GetConnectionTargetThumbnailCommandFactory
        val listConnectionsCommandBody: Scope.(DefinitionParameters) -> ListConnectionsCommand = { _ ->
            ListConnectionsCommand(get())
        }
        val rejectConnectionCommandBody: Scope.(DefinitionParameters) -> RejectConnectionCommand = { _ ->
            RejectConnectionCommand(get())
        }
        val removeConnectionCommandBody: Scope.(DefinitionParameters) -> RemoveConnectionCommand = { _ ->
            RemoveConnectionCommand(get())
        }
        val inviteByAccountIdCommandBody: Scope.(DefinitionParameters) -> InviteByAccountIdCommand = { _ ->
            InviteByAccountIdCommand(get())
        }
        val inviteByEmailCommandBody: Scope.(DefinitionParameters) -> InviteByEmailCommand = { _ ->
            InviteByEmailCommand(get())
        }
        val inviteByTeamIdCommandBody: Scope.(DefinitionParameters) -> InviteByTeamIdCommand = { _ ->
            InviteByTeamIdCommand(get())
        }
        val downloadFileCommandBody: Scope.(DefinitionParameters) -> DownloadFileCommand = { _ ->
            DownloadFileCommand(get())
        }
        // Download image and content downloader also use named objects, while download file and
        // upload image are inline and take a single resolved dependency.
        val downloadImageCommandBody: Scope.(DefinitionParameters) -> DownloadImageCommand = DownloadImageCommandFactory
        val uploadImageCommandBody: Scope.(DefinitionParameters) -> UploadImageCommand = { _ ->
            UploadImageCommand(get())
        }
        val contentDownloaderCommandBody: Scope.(DefinitionParameters) -> ContentDownloaderCommand = ContentDownloaderCommandFactory
        val clearNotificationsByTypeCommandBody: Scope.(DefinitionParameters) -> ClearNotificationsByTypeCommand = { _ ->
            ClearNotificationsByTypeCommand(get())
        }
        val clearNotificationsCommandBody: Scope.(DefinitionParameters) -> ClearNotificationsCommand = { _ ->
            ClearNotificationsCommand(get())
        }
        val listNotificationsCommandBody: Scope.(DefinitionParameters) -> ListNotificationsCommand = { _ ->
            ListNotificationsCommand(get())
        }
        // List object creation is the only object command with a named factory body; the other
        // object commands below are inline.
        val createListObjectCommandBody: Scope.(DefinitionParameters) -> CreateListObjectCommand = CreateListObjectCommandFactory

        val createObjectCommandBody: Scope.(DefinitionParameters) -> CreateObjectCommand = { _ ->
            CreateObjectCommand(get())
        }
        val deleteObjectCommandBody: Scope.(DefinitionParameters) -> DeleteObjectCommand = { _ ->
            DeleteObjectCommand(get())
        }
        val getObjectCommandBody: Scope.(DefinitionParameters) -> GetObjectCommand = { _ ->
            GetObjectCommand(get())
        }
        val listObjectsCommandBody: Scope.(DefinitionParameters) -> ListObjectsCommand = { _ ->
            ListObjectsCommand(get())
        }
        val updateObjectCommandBody: Scope.(DefinitionParameters) -> UpdateObjectCommand = { _ ->
            UpdateObjectCommand(get())
        }
        // The org bundle, org and update-org bodies come from named definition objects, while
        // public info and schemas are inline and take one dependency.
        val getOrgBundleCommandBody: Scope.(DefinitionParameters) -> GetOrgBundleCommand = GetOrgBundleCommandDefinition
        val getOrgCommandBody: Scope.(DefinitionParameters) -> GetOrgCommand = GetOrgCommandDefinition
        val getOrgPublicInfoCommandBody: Scope.(DefinitionParameters) -> GetOrgPublicInfoCommand = { _ ->
            GetOrgPublicInfoCommand(get())
        }
        val getOrgSchemasCommandBody: Scope.(DefinitionParameters) -> GetOrgSchemasCommand = { _ ->
            GetOrgSchemasCommand(get())
        }
        val updateOrgCommandBody: Scope.(DefinitionParameters) -> UpdateOrgCommand = UpdateOrgCommandDefinition

        //commands
        module.factory { accountActivationCommandBody.invoke(this, it) }
        // Every command is a factory: each get() builds a new command instance, so two lookups
        // never share one, though the singles it depends on are shared.
        module.factory { accountLoginCommandBody.invoke(this, it) }
        module.factory { accountLogoutCommandBody.invoke(this, it) }
        module.factory { getCurrentAccountCommandBody.invoke(this, it) }
        module.factory { registerAccountCommandBody.invoke(this, it) }
        module.factory { requestPasswordResetCommandBody.invoke(this, it) }
        module.factory { resendAccountVerificationCommandBody.invoke(this, it) }
        module.factory { resetPasswordCommandBody.invoke(this, it) }
        module.factory { updateAccountCommandBody.invoke(this, it) }
        module.factory { updatePasswordCommandBody.invoke(this, it) }
        module.factory { acceptConnectionCommandBody.invoke(this, it) }
        module.factory { createConnectionCommandBody.invoke(this, it) }
        module.factory { getConnectionCommandBody.invoke(this, it) }
        // Registration looks the same for named and inline bodies because both have the same
        // function type, so switching a command between the two kinds changes nothing in these
        // lines.
        module.factory { getConnectionCreatorThumbnailCommandBody.invoke(this, it) }
        module.factory { getConnectionTargetThumbnailCommandBody.invoke(this, it) }
        module.factory { listConnectionsCommandBody.invoke(this, it) }
        module.factory { rejectConnectionCommandBody.invoke(this, it) }
        module.factory { removeConnectionCommandBody.invoke(this, it) }
        module.factory { inviteByAccountIdCommandBody.invoke(this, it) }
        module.factory { inviteByEmailCommandBody.invoke(this, it) }
        module.factory { inviteByTeamIdCommandBody.invoke(this, it) }
        module.factory { downloadFileCommandBody.invoke(this, it) }
        module.factory { downloadImageCommandBody.invoke(this, it) }
        module.factory { uploadImageCommandBody.invoke(this, it) }
        module.factory { contentDownloaderCommandBody.invoke(this, it) }
        module.factory { clearNotificationsByTypeCommandBody.invoke(this, it) }
        module.factory { clearNotificationsCommandBody.invoke(this, it) }
        module.factory { listNotificationsCommandBody.invoke(this, it) }
        // Each command type is registered once in this module and without a qualifier, so a plain
        // get<T>() for any of them finds one definition.
        module.factory { createListObjectCommandBody.invoke(this, it) }

        module.factory { createObjectCommandBody.invoke(this, it) }
        module.factory { deleteObjectCommandBody.invoke(this, it) }
        module.factory { getObjectCommandBody.invoke(this, it) }
        module.factory { listObjectsCommandBody.invoke(this, it) }
        module.factory { updateObjectCommandBody.invoke(this, it) }
        // Registering a new command needs both a body value above and a factory line here; a body
        // value that is never registered cannot be resolved.
        module.factory { getOrgBundleCommandBody.invoke(this, it) }
        module.factory { getOrgCommandBody.invoke(this, it) }
        module.factory { getOrgPublicInfoCommandBody.invoke(this, it) }
        module.factory { getOrgSchemasCommandBody.invoke(this, it) }
        // The factory registrations follow the same grouping as the body values above, so the two
        // lists stay easy to compare when a command is added or removed.
        module.factory { updateOrgCommandBody.invoke(this, it) }
    }
}
