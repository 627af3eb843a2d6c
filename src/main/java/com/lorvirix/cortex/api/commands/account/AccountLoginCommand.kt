/*
 * Logs a user in by adding device and session data to the request body, posting it, and then
 * preparing the session before the account is returned. On success it keeps the CSRF token and
 * reloads object definitions. Once they return, it fetches the current org. Only then does it
 * build the Account, store it as the session's current user and post the login notification. A
 * server fault, an empty body, a missing org id or a failed definition or org fetch reaches the
 * callback as a null account with a fault instead.
 */
package com.lorvirix.cortex.api.commands.account

import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectDefinition
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountLoginCommand(@JvmField val commandHelper: CommandHelper, @JvmField val getOrgCommand: GetOrgCommand, @JvmField val schemaManager: SchemaManager) {
    fun execute(body: JsonObject, callback: ObjectFaultCallback<Account>) {

        // add device data to the request body
        val locationObj = if (body.has("location")) body.getAsJsonObject("location") else JsonObject()

        // The device model string is sent as the location name, so each login is labelled with the
        // hardware it came from.
        val deviceName = Build.MODEL

        locationObj.addProperty("locationName", deviceName)


        // add fcm reg id if exists
        if (!commandHelper.sessionInfo!!.fcmRegid.isNullOrEmpty())
            locationObj.addProperty("fcmRegistrationToken", commandHelper.sessionInfo!!.fcmRegid)

        body.add("location", locationObj)


        // add invitation token if exists
        if (!commandHelper.sessionInfo!!.invitationToken.isNullOrEmpty()) {
            body.addProperty("token", commandHelper.sessionInfo!!.invitationToken)
            // clear the invitation token
            commandHelper.sessionInfo!!.invitationToken = null
        }

        val api = commandHelper.api
        api.login(body).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + javaClass.toString(), t)
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.w("#NET#", ">>> onResponse " + javaClass.toString())

                // A fault found in the response goes straight to the caller, before any CSRF token
                // or session state is touched.
                var fault = commandHelper.faultHelper.tryExtractFault(response)
                if (fault != null) {
                    callback.call(null, fault)
                } else {
                    // keep the CSRF token from the response headers for later requests
                    commandHelper.addCSRFTokenToHeadersIfExistsIn(response.raw().headers)


                    // refresh the object definitions
                    val json = response.body()

                    json?.let {
                        // The org id is read from the session before the definitions fetch starts;
                        // if it is null, the login fails with a local fault only after that fetch
                        // has returned.
                        val orgId = commandHelper.sessionInfo!!.orgId

                        schemaManager.getObjectDefinitions(object : ObjectFaultCallback<List<ObjectDefinition>> {
                            override fun call(t: List<ObjectDefinition>?, fault: Fault?) {
                                // The definitions fault is not checked here but carried into the
                                // org callback. If both fetches fail, `fault ?: fault2` passes the
                                // definitions fault first.
                                if (orgId != null) {
                                    getOrgCommand.execute(orgId, null,
                                            object : ObjectFaultCallback<Org> {
                                                override fun call(org: Org?, fault2: Fault?) {
                                                    if (fault == null && fault2 == null) {
                                                        // create Account object from json
                                                        commandHelper.sessionInfo!!.currentUser = commandHelper.cortexParser.createObjectInstance(json) as Account

                                                        commandHelper.checkForFingerprintAndKey(response.body())
                                                        // Posted after currentUser is set, so observers of
                                                        // this notification can already read the new user.
                                                        commandHelper.notificationCenter.postNotification("kMDNotificationUserDidLogin", null)
                                                        callback.call(commandHelper.sessionInfo!!.currentUser, null)
                                                    } else callback.call(null, fault ?: fault2)
                                                }
                                            }
                                    )
                                } else callback.call(null, LocalFault.createLocalFault("kLoginFault", "OrgId was not set yet!", "accounts/login"))
                            }
                        })
                    } ?: run {
                        // A successful response with no body can't yield an account, so it becomes
                        // a local login fault.
                        callback.call(null, LocalFault.createLocalFault("kLoginFault", "Couldn't parse login response.", "accounts/login"))
                    }
                }
            }

        })
    }
}
