/*
 * Recomputes the resend-button state each time the observed email changes, by writing whether that
 * email is valid into the mediator.
 */
package com.lorvirix.axon.flask.ui.verification

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

internal class ResendStatusObserver constructor(
    private val data: MediatorLiveData<Boolean>,
    private val model: VerificationViewModel
) :
    Observer<String> {
    override fun onChanged(t: String?) {
        data.value = model.regexUtils.isEmailValid(t!!)
    }
}
