/*
 * Gives the app one place to talk to the backend API. It forwards most calls to a command object
 * that Koin creates or resolves through get<T>() on the companion object. The raw HTTP verbs go
 * straight to the shared HttpClient, and notification listing goes to the NotificationsManager.
 * Values tied to the session (token, locale, user, org, ETag, FCM id) are read from and written to
 * the nullable SessionInfo, so they read as null and writes do nothing when there is no session.
 * The suspend variants wrap the callback methods with suspendCoroutine and return data and fault
 * together in an ApiClientResponse. initialize must run first: it loads native libraries,
 * configures the session and fetches the public org info.
 */
package com.lorvirix.cortex.api

import android.app.Application
import android.graphics.Bitmap
import com.facebook.soloader.SoLoader
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.LorvirixResponse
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
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.callbacks.SuccessOrFaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.BaseInstance
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType
import com.lorvirix.cortex.notifications.NotificationsManager
import okhttp3.Response
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.qualifier.named
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Stays stateless apart from the injected collaborators: session state lives in sessionInfo, and
 * request headers live in httpClient.
 */
class ApiClient(
    val context: Application,
    internal val sessionInfo: SessionInfo?,
    private val httpClient: HttpClient,
    private val notificationManager: NotificationsManager,
    private val classContextMapper: ClassContextMapper
) {

    /**
     * Makes the companion a KoinComponent, so every get<SomeCommand>() call in the class body
     * resolves through Koin with the companion as receiver. Calls with path arguments are a
     * different overload and resolve to this class's HTTP get instead.
     */
    companion object : KoinComponent

    /**
     * Reads and writes through to sessionInfo. With a null session the getter returns null and the
     * setter discards the value.
     */
    var invitationToken: String? get() =
        sessionInfo?.invitationToken
        set(value) {
            sessionInfo?.invitationToken = value
        }

    val fcmRegid: String? get() = sessionInfo?.fcmRegid

    /**
     * Holds the locale that initialize copies from the config. Like invitationToken, it is stored
     * only when a session exists.
     */
    var preferredLocale: String? get() = sessionInfo?.locale
        set(value) {
            sessionInfo?.locale = value
        }
    val schemasETag: String? get() = sessionInfo?.schemasETag
    /**
     * Gives the endpoint HttpClient currently uses, as a string. It reflects later edits to that
     * endpoint because it is read on every access.
     */
    val apiUrl: String get() = httpClient.getEditableEndpoint().toString()

    /**
     * Prefers the current org's bundleVersion. When no org is loaded, it falls back to the
     * session's schemas ETag, and to null if there is no session either.
     */
    val bundleVersion: String? get() =
        if (currentOrg != null) currentOrg!!.bundleVersion
        else sessionInfo?.schemasETag

    val currentUser: Account? get() = sessionInfo?.currentUser
    val currentOrg: Org? get() = sessionInfo?.currentOrg
    val orgName: String?   get() = currentOrg?.name
    /**
     * Is null when there is no session or no config. The key comes from the config passed to
     * configureWith.
     */
    val appApiKey: String? get() = sessionInfo?.config?.clientKey

    /**
     * Runs the setup steps in a fixed order. Native libraries load first, then the session takes
     * in the config, then the locale is applied, and the network fetch comes last. The locale is
     * applied after configureWith, so config.preferredLocale replaces any locale that step may
     * have set. The callback is reported through downloadPublicOrgInfo only.
     */
    fun initialize(config: CortexConfig, callback: SuccessOrFaultCallback) {
        setupSoLoader()
        setupSessionInfo(config)
        setupPreferredLanguageFromConfig(config)
        downloadPublicOrgInfo(config, callback)
    }

    internal fun setupSoLoader() {
        // The false argument tells SoLoader this app is not a native exopackage build. Call this
        // before any code that loads native libraries through SoLoader.
        SoLoader.init(context, false)
    }

    internal fun setupSessionInfo(config: CortexConfig) {
        // Does nothing when sessionInfo is null. initialize goes on to fetch org info anyway.
        sessionInfo?.configureWith(context, config)
    }

    internal fun setupPreferredLanguageFromConfig(config: CortexConfig) {
        preferredLocale = config.preferredLocale
    }

    /**
     * Chains two requests. The public org info is fetched first, and its JsonObject is ignored.
     * Only if that succeeds, and config.checkForContentDownload is set, the content downloader
     * runs. A fault from either step reaches callback.onFault, and onSuccess fires only when no
     * step faulted. With the flag off, success of the first request is reported straight away.
     */
    internal fun downloadPublicOrgInfo(config: CortexConfig, callback: SuccessOrFaultCallback) {
        getPublicOrgInfo(object : ObjectFaultCallback<JsonObject> {
            override fun call(value: JsonObject?, fault: Fault?) {
                // Turns the single fault-or-null result into the onSuccess/onFault pair that
                // SuccessOrFaultCallback expects. Every branch below ends by calling it.
                val postDownloadCallback = object : FaultCallback {
                    override fun call(fault: Fault?) {
                        if (fault == null) callback.onSuccess()
                        else callback.onFault(fault)
                    }
                }

                if (fault == null) {
                    if (config.checkForContentDownload) {
                        get<ContentDownloaderCommand>().execute(postDownloadCallback)
                    } else {
                        postDownloadCallback.call(null)
                    }
                } else {
                    postDownloadCallback.call(fault)
                }
            }
        })
    }

    /**
     * Passes straight to ClassContextMapper. The result is null when nothing is registered for
     * this context and path.
     */
    fun getClassForContext(context: String, path: String?): Class<out ObjectInstance>? {
        return classContextMapper.getClassForContext(context, path)
    }

    /**
     * Returns the mapper's Boolean result unchanged.
     */
    fun registerContextClass(context: String, plural: String, path: String?, contextClass: Class<out ObjectInstance>): Boolean {
        return classContextMapper.registerContextClass(context, plural, path, contextClass)
    }

    fun getRegisteredContexts(): String? {
        return classContextMapper.getRegisteredContexts()
    }

    /**
     * Changes headers on the shared HttpClient, so the change affects every later request made
     * through this client, including those sent by commands that use that same HttpClient.
     */
    fun addHeader(name: String, value: String) {
        httpClient.addHeader(name, value)
    }

    fun removeHeader(name: String): Boolean {
        return httpClient.removeHeader(name)
    }

    fun headersContain(name: String): Boolean {
        return httpClient.containsHeader(name)
    }

    /**
     * Sends a raw request relative to the configured endpoint and hands back the okhttp Response.
     * GET and DELETE always send a null body.
     */
    fun get(path: String, parameters: APIParameters?, callback: ObjectFaultCallback<Response>) {
        httpClient.execute("GET", path, parameters, null, callback)
    }

    /**
     * Assumes the callback fires exactly once. If it never fires, the coroutine stays suspended
     * for good, and a second call throws IllegalStateException because the continuation is already
     * resumed. The same holds for every suspendCoroutine wrapper in this class.
     */
    suspend fun get(path: String, parameters: APIParameters?): ApiClientResponse<Response, Fault?> {
        return suspendCoroutine { continuation ->
            get(path, parameters, object : ObjectFaultCallback<Response> {
                override fun call(value: Response?, error: Fault?) {
                    continuation.resume(ApiClientResponse(data = value, fault = error))
                }
            })
        }
    }

    /**
     * Allows a null body, unlike put, whose body parameter is non-null.
     */
    fun post(path: String, parameters: APIParameters?, body: JsonElement?, callback: ObjectFaultCallback<Response>) {
        httpClient.execute("POST", path, parameters, body, callback)
    }

    suspend fun post(path: String, parameters: APIParameters?, body: JsonElement?): ApiClientResponse<Response, Fault?> {
        return suspendCoroutine { continuation ->
            post(path, parameters, body, object : ObjectFaultCallback<Response> {
                override fun call(value: Response?, error: Fault?) {
                    continuation.resume(ApiClientResponse(data = value, fault = error))
                }
            })
        }
    }

    /**
     * Requires a body. modifyPropertyValue relies on this overload with null query parameters.
     */
    fun put(path: String, parameters: APIParameters?, body: JsonElement, callback: ObjectFaultCallback<Response>) {
        httpClient.execute("PUT", path, parameters, body, callback)
    }

    suspend fun put(path: String, parameters: APIParameters?, body: JsonElement): ApiClientResponse<Response, Fault?> {
        return suspendCoroutine { continuation ->
            put(path, parameters, body, object : ObjectFaultCallback<Response> {
                override fun call(value: Response?, error: Fault?) {
                    continuation.resume(ApiClientResponse(data = value, fault = error))
                }
            })
        }
    }

    /**
     * Has only a callback form and no suspend wrapper, as does delete.
     */
    fun patch(path: String, parameters: APIParameters?, body: JsonElement?, callback: ObjectFaultCallback<Response>) {
        httpClient.execute("PATCH", path, parameters, body, callback)
    }

    fun delete(path: String, parameters: APIParameters?, callback: ObjectFaultCallback<Response>) {
        httpClient.execute("DELETE", path, parameters, null, callback)
    }

    /**
     * Makes no request of its own here; GetCurrentAccountCommand decides how the account is
     * obtained.
     */
    fun currentAccount(callback: ObjectFaultCallback<Account>) {
        get<GetCurrentAccountCommand>().execute(callback)
    }

    /**
     * Builds the login JSON and hands it to the body-based overload. For example, locationToken =
     * null and rememberLocation = true give {"email":…, "password":…,
     * "location":{"singleUse":true}}. A non-null token adds "verificationToken" inside "location".
     */
    fun login(email: String, password: String, locationToken: String?, rememberLocation: Boolean, callback: ObjectFaultCallback<Account>) {
        val json = JsonObject().apply {
            addProperty("email", email)
            addProperty("password", password)
        }

        val locationObject = JsonObject().apply {
            // rememberLocation goes into the "singleUse" field as it is, with no inversion.
            addProperty("singleUse", rememberLocation)
            if (locationToken != null) {
                addProperty("verificationToken", locationToken)
            }
        }
        json.add("location", locationObject)
        login(json, callback)
    }

    /**
     * Wraps the four-argument callback login, so the JSON body is the same one built above.
     */
    suspend fun login(email: String, password: String, locationToken: String?, rememberLocation: Boolean): ApiClientResponse<Account?, Fault?> {
        return suspendCoroutine { continuation ->
            login(email, password, locationToken, rememberLocation, object : ObjectFaultCallback<Account> {
                override fun call(value: Account?, error: Fault?) {
                    continuation.resume(ApiClientResponse(data = value, fault = error))
                }
            })
        }
    }

    fun getPublicOrgInfo(callback: ObjectFaultCallback<JsonObject>) {
        get<GetOrgPublicInfoCommand>().execute(callback)
    }

    /**
     * Lets callers send a login body they build themselves, skipping the email/password/location
     * layout above.
     */
    fun login(body: JsonObject, callback: ObjectFaultCallback<Account>) {
        get<AccountLoginCommand>().execute(body, callback)
    }

    fun logout(callback: FaultCallback) {
        get<AccountLogoutCommand>().execute(callback)
    }

    fun requestPasswordReset(email: String, callback: FaultCallback) {
        get<RequestPasswordResetCommand>().execute(email, callback)
    }

    /**
     * Returns ObjectInstance results; the instance class for a context is presumably resolved
     * through the registered context classes.
     */
    fun listObjects(context: String, queryParameters: APIParameters, callback: ObjectsListCallback<ObjectInstance>) {
        get<ListObjectsCommand>().execute(context, queryParameters, callback)
    }

    /**
     * Keeps only the list and the fault. The `more` paging flag from ObjectsListCallback is
     * discarded, so this variant cannot tell whether more pages exist.
     */
    suspend fun listObjects(context: String, queryParameters: APIParameters): ApiClientResponse<List<ObjectInstance>?, Fault?> {
        return suspendCoroutine { continuation ->
            listObjects(context, queryParameters, object : ObjectsListCallback<ObjectInstance> {
                override fun call(list: List<ObjectInstance>?, more: Boolean, fault: Fault?) {
                    continuation.resume(ApiClientResponse(data = list, fault = fault))
                }
            })
        }
    }

    fun createObject(context: String, body: Body, callback: ObjectFaultCallback<ObjectInstance>) {
        get<CreateObjectCommand>().execute(context, body, callback)
    }

    /**
     * Exists only as a suspend function; there is no callback overload of updateObject here.
     */
    suspend fun updateObject(context: String, id: ObjectId, body: Body): ApiClientResponse<ObjectInstance?, Fault?> {
        return suspendCoroutine { continuation ->
            get<UpdateObjectCommand>().execute(context, id, body, object : ObjectFaultCallback<ObjectInstance> {
                override fun call(value: ObjectInstance?, error: Fault?) {
                    continuation.resume(ApiClientResponse(data = value, fault = error))
                }
            })
        }
    }
    /**
     * Sends queryParameters alongside the delete; deleteAccount reuses the same command with
     * "accounts".
     */
    fun deleteObject(context: String, id: ObjectId, queryParameters: APIParameters, callback: FaultCallback) {
        get<DeleteObjectCommand>().execute(context, id, queryParameters, callback)
    }

    fun getObject(context: String, id: ObjectId, queryParameters: APIParameters, callback: ObjectFaultCallback<ObjectInstance>) {
        get<GetObjectCommand>().execute(context, id, queryParameters, callback)
    }

    /**
     * Re-fetches an object and copies the result into the existing instance. The plural context
     * comes from objectDefinition, and the `!!` below throws NullPointerException before any
     * request if the definition or its plural name is null. The callback is optional and receives
     * the raw result either way.
     */
    fun synchronizeObject(baseInstance: BaseInstance, queryParameters: APIParameters, callback: ObjectFaultCallback<ObjectInstance>?) {
        val pluralContext = baseInstance.objectDefinition?.pluralNameForAPICalls()

        val getObjectCallback = object : ObjectFaultCallback<ObjectInstance> {
            override fun call(value: ObjectInstance?, fault: Fault?) {
                // Updates the instance only on a clean success: a value and no fault. A partial
                // result with a fault leaves the instance untouched.
                if (value != null && fault == null) {
                    baseInstance.updateWithObjectInstance(value)
                }
                callback?.call(value, fault)
            }
        }

        getObject(pluralContext!!, baseInstance.id, queryParameters, getObjectCallback)
    }

    fun getOrg(id: ObjectId, queryParameters: APIParameters, callback: ObjectFaultCallback<Org>) {
        get<GetOrgCommand>().execute(id, queryParameters, callback)
    }

    fun updateOrg(id: ObjectId, body: Body, callback: ObjectFaultCallback<Org>) {
        get<UpdateOrgCommand>().execute(id, body, callback)
    }

    fun getOrgSchemas(callback: ObjectFaultCallback<JsonArray>) {
        get<GetOrgSchemasCommand>().execute(callback)
    }

    /**
     * The version string is passed as is; bundleVersion above is one value that can serve here.
     */
    fun getBundle(version: String, callback: ObjectFaultCallback<JsonObject>) {
        get<GetOrgBundleCommand>().execute(version, callback)
    }

    fun activateAccount(token: String, callback: FaultCallback) {
        get<AccountActivationCommand>().execute(token, callback)
    }

    fun resetPassword(token: String, password: String, callback: FaultCallback) {
        get<ResetPasswordCommand>().execute(token, password, callback)
    }

    fun resendAccountVerification(callback: FaultCallback) {
        get<ResendAccountVerificationCommand>().execute(callback)
    }

    /**
     * Requires a profile image; the Bitmap parameter is non-null.
     */
    fun registerAccount(registrationInfo: AccountInfo, profileImage: Bitmap,
                        customPropertyValues: JsonObject, callback: ObjectFaultCallback<Account>) {
        get<RegisterAccountCommand>().execute(registrationInfo, profileImage, customPropertyValues, callback)
    }

    /**
     * Most fields are nullable, but profileImage still has to be supplied.
     */
    fun updateAccount(updateForUserId: ObjectId, registrationInfo: AccountInfo?,
                      isFavorite: Boolean?, preferences: JsonObject?,
                      profileImage: Bitmap, customPropValues: JsonObject?,
                      callback: ObjectFaultCallback<Account>) {
        get<UpdateAccountCommand>().execute(updateForUserId, registrationInfo, isFavorite, preferences, profileImage, customPropValues, callback)
    }

    fun updatePassword(currentPassword: String, newPassword: String, callback: FaultCallback) {
        get<UpdatePasswordCommand>().execute(currentPassword, newPassword, callback)
    }

    /**
     * The three invite methods differ in how the invitee is named (email, account id, team id).
     * All grant accessLevel on the object named by context and contextId.
     */
    fun inviteByEmail(email: String, firstName: String, lastName: String, context: String, contextId: ObjectId, accessLevel: ACLLevel, callback: FaultCallback) {
        get<InviteByEmailCommand>().execute(email, firstName, lastName, context, contextId, accessLevel, callback)
    }

    fun inviteByAccountId(accountId: ObjectId, firstName: String, lastName: String, context: String, contextId: ObjectId, accessLevel: ACLLevel, allowConsoleUser: Boolean?, callback: FaultCallback) {
        get<InviteByAccountIdCommand>().execute(accountId, firstName, lastName, context, contextId, accessLevel, allowConsoleUser, callback)
    }

    fun inviteByTeamId(teamId: ObjectId, context: String, contextId: ObjectId, accessLevel: ACLLevel, accountRoles: List<AccountRole>,
                       allowConsoleUser: Boolean?, callback: FaultCallback) {
        get<InviteByTeamIdCommand>().execute(teamId, context, contextId, accessLevel, accountRoles, allowConsoleUser, callback)
    }

    /**
     * Reports only a fault; the created connection is not returned through this callback.
     */
    fun createConnection(context: String, contextId: ObjectId, targets: Targets, callback: FaultCallback) {
        get<CreateConnectionCommand>().execute(context, contextId, targets, callback)
    }

    /**
     * Uses the same command as getConnectionByToken, with the id turned into its string form, so
     * that command takes either an id or a token string.
     */
    fun getConnectionById(id: ObjectId, queryParameters: APIParameters, callback: ObjectFaultCallback<Connection>) {
        get<GetConnectionCommand>().execute(id.stringRepresentation(), queryParameters, callback)
    }

    fun getConnectionByToken(token: String, queryParameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {
        get<GetConnectionCommand>().execute(token, queryParameters, callback)
    }

    /**
     * Re-fetches a connection by id and merges it into the given object. queryParameters is
     * nullable, but the `!!` below throws NullPointerException when it is null. Unlike
     * synchronizeObject, the merge runs whenever a value arrives, even with a fault.
     */
    fun synchronizeConnection(connection: Connection, queryParameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {

        val extendedCallback = object : ObjectFaultCallback<Connection> {
            override fun call(value: Connection?, fault: Fault?) {
                if (value != null) {
                    connection.updateWithConnection(value)
                }
                callback.call(value, fault)
            }
        }

        getConnectionById(connection.id, queryParameters!!, extendedCallback)
    }

    fun listConnections(queryParameters: APIParameters, callback: ObjectsListCallback<Connection>) {
        get<ListConnectionsCommand>().execute(queryParameters, callback)
    }

    fun listConnections(context: String, contextId: ObjectId, queryParameters: APIParameters, callback: ObjectFaultCallback<LorvirixResponse>) {
        get<ListConnectionsCommand>().execute(context, contextId, queryParameters, callback)
    }

    fun removeConnection(id: ObjectId, callback: FaultCallback) {
        get<RemoveConnectionCommand>().execute(id, callback)
    }

    fun acceptConnection(token: String, callback: FaultCallback) {
        get<AcceptConnectionCommand>().execute(token, callback)
    }

    fun rejectConnection(token: String, callback: FaultCallback) {
        get<RejectConnectionCommand>().execute(token, callback)
    }

    /**
     * Checks a token by fetching its connection without query parameters and dropping the result.
     * A null fault passed to the callback means the lookup succeeded.
     */
    fun testConnection(token: String, callback: FaultCallback) {
        getConnectionByToken(token, null, object : ObjectFaultCallback<Connection> {
            override fun call(value: Connection?, fault: Fault?) {
                callback.call(fault)
            }
        })
    }

    /**
     * Deletes through the generic object-delete command with the "accounts" context; the reason
     * travels as query parameters.
     */
    fun deleteAccount(id: ObjectId, reason: APIParameters, callback: FaultCallback) {
        get<DeleteObjectCommand>().execute("accounts",  id, reason, callback)
    }

    /**
     * Turns a plain map into a request Body. Gson is resolved from Koin under the name "gson" and
     * serializes the map to a JSON tree. The JsonObject is wrapped in one FastBodyProperty inside
     * a new Body. asJsonObject throws IllegalStateException if the tree is not an object.
     */
    fun createListObject(context: String, body: Map<String, Any?>, account: Account, callback: ObjectFaultCallback<ObjectInstance>) {
        val gson: Gson = get(named("gson"))
        val jsonBody = gson.toJsonTree(body, Map::class.java)
        val jsonBodyObj: JsonObject = jsonBody.asJsonObject
        val property = FastBodyProperty(jsonBodyObj)
        val requestBody = Body()
        requestBody.addProperty(property)

        get<CreateListObjectCommand>().execute(context, requestBody, account, callback)
    }

    /**
     * Skips the map conversion when the caller already has a Body.
     */
    fun createListObject(context: String, body: Body, account: Account, callback: ObjectFaultCallback<ObjectInstance>) {
        get<CreateListObjectCommand>().execute(context, body, account, callback)
    }

    /**
     * The path is relative to the API endpoint. For example, plural "accounts", id "a1" and
     * propertyName "/name" give "accounts/a1/name". If objectDefinition is null, the string
     * template puts the text "null" in the first segment.
     */
    fun getPropertyValue(instance: ObjectInstance, propertyName: String, parameters: APIParameters, callback: ObjectFaultCallback<Response>) {
        // The plural name and id are joined by a slash; propertyName brings its own leading slash.
        val path = "${instance.objectDefinition?.pluralNameForAPICalls()}/${instance.id.stringRepresentation()}${propertyName}"
        get(path, parameters, callback);
    }

    /**
     * Writes one property with a PUT to the same path getPropertyValue reads from. The JSON body
     * has a single key, the last path segment, whose value is the stringified value.
     */
    fun modifyPropertyValue(instance: ObjectInstance, propertyName: String, value: Any, callback: ObjectFaultCallback<Response>) {
        val path = "${instance.objectDefinition?.pluralNameForAPICalls()}/${instance.id.stringRepresentation()}${propertyName}"

        val lastSlashPosition: Int = propertyName.lastIndexOf("/")

        // The body key is only the last segment of the property path
        val propKey = if ((lastSlashPosition == -1) || (lastSlashPosition > propertyName.length)) {
            propertyName
        } else {
            // For "/address/city", lastIndexOf gives 8, so the key is substring(9) = "city". For
            // "/name", the key is "name".
            val lastIndex = propertyName.lastIndexOf("/") + 1
            propertyName.substring(lastIndex)
        }

        val jsonBody = JsonObject()
        // The value is always sent as a JSON string. For example, the Int 42 becomes "42", and the
        // server receives a string rather than a number.
        val jsonValue = "$value"
        jsonBody.addProperty(propKey, jsonValue)

        put(path, null, jsonBody, callback)
    }

    /**
     * Picks a thumbnail source. A cached thumbnail is returned at once with DataSource.Cache and
     * no request. Otherwise the token is preferred over the id as the lookup key. The creator's
     * thumbnail is fetched when the connection targets the current user, and the target's
     * thumbnail otherwise.
     */
    fun fetchConnectionthumbnail(connection: Connection, callback: BitmapCallbackBlock) {
        if (connection.thumbnail != null) {
            callback.call(connection.thumbnail, DataSource.Cache, null)
        } else if (connection.token != null) {
            // A null target makes this comparison false, so the target thumbnail is requested in
            // that case.
            if (connection.target?.isTargetingCurrentUser == true) {
                getConnectionCreatorThumbnail(connection.token!!, callback)
            } else {
                getConnectionTargetThumbnail(connection.token!!, callback)
            }
        } else {
            // Reached only when there is neither a cached thumbnail nor a token, so the connection
            // id is the lookup key.
            val idStr = connection.id.stringRepresentation()
            if (connection.target?.isTargetingCurrentUser == true) {
                getConnectionCreatorThumbnail(idStr, callback)
            } else {
                getConnectionTargetThumbnail(idStr, callback)
            }
        }
    }

    fun getConnectionCreatorThumbnail(tokenOrId: String, callback: BitmapCallbackBlock) {
        get<GetConnectionCreatorThumbnailCommand>().execute(tokenOrId, callback)
    }

    fun getConnectionTargetThumbnail(tokenOrId: String, callback: BitmapCallbackBlock) {
        get<GetConnectionTargetThumbnailCommand>().execute(tokenOrId, callback)
    }

    /**
     * Reports success as a Boolean through the callback; the image is linked to the given upload
     * and facet by the command.
     */
    fun uploadImage(image: Bitmap, fileUpload: FileUpload, associatedFacet: Facet, callback: ObjectFaultCallback<Boolean>) {
        get<UploadImageCommand>().execute(image, fileUpload, associatedFacet, callback)
    }

    /**
     * Resolves an AssetUploader from Koin on each call and suspends on it directly, without a
     * callback wrapper.
     */
    suspend fun uploadData(data: ByteArray, fileUpload: FileUpload): ApiClientResponse<Boolean?, Fault?> {
        val uploader: AssetUploader = get()
        return uploader.uploadData(data, fileUpload)
    }

    /**
     * Goes through the NotificationsManager instead of a Koin-resolved command, unlike
     * clearNotification and clearNotifications.
     */
    fun listNotifications(queryParameters: APIParameters, callback: ObjectsListCallback<Notification>) {
        notificationManager.fetchNotifications(queryParameters, callback)
    }

    fun clearNotification(id: ObjectId, callback: FaultCallback) {
        get<ClearNotificationsCommand>().execute(id, callback)
    }

    /**
     * Clears notifications of one type attached to one object, named by objectType and objectRef,
     * rather than one notification by id.
     */
    fun clearNotifications(type: NotificationType, objectType: String, objectRef: ObjectId, callback: FaultCallback) {
        get<ClearNotificationsByTypeCommand>().execute(type, objectType, objectRef, callback)
    }

    fun downloadFileAtPath(path: String, callback: ObjectFaultCallback<java.io.InputStream>) {
        get<DownloadFileCommand>().execute(path, callback)
    }

    /**
     * Whoever receives the InputStream is responsible for closing it.
     */
    suspend fun downloadFileAtPath(path: String): ApiClientResponse<java.io.InputStream?, Fault?> {
        return suspendCoroutine { continuation ->
            downloadFileAtPath(path, object : ObjectFaultCallback<java.io.InputStream> {
                override fun call(value: java.io.InputStream?, error: Fault?) {
                    continuation.resume(ApiClientResponse(data = value, fault = error))
                }
            })
        }
    }

    /**
     * Returns the command's FetchResponse directly instead of an ApiClientResponse.
     */
    suspend fun downloadImage(facet: Facet): FetchResponse<Bitmap, Fault> {
        return get<DownloadImageCommand>().execute(facet)
    }

    /**
     * Writes the FCM registration id into the session. As with the other session-backed setters,
     * nothing is stored when sessionInfo is null.
     */
    fun setFcmRegid(value: String?) {
        sessionInfo?.fcmRegid = value
    }

    /**
     * Falls back to false when there is no session or config, so auto-refresh of file upload
     * headers stays off until a config enables it.
     */
    internal fun isEnabledFileUploadExpiredHeadersAutoRefresh(): Boolean {
       return sessionInfo?.config?.enableFileUploadAutoRefreshHeaders ?: false
    }
}
