/*
 * Builds explicit Intents for TelevisitIntentService, one per call operation. Each public method
 * starts from createBaseIntent and, inside apply, stores the TelevisitOperations enum name under
 * OPERATION_TYPE plus any extras that operation needs, so the receiver tells operations apart by
 * that string.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.content.Intent

/** Utility factory in charge of creating intents for the TelevisitIntentService
 * @param context Application context needed to create the intents properly
 * **/

class TelevisitIntentFactory(val context: Application) {


    /**
     * participantName is nullable, so a null is stored under PARTICIPANT_NAME as is.
     */
    fun createIncomingCallIntent(token: String, participantName: String?) = createBaseIntent().apply {
        putExtra(OPERATION_TYPE, TelevisitOperations.INCOMING_CALL.name)
        putExtra(PARTICIPANT_NAME, participantName)
        putExtra(TELEVISIT_TOKEN, token)
    }

    fun createMissedCallIntent() = createBaseIntent().apply {
        putExtra(OPERATION_TYPE, TelevisitOperations.MISSED_CALL.name)
    }

    fun createJoinCallIntent(isFromNotification: Boolean) = createBaseIntent().apply {
        putExtra(OPERATION_TYPE, TelevisitOperations.JOIN_CALL.name)
        putExtra(IS_FROM_NOTIFICATION, isFromNotification)
    }

    /**
     * Carries only the operation name, with no other extras.
     */
    fun createEndCallIntent() = createBaseIntent().apply {
        putExtra(OPERATION_TYPE, TelevisitOperations.END_CALL.name)
    }

    /**
     * Like the join intent, this records whether the request came from a notification.
     */
    fun createEnableOrDisableAudioIntent(isFromNotification: Boolean) = createBaseIntent().apply {
        putExtra(OPERATION_TYPE, TelevisitOperations.ENABLE_OR_DISABLE_AUDIO.name)
        putExtra(IS_FROM_NOTIFICATION, isFromNotification)
    }

    /**
     * The component is set to the service class directly, so no intent filter is involved.
     */
    private fun createBaseIntent(): Intent = Intent(context, TelevisitIntentService::class.java)

    /**
     * Keys carry the package prefix, which keeps them apart from extras other components may add.
     */
    companion object {
        /**String constants used as keys for the intent extras**/
        const val OPERATION_TYPE = "com.lorvirix.axon.flask.televisit.operation_type"
        const val PARTICIPANT_NAME = "com.lorvirix.axon.flask.televisit.participant_name"
        const val TELEVISIT_TOKEN = "com.lorvirix.axon.flask.televisit.televisit_token"
        const val IS_FROM_NOTIFICATION = "com.lorvirix.axon.flask.televisit.from_notification"
    }

}
