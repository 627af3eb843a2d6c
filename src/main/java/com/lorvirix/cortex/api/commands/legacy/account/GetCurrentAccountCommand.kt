package com.lorvirix.cortex.api.commands.legacy.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Account

import java.io.InvalidObjectException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gets the current account. You need to be logged in and have a session
 * token in order to use this method.
 *
 *
 * There is no need to pass an id here. This command retrieves the object of the logged in user. Having a valid session is required.
 */
class GetCurrentAccountCommand(private val commandHelper: CommandHelper) {


    fun execute(callback: ObjectFaultCallback<Account>) {

        commandHelper.api.currentAccount().enqueue(object : Callback<JsonObject> {

            override fun onFailure(call: Call<JsonObject>, t: Throwable) = commandHelper.handleException(t, callback)

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A fault in the response takes precedence; the body is parsed only when no fault
                // was extracted.
                commandHelper.faultHelper.tryExtractFault(response)?.let {
                    callback.call(null, it)
                } ?: response.body()?.let { it ->
                    if (null != convertFunc) {
                        callback.call(convertFunc.invoke(it), null)
                    } else {
                        val obj = commandHelper.cortexParser.createObjectInstance(it)

                        if (obj is Account) {
                            callback.call(obj, null)
                        } else {
                            commandHelper.handleException(InvalidObjectException("InstanceObject created does not match Type " + Account::class.java.toString() + " in " + call.request().url), callback)
                        }
                    }
                } ?: commandHelper.handleException(InvalidObjectException("Missing body for JSON object for " + call.request().url), callback)
            }
        })
    }

    /**
     * Built fresh on each access. Session state changes only when the fetched account differs from
     * the cached current user, so repeat fetches of the same account don't announce a login again.
     */
    private val convertFunc: ((key: JsonObject) -> Account)
        get() = {
            val obj = commandHelper.cortexParser.createObjectInstance(it) as Account
            if (obj != commandHelper.sessionInfo.currentUser) {
                // The current user is set before the notification is posted, so listeners reading
                // the session already see the new account.
                commandHelper.sessionInfo.currentUser = obj
                commandHelper.checkForFingerprintAndKey(it)
                commandHelper.notificationCenter.postNotification("kMDNotificationUserDidLogin", null)
            }
            obj
        }
}
