/*
 * LiveData that hands each set value out once. setValue raises a pending flag, and the wrapped
 * observer passes the value on only if it can clear that flag. Of several observers, only the
 * first to run gets the value.
 */
package com.lorvirix.axon.flask.environmentpicker.base

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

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
        // The assignment goes through setValue, so observers get a one-shot null.
        value = null
    }
}
