/*
 * MediatorLiveData version of the same one-shot event. Each setValue raises a pending flag, and a
 * wrapped observer passes the value on only when it clears that flag. An observer that subscribes
 * later sees no stale value.
 */
package com.lorvirix.axon.flask.environmentpicker.base

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleMediatorEvent<T> : MediatorLiveData<T>() {

    // Set on each new value and cleared on delivery, so a value is handled only once
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        hasActiveObservers()

        super.observe(owner, { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call() {
        // Sends a one-shot null through setValue.
        value = null
    }

}
