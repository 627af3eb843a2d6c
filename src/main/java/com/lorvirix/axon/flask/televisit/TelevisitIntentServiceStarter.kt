package com.lorvirix.axon.flask.televisit

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starts TelevisitIntentService with an operation intent. From Android O it is started as a
 * foreground service, matching the startForeground call in the service's onCreate.
 */
class TelevisitIntentServiceStarter {

    fun runIntent(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }
}
