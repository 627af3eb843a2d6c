/*
 * Boolean callback singleton whose call ignores the value and does nothing.
 */
package com.lorvirix.axon.managers.response

import com.lorvirix.cortex.callbacks.BooleanCallback

private object SignUpCallback : BooleanCallback {
    override fun call(value: Boolean) {}
}
