/*
 * Generic result holding optional data and an optional fault, both null by default.
 */
package com.lorvirix.cortex.model

class FetchResponse<out S : Any, out F : Any?>(val data: S? = null, val fault: F? = null)
