/*
 * Null-check helper that throws AssertionError with the given message on null and otherwise
 * returns true.
 */
package com.lorvirix.axon.utils

object AxonAssert {

    @JvmStatic
    fun existsOrThrow(reference: Any?, message: String = "You cannot pass null here."): Boolean {
        if (reference == null) {
            throw AssertionError(message)
        }
        return true
    }
}
