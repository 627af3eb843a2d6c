/*
 * Tracks network connectivity and passes changes on to registered listeners. Construction
 * registers for updates. On API 21 and above it uses a callback for Wi-Fi or cellular networks,
 * and below that it uses a broadcast receiver for connectivity changes. Both paths call
 * onConnected or onDisconnected on each listener. Listeners are kept in a copy-on-write list, so
 * adding or removing one during a notification does not disturb the loop in progress. isConnected
 * reads the current state directly and does not depend on the callbacks.
 */
package com.lorvirix.axon.managers.network

import android.Manifest
import android.annotation.TargetApi
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.util.concurrent.CopyOnWriteArrayList

import androidx.annotation.RequiresPermission

/**
 * Manager class that monitors the network status
 */
class NetworkConnectivityManager(context: Application) {

    val connectivityManager: ConnectivityManager
            = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each forEach walks a snapshot, so callbacks can add or remove listeners while they run.
     */
    private val connectivityListeners = CopyOnWriteArrayList<NetworkConnectivityListener>()

    @Suppress("DEPRECATION")
    private val networkStatusReceiver = object : BroadcastReceiver() {
        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        override fun onReceive(context: Context, intent: Intent) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.apply {
                // A network that is still connecting counts as connected. A missing active network
                // counts as disconnected.
                if (activeNetworkInfo?.isConnectedOrConnecting == true) {
                    connectivityListeners.forEach { it.onConnected() }
                } else {
                    connectivityListeners.forEach { it.onDisconnected() }
                }
            }
        }
    }

    /**
     * This is created at every API level but is registered only on API 21 and above.
     */
    @TargetApi(21)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Android calls this once for each matching network, so having both Wi-Fi and cellular up
        // can notify listeners twice.
        override fun onAvailable(network: Network) {
            connectivityListeners.forEach { it.onConnected() }
        }

        // This fires when one network is lost, even if another matching network remains.
        override fun onLost(network: Network) {
            connectivityListeners.forEach { it.onDisconnected() }
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= 21) {
            // Adding two transport types makes the request match a network that uses either one.
            connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .build(),
                    networkCallback)
        } else {
            context.registerReceiver(networkStatusReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * Adds a new [NetworkConnectivityListener] to monitor the network connectivity status.
     *
     * @param listener [NetworkConnectivityListener] to be added
     */
    fun addNetworkConnectivityListener(listener: NetworkConnectivityListener) {
        // The same listener can be added twice, and it is then notified twice per event.
        connectivityListeners += listener
    }

    /**
     * Verifies the network connectivity is available.
     */
    fun isConnected(): Boolean {
        // On API 29 and above this returns true if any network, not only the default one, has
        // internet capability. Below that, only the active network counts, and it must be fully
        // connected.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            //The recommended way to check above API 28
            connectivityManager.allNetworks.any {
                connectivityManager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            }
        } else {
            //Deprecated older API
            connectivityManager.activeNetworkInfo?.isConnected ?: false

        }

    }

    /**
     * Removes a [NetworkConnectivityListener] from the monitoring listeners list.
     *
     * @param listener [NetworkConnectivityListener] to be removed
     */
    fun removeNetworkConnectivityListener(listener: NetworkConnectivityListener) {
        // Removes only the first occurrence of a listener that was added more than once.
        connectivityListeners -= listener
    }

    /**
     * A [NetworkConnectivityListener] interface for network connectivity monitoring.
     */
    interface NetworkConnectivityListener {
        fun onConnected()
        fun onDisconnected()
    }
}
