/*
 * Holds the email and pin the user enters and derives from them whether the submit and resend
 * buttons are enabled. resendPin and verifyInvitationPin validate the input again before calling
 * the user or study repository. Validation failures, successes and faults go to the view as
 * one-shot events, and faults are localized into the preferred locale first. A pending flag allows
 * only one pin verification at a time. It is cleared when the repository's LiveData reports a
 * result or a fault through the study mediator.
 */
package com.lorvirix.axon.flask.ui.verification

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.StudyResponse
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.RegexUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.cortex.model.Fault

class VerificationViewModel constructor(
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    internal val regexUtils: RegexUtils,
    private val preferences: PatientAppPreferences,
    private val localizationHelper: LocalizationHelper
) : ViewModel() {


    companion object {
        const val PIN_LENGTH = 6
    }

    /**
     * Set just before a verification request and cleared when its result or fault arrives, so
     * further submits are ignored while a request is outstanding.
     */
    var verificationPending = false

    /**
     * Posted when resendPin or verifyInvitationPin rejects the input before any repository call is
     * made.
     */
    val emailError = SingleLiveEvent<Unit>()
    val pinError = SingleLiveEvent<Unit>()

    val pinVerificationFault = SingleLiveEvent<Fault>()
    val pinVerificationSuccess = SingleLiveEvent<Boolean>()

    val resendPinFault = SingleLiveEvent<Fault>()
    val resendPinSuccess = SingleLiveEvent<Unit>()

    /**
     * Receives each verification result LiveData as a source; source observers run only while this
     * mediator has an active observer, so the view must observe it for results to be handled.
     */
    val study = MediatorLiveData<Boolean>()

    /**
     * Both start as empty strings so the non-null reads in the observers and actions hold before
     * any input.
     */
    internal val emailValue = MutableLiveData<String>().apply { value = "" }
    internal val pinValue = MutableLiveData<String>().apply { value = "" }

    /**
     * Starts false; one shared observer re-evaluates both fields when either changes, so a valid
     * email with a pin failing isPinValid for length 6 keeps it false.
     */
    val submitButtonEnableStatus: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        value = false
        val statusObserver = SubmitStatusObserver(this, this@VerificationViewModel)
        addSource(emailValue, statusObserver)
        addSource(pinValue, statusObserver)
    }

    val resendPinEnableStatus: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        value = false
        addSource(emailValue, ResendStatusObserver(this, this@VerificationViewModel))
    }

    /**
     * postValue hands the localized fault to the main thread, so this works from repository
     * callbacks on any thread.
     */
    private fun postFaultTo(faultEvent: SingleLiveEvent<Fault>, fault: Fault) {
        faultEvent.postValue(localizationHelper.localizeFault(fault, preferences.preferredLocale))
    }

    @VisibleForTesting
    fun onPinVerificationFault(fault: Fault) {
        postFaultTo(pinVerificationFault, fault)
    }

    @VisibleForTesting
    fun onPinVerificationSuccess(response: Boolean) {
        // Account flags are recorded only when the public user has an account, but the response is
        // posted either way, even when it is false.
        if (userRepository.publicUser?.account != null) {
            userRepository.wasUserEmailVerified(true)
            userRepository.hasBeenLoggedIn(true)
            userRepository.hasBeenIntroduced(true)
        }

        pinVerificationSuccess.postValue(response)
    }

    @VisibleForTesting
    fun onResendPinFault(fault: Fault) {
        postFaultTo(resendPinFault, fault)
    }

    @VisibleForTesting
    fun onResendPinSuccess() {
        resendPinSuccess.postValue(Unit)
    }

    fun resendPin() {
        // The email is checked again here, so an invalid address is reported through emailError
        // and never reaches the repository.
        val email = emailValue.value!!

        if (!regexUtils.isEmailValid(email)) {
            emailError.postValue(Unit)
            return
        }

        userRepository.resendVerificationPin(email, object : SuccessOrFaultCallback {
            override fun onFault(fault: Fault) {
                onResendPinFault(fault)
            }

            override fun onSuccess() {
                onResendPinSuccess()
            }
        })
    }

    fun setEmailValue(emailText: String) {
        // MutableLiveData notifies observers even when the value is equal, so this comparison
        // keeps unchanged text from re-running the button-state observers.
        if (emailValue.value != emailText) {
            emailValue.value = emailText
        }
    }

    fun setPinValue(pinText: String) {
        if (pinValue.value != pinText) {
            pinValue.value = pinText
        }
    }

    fun verifyInvitationPin() {
        val email = emailValue.value!!
        val pin = pinValue.value!!

        // Checks run in the order email, pin, pending flag; only the first failure is reported,
        // and invalid input never sets the pending flag.
        if (!regexUtils.isEmailValid(email)) {
            emailError.postValue(Unit)
            return
        }

        if (!regexUtils.isPinValid(pin, PIN_LENGTH)) {
            pinError.postValue(Unit)
            return
        }

        if (verificationPending) return
        verificationPending = true

        // Observe the study repository for the verification success or fault
        val verifyResult = studyRepository.verifyInvitationPin(email, pin)

        // A response with both a value and a fault runs both handlers; one carrying neither leaves
        // verificationPending set.
        study.addSource(verifyResult, object : Observer<StudyResponse<Boolean>> {
            override fun onChanged(response: StudyResponse<Boolean>?) {
                response?.response?.let {
                    onPinVerificationSuccess(it)
                    verificationPending = false
                }

                response?.fault?.let {
                    onPinVerificationFault(it)
                    verificationPending = false
                }
            }
        })
    }
}
