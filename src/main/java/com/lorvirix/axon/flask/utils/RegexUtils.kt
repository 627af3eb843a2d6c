/*
 * Validates an email address with Android's email pattern, and a PIN of exactly length digits.
 */
package com.lorvirix.axon.flask.utils

import android.util.Patterns

class RegexUtils {
    fun isEmailValid(email: String): Boolean =
        Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isPinValid(pin: String, length: Int): Boolean =
        "^\\d{$length}$".toRegex().matches(pin)
}
