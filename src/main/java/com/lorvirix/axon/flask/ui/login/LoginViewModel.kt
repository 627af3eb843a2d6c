/*
 * Drives the login screen. It checks the entered credentials, calls UserRepository for login or
 * password reset, then fetches the study, and reports each outcome to the view through one-shot
 * SingleLiveEvent fields. Repository results are attached as sources of the study
 * MediatorLiveData, so their callbacks run only while study has an active observer. Fingerprint
 * unlock sits on top: onResume loads a CryptoObject off the main thread,
 * evaluateFingerprintScanner starts a FingerprintHelper, and its authenticationSucceeded callback
 * feeds the decrypted password back into login. Coroutines run on Main under job, which onCleared
 * cancels.
 */
package com.lorvirix.axon.flask.ui.login

import android.annotation.TargetApi
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Handler
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.helpers.FingerprintHelper
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.CryptUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.Account

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements FingerprintHelperListener so the FingerprintHelper it creates reports scan results
 * back here.
 */
class LoginViewModel(private val context: Application,
                     private val userRepository: UserRepository,
                     private val studyRepository: StudyRepository,
                     private val preferences: PatientAppPreferences,
                     private val localizationHelper: LocalizationHelper,
                     private val sessionInfo: SessionInfo) : AndroidViewModel(context), CoroutineScope, FingerprintHelper.FingerprintHelperListener {
    // region Members
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    /**
     * At most one helper is kept; each evaluation cancels the previous one before replacing it.
     */
    private var fingerprintHelper: FingerprintHelper? = null
    /**
     * Consecutive logo taps, reset to 0 once 1000 ms pass without another tap.
     */
    private var logoTaps: Int = 0
    /**
     * Snapshot taken at the start of each login so restorePublicUser can put it back after a
     * userNotEnrolled fault.
     */
    private var publicUser: PublicUser? = null
    val study = MediatorLiveData<Study>()
    val progressText = SingleLiveEvent<String>()
    val fault = SingleLiveEvent<Fault>()
    /**
     * Unlike the SingleLiveEvent fields, a plain MutableLiveData keeps the last fault and delivers
     * it again to new observers.
     */
    val studyDownloadFault = MutableLiveData<Fault>()
    val decryptedPassword = SingleLiveEvent<String>()
    val authenticationFailed = SingleLiveEvent<String>()
    val userNameError = SingleLiveEvent<Unit>()
    val passwordError = SingleLiveEvent<Unit>()
    val verificationToken = SingleLiveEvent<Unit>()
    val showFingerPrintOption = SingleLiveEvent<Boolean>()
    val showFingerPrintDialog = SingleLiveEvent<Unit>()
    val resetPasswordSuccess = SingleLiveEvent<Unit>()
    val launchMain = SingleLiveEvent<Unit>()
    val loginSuccess = SingleLiveEvent<Unit>()
    val populateEmail = SingleLiveEvent<String>()
    val cancelLogin = SingleLiveEvent<Unit>()
    val showChangeUser = SingleLiveEvent<Unit>()
    val updateStatusBar = SingleLiveEvent<Int>()

    /**
     * Throws IllegalStateException with this message when the repository has no configuration.
     */
    val studyConfiguration: StudyConfiguration
        get() = checkNotNull(studyRepository.getStudyConfiguration()) {
            "studyConfiguration cannot be null."
        }

    private val job = Job()
    /**
     * The delayed tap reset is posted through this handler, so onDestroy must clear it.
     */
    private var logoTimer = Handler()
    // endregion

    // region Public Methods
    fun changeUser() = userRepository.clearUserData()

    fun cancelFingerPrintHelper() {
        fingerprintHelper?.cancel()
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun evaluateFingerprintScanner(): Boolean {
        return if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CryptUtils.isFingerprintSensorAvailable(context)) {
            // Auto-prompting needs all four: a loaded crypto object, fingerprint opted in, a
            // previous login and a stored email.
            val shouldUseFingerprintIfAvailable = cryptoObject != null && preferences.isUsingFingerprint && preferences.wasLoggedIn && !preferences.email.isNullOrEmpty()
            if (shouldUseFingerprintIfAvailable) {
                val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                // Cancelling first ensures only one authentication session can call back into this
                // listener.
                fingerprintHelper?.cancel()
                fingerprintHelper = FingerprintHelper(context, preferences, this)
                fingerprintHelper?.startAuth(fingerprintManager, cryptoObject)
                showFingerPrintDialog.postValue(Unit)
            }
            // The option is shown whenever the sensor is available, even if no prompt was started;
            // the return value says whether a prompt started.
            showFingerPrintOption.postValue(true)
            shouldUseFingerprintIfAvailable
        } else {
            showFingerPrintOption.postValue(false)
            false
        }
    }

    fun forgotPassword(email: String) {
        // Only emptiness is checked here; login also validates the email format.
        if (email.isEmpty()) {
            userNameError.postValue(Unit)
            return
        }
        study.addSource(userRepository.forgotPassword(email)) { resp ->
            resp?.let {
                if (it.success) {
                    resetPasswordSuccess.postValue(Unit)
                } else {
                    val localizedFault = localizationHelper.localizeFault(it.fault, preferences.preferredLocale)
                    fault.postValue(localizedFault)
                }
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored.
        if (requestCode == 23) {
            // 1 = retry, 3 = cancel (also used when no result data is present)
            when (val error = data?.getIntExtra("extra_error_key", 3)
                    ?: 3) {
                1 -> {
                    MDLog.d(TAG, "EXTRA_ERROR_RETRY_ACTION")
                    // Retry repeats only the study fetch, not the login itself.
                    fetchStudyInformation()
                }
                3 -> {
                    MDLog.d(TAG, "EXTRA_ERROR_CANCEL_ACTION")
                    // Repository state is reset before the view is told to cancel.
                    userRepository.reset()
                    cancelLogin.postValue(Unit)
                }
                else -> Log.e(TAG, "Error unexpected action: $error")
            }
        }
    }

    fun isUserLoggedIn() = userRepository.isUserLoggedIn()

    fun login(
            email: String,
            password: String,
            verificationToken: String?
    ) {
        publicUser = userRepository.publicUser

        // A blank token is turned into null so the repository sees no token at all.
        val verToken = if (verificationToken.isNullOrBlank()) null else verificationToken
        when {
            // Email is checked first, so when both fields are bad only userNameError is posted.
            email.isEmpty() || !AppUtils.validateEmail(email) -> userNameError.postValue(Unit)
            password.isEmpty() -> {
                // An empty password is not an error while a fingerprint prompt can take over, for
                // example for a returning user who opted in.
                if (!evaluateFingerprintScanner()) {
                    passwordError.postValue(Unit)
                }
            }

            else -> {
                // Stops any pending scan so a fingerprint match cannot start a second login.
                cancelFingerPrintHelper()
                progressText.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.login_loading_message))
                // An account takes precedence over a fault; if the response carries neither,
                // nothing is posted.
                study.addSource(userRepository.login(email, password, verToken)) { response ->
                    response?.account?.let {
                        onLoginSuccess(it)
                    } ?: response?.fault?.let {
                        onLoginFault(it)
                    }
                }
            }
        }
    }

    /**
     * Each tap restarts the 1000 ms window. Five taps with less than a second between them post
     * showChangeUser on the fifth; a sixth tap does not post again because the check is for
     * equality.
     */
    fun logoClicked() {
        logoTimer.removeCallbacksAndMessages(null)
        logoTaps++
        if (logoTaps == NUMBER_OF_TAPS_TO_SHOW_CHANGE_USER) {
            showChangeUser.postValue(Unit)
        }
        logoTimer.postDelayed({
            logoTaps = 0
        }, DELAY_BETWEEN_TAPS_TO_SHOW_CHANGE_USER_IN_MS)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling job stops a loadCryptoObject coroutine still running; the logo timer is
        // cleared in onDestroy instead.
        job.cancel()
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun onCreate() {
        // Sets the status bar color, prefills a known email, and skips straight to main when a
        // session already exists.
        updateStatusBar.postValue(studyConfiguration.colorPrimaryDark)
        if (userRepository.publicUser?.email != null) {
            populateEmail.postValue(userRepository.publicUser?.email)
        }
        if (userRepository.isUserLoggedIn()) {
            launchMain.postValue(Unit)
        }
    }

    fun onDestroy() {
        logoTimer.removeCallbacksAndMessages(null)
    }

    fun onLoginFault(fault: Fault) {
        val localizedFault = localizationHelper.localizeFault(fault, preferences.preferredLocale)
        // The localized fault is always posted, then specific codes get extra handling.
        this.fault.postValue(localizedFault)
        when (fault.code) {
            "kNewLocation",
            "kUnverifiedLocation" -> verificationToken.postValue(Unit)
            else -> {
                // A user who is not enrolled gets the public user captured at the start of login
                // back.
                if (fault.errCode == "axon.invalidArgument.userNotEnrolled") {
                    restorePublicUser()
                }
            }
        }
    }

    override fun authenticationFailed(error: String) {
        authenticationFailed.postValue(error)
    }

    /**
     * Retries login with the stored email and no verification token; with no stored email, only
     * the password is posted.
     */
    override fun authenticationSucceeded(password: String) {
        decryptedPassword.postValue(password)
        preferences.email?.let { login(it, password, null) }
    }

    fun onLoginSuccess(account: Account) {
        // Resets the main screen to the tasks tab before loading the study.
        preferences.currentMainTabId = R.id.menu_tasks
        loginSuccess.postValue(Unit)
        fetchStudyInformation()
    }

    fun onPause() {
        cancelFingerPrintHelper()
    }

    fun onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only evaluates when a crypto object survives from an earlier load. loadCryptoObject
            // then evaluates again after reloading, and that second evaluation cancels and
            // replaces the first helper.
            if (isCryptoObjectSet()) {
                evaluateFingerprintScanner()
            }
        }
        loadCryptoObject()
    }

    // endregion
    // region Private methods
    private fun fetchStudyInformation() {
        // A study and a fault may both be posted if the response carries both.
        study.addSource(studyRepository.fetchStudy()) { studyResponse ->
            studyResponse?.study?.let {
                this.study.postValue(it)
            }
            studyResponse?.fault?.let { studyDownloadFault.postValue(it) }
        }
        // The loading text is posted right after the fetch starts, replacing the login message.
        progressText.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.main_loading_data))
    }

    private fun isCryptoObjectSet(): Boolean {
        return cryptoObject != null
    }

    private fun loadCryptoObject() {
        launch {
            // Builds the crypto object on the IO dispatcher, then evaluates back on Main with the
            // new value.
            withContext(Dispatchers.IO) {
                cryptoObject = CryptUtils.getCryptoObject()
            }
            evaluateFingerprintScanner()
        }
    }

    private fun restorePublicUser() {
        // Clears the session's user, invitation token and bundle version before reinstating the
        // saved public user.
        sessionInfo.currentUser = null
        sessionInfo.invitationToken = null
        sessionInfo.bundleVersion = null
        userRepository.publicUser = publicUser
    }

    fun saveEncryptedPassword(password: String, fingerprintSwitchChecked: Boolean) {
        userRepository.saveEncryptedPassword(password, fingerprintSwitchChecked)
    }
    // endregion

    private companion object {
        const val TAG = "LoginViewModel"
        /**
         * Number of quick logo taps that reveal the change-user action.
         */
        const val NUMBER_OF_TAPS_TO_SHOW_CHANGE_USER = 5
        /**
         * Longest gap between taps before the count resets.
         */
        const val DELAY_BETWEEN_TAPS_TO_SHOW_CHANGE_USER_IN_MS = 1000L
    }

}
