/*
 * Recomputes the submit-button state from the view model's current email and pin rather than the
 * emitted value, so one instance can observe both fields.
 */
package com.lorvirix.axon.flask.ui.verification

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

internal class SubmitStatusObserver constructor(
    private val data: MediatorLiveData<Boolean>,
    private val model: VerificationViewModel
) :
    Observer<String> {
    override fun onChanged(t: String?) {
        data.value = model.regexUtils.isEmailValid(model.emailValue.value!!)
                && model.regexUtils.isPinValid(model.pinValue.value!!, VerificationViewModel.PIN_LENGTH)
    }
}
