/*
 * Generic holder for a result's data and fault, each nullable and null by default.
 */
package com.lorvirix.axon.managers.task

class FetchResponse<S, F>(
        val data: S? = null,
        val fault: F? = null
)
