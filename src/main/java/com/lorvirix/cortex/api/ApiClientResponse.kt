/*
 * Pairs an optional result with an optional fault, both defaulting to null.
 */
package com.lorvirix.cortex.api

class ApiClientResponse<out S, out F>(
                                  val data: S? = null,
                                  val fault:F? = null)
