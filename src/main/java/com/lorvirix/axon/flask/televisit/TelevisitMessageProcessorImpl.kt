/*
 * Turns push message data into televisit service intents. The "type" entry chooses the command:
 * "missedCall", "callStart" or "callEnd". Each command builds an intent with
 * televisitIntentFactory and runs it through televisitIntentServiceStarter. Other types and null
 * data are only logged.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.json.JSONObject

class TelevisitMessageProcessorImpl(val context: Application,
                                    val televisitIntentFactory: TelevisitIntentFactory,
                                    val televisitIntentServiceStarter: TelevisitIntentServiceStarter,
                                    val preferences: PatientAppPreferences) : TelevisitMessageProcessor {

    override fun isTelevisitEnabled(): Boolean {
       return true
    }

    override fun isCompatibleMessage(data: Map<String, String>?): Boolean {
        // False for null data or a missing or blank "type".
        return !data?.get("type").isNullOrBlank()
    }

    override fun processData(data: Map<String, String>?) {
        println("*** TVP.processData: $data")
        data?.let {
            // A missing type becomes an empty string, which falls to the unsupported branch.
            val command = data.get("type") ?: ""
            println("*** Command: $command")

            when (command) {
                "missedCall" -> {
                    println("*** MISSED CALL !!!")
                    val intent = televisitIntentFactory.createMissedCallIntent()
                    televisitIntentServiceStarter.runIntent(context, intent)
                }
                "callStart" -> {
                    println("*** CALL START !!!")
                    val token = data.get("twilioToken") ?: ""
                    // A callStart without a non-empty "twilioToken" is dropped, so no incoming
                    // call begins.
                    if (token.isNotEmpty()) {
                        var providerName: String? = null
                        data.get("name")?.let {
                            // "name" must be a JSON object with "first" and "last" strings, or
                            // JSONObject throws; {"first":"A","last":"B"} yields "A B " with a
                            // trailing space.
                            val nameJSONObject = JSONObject(it)
                            providerName = "${nameJSONObject.getString("first")} ${nameJSONObject.getString("last")} "
                        }
                        // providerName stays null when no "name" entry is present.
                        val intent = televisitIntentFactory.createIncomingCallIntent(token, providerName)
                        televisitIntentServiceStarter.runIntent(context, intent)
                    } else println("*** CALL START IGNORED: No required values")
                }
                "callEnd" -> {
                    println("*** CALL END !!!")
                    val intent = televisitIntentFactory.createEndCallIntent()
                    televisitIntentServiceStarter.runIntent(context, intent)
                }
                else -> println("*** Unsupported Command")
            }
        }
    }
}
