/*
 * Carries an optional result of type D and an optional Fault, each defaulting to null.
 */
package com.lorvirix.axon.model

import com.lorvirix.cortex.model.Fault

class AxonResponse<D>(val data: D? = null, val fault: Fault? = null)
