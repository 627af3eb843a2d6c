package com.lorvirix.axon.flask.televisit

/**
 * Operations TelevisitIntentService runs, carried by name in the intent's operation extra.
 */
enum class TelevisitOperations {
    INCOMING_CALL,
    MISSED_CALL,
    JOIN_CALL,
    END_CALL,
    ENABLE_OR_DISABLE_AUDIO
}
