/*
 * Callback interface for an outcome, where onSuccess takes no value and onFault receives a Fault.
 */
package com.lorvirix.cortex.callbacks

import com.lorvirix.cortex.model.Fault

interface SuccessOrFaultCallback {
  fun onSuccess()
  fun onFault(fault: Fault)
}
