/*
 * Extensions for LiveData observation bound to a LifecycleOwner that skips null values, for
 * ringer-mode checks through the system AudioManager, and for reading a string from the map stored
 * under the "object" key of a Bundle or an Intent's extras.
 */
package com.lorvirix.axon.flask.utils

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * The lambda runs only for non-null emissions, so callers receive a non-null T even though the
 * LiveData may hold null.
 */
inline fun <T> LifecycleOwner.observe(liveData: LiveData<out T?>, crossinline lambda: (data: T) -> Unit) {
    liveData.observe(this, Observer {
        if (it != null) {
            lambda(it)
        }
    })
}

fun Context.isRingerModeSilent(): Boolean {
    val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT
}

fun Context.isRingerOn(): Boolean {
    val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
}

fun Bundle.info(key: String): String? {
    @Suppress("UNCHECKED_CAST")
    return (get("object") as Map<String, String>?)?.get(key)
}

fun Intent.info(key: String): String? {
    return extras?.info(key)
}
