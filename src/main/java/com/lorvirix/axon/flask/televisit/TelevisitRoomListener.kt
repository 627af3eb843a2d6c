package com.lorvirix.axon.flask.televisit

/**
 * Room lifecycle events for the manager that owns the call.
 */
interface TelevisitRoomListener {

    fun onConnectedToRoom()

    fun onReconnecting()

    fun onReconnected()

    fun onRoomConnectError()

    fun onCallEndedRemotely()
}
