package com.lorvirix.axon.flask.televisit

/**
 * Turns the data of a push message into televisit operations.
 */
interface TelevisitMessageProcessor {

    fun isTelevisitEnabled(): Boolean

    fun isCompatibleMessage(data: Map<String, String>?): Boolean

    fun processData(data: Map<String, String>?)
}
