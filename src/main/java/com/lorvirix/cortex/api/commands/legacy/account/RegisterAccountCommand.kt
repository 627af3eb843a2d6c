package com.lorvirix.cortex.api.commands.legacy.account

import android.graphics.Bitmap
import android.os.Build
import android.util.Log

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * RegisterAccountCommand is the command used to register (and in the process
 * log in) an Account (user) against a Lorvirix back end.
 */
class RegisterAccountCommand(private val commandHelper: CommandHelper,
                             private val getOrgCommand: GetOrgCommand,
                             private val uploadImageCommand: UploadImageCommand) {
    /**
     * Fetches the Org object registered as part of the account
     */
    private fun fetchOrg(orgId: ObjectId, jsonAccountResponse: JsonObject,
                         thumbnailImage: Bitmap?, callback: ObjectFaultCallback<Account>) =

            getOrgCommand.execute(orgId, null, object : ObjectFaultCallback<Org> {
                // A fault fetching the org is passed on as-is, and the session user is left
                // unchanged.
                override fun call(org: Org?, fault: Fault?) {
                    if (fault != null) {
                        callback.call(null, fault)
                        return
                    }
                    // The account is parsed from the registration response, not the org response;
                    // the org fetch only has to succeed first.
                    commandHelper.sessionInfo.currentUser = commandHelper.cortexParser.createObjectInstance(
                            jsonAccountResponse) as Account?
                    val user = commandHelper.sessionInfo.currentUser
                    if (user != null) {

                        // An account still awaiting activation is stored but not announced as
                        // logged in.
                        if (!user.activationRequired) {
                            commandHelper.checkForFingerprintAndKey(jsonAccountResponse)
                            commandHelper.notificationCenter.postNotification("kMDNotificationUserDidLogin", null)
                        }
                        if (null != thumbnailImage) {
                            // need to set the Image on the User
                            val create = user.image?.getUploadForFacet("content")
                            val getFacet = create?.name?.let { user.image?.getFacet(it) }
                            // The upload starts only when the account's image offers a content
                            // upload. Its result is not awaited, so the callback below can fire
                            // before the upload ends.
                            if (create != null) {
                                uploadImageCommand.execute(thumbnailImage, create, getFacet, null)
                            }
                        }
                    }
                    // Reports whatever is now stored as current user, which is null if parsing
                    // produced no object.
                    callback.call(commandHelper.sessionInfo.currentUser, null)
                }
            })

    /**
     * Creates a new [Account]
     *
     * @param accountInfo        The AccountInfo object that holds relevant information about this account.
     * @param thumbnailImage     The thumbnail Image if one exists, otherwise pass <code>null</code>
     * @param customPropValues   Additional properties that are defined via the account schema
     * @param callback           callback.
     */
    fun execute(accountInfo: AccountInfo, thumbnailImage: Bitmap?,
                customPropValues: JsonObject?, callback: ObjectFaultCallback<Account>) {

        // first create the base object from the basic information
        val getData = commandHelper.cortexUtils.mergeJsonObjects(JsonObject(), accountInfo.apiFormat()) ?: JsonObject()
        // Device details sent with the registration; the device model names the location.
        val loc = JsonObject()
        loc.addProperty("locationName", Build.MODEL)
        loc.addProperty("singleUse", false)

        // Empty or missing tokens are left out rather than sent as empty strings.
        commandHelper.sessionInfo.fcmRegid?.let {
            if (it.isNotEmpty()) {
                loc.addProperty("fcmRegistrationToken", it)
            }
        }

        commandHelper.sessionInfo.invitationToken?.let {
            if (it.isNotEmpty()) {
                getData.addProperty("token", it)
            }
        }

        getData.add("location", loc)

        // Only the file name is declared here; the bitmap itself is uploaded after registration
        // succeeds.
        if (null != thumbnailImage) {
            // we are going to guess that it is a JPEG since that's the way it should be
            val img = JsonObject()
            img.addProperty("content", "image.jpg")
            getData.add("image", img)
        }

        // now merge in any properties
        val getObj = if (customPropValues != null) {
            // Falls back to the base fields if the merge yields null.
            commandHelper.cortexUtils.mergeJsonObjects(getData, customPropValues) ?: getData
        } else {
            getData
        }

        commandHelper.api.registerAccount(getObj).enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + this.javaClass.toString(), t)
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())

                // The org id comes from the session, not the response, so it must be set before
                // registering.
                commandHelper.faultHelper.tryExtractFault(response)?.let {
                    callback.call(null, it)
                } ?: fetchOrg(commandHelper.sessionInfo.orgId
                        ?: throw IllegalArgumentException("orgId cannot be null"), response.body()!!,
                        thumbnailImage, callback)
            }
        })
    }
}
