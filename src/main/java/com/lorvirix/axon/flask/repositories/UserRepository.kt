/*
 * Runs the app's account flows on top of the MDAxon client and the patient preferences: login,
 * password reset, token verification, thumbnail upload, logout and wiping local session data. Each
 * network call answers through a callback that posts into a new LiveData made for that call, so
 * every caller watches its own one-shot result. A successful login first writes the account fields
 * into preferences and then downloads the profile thumbnail on an IO coroutine owned by this
 * repository. Auth-state broadcasts from NotificationCenter become status events, and a logout
 * event fires only when the state leaves LOGGED_IN.
 */
package com.lorvirix.axon.flask.repositories

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.MDAxonInternal
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.environmentpicker.base.SingleMediatorEvent
import com.lorvirix.axon.flask.exceptions.FileStorageException
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.CryptUtils
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.info
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.CoroutineContext

class UserRepository(
    private val context: Application,
    private val axon: MDAxon,
    private val studyRepository: StudyRepository,
    private val preferences: PatientAppPreferences,
    private val axonPrefs: AxonPrefs
) : CoroutineScope {

    /**
     * Built again on each access from the IO dispatcher plus the shared job, so every launch in
     * this class runs off the main thread under that one job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private val job: CompletableJob = Job()

    fun cancel() {
        // cancelChildren stops running work but leaves the job itself active, so launches made
        // after cancel() still run.
        coroutineContext.cancelChildren()
    }

    fun setInvitationToken(token: String?) = axon.setInvitationToken(token)

    fun login(email: String, password: String, verificationToken: String?): LiveData<LoginResponse> {
        val loginStatus = MutableLiveData<LoginResponse>()
        // onFault posts a fault response; onObject with a null account posts nothing, so observers
        // then see no value at all.
        axon.logIn(email, password, verificationToken, object : ObjectOrFaultCallback<Account> {
            override fun onFault(fault: Fault) {
                loginStatus.postValue(LoginResponse(fault))
            }

            override fun onObject(user: Account?) {
                try {
                    // Set before the null check on the account, and a NullPointerException here is
                    // only logged so the login result is still delivered.
                    preferences.imagePath = context.filesDir.path + "//lorvirix/profile/"
                } catch (e: NullPointerException) {
                    MDLog.e(TAG, e.message)
                }
                if (user != null) {
                    // Preferences are written before the response is posted, so observers that
                    // read preferences on success already see the new account; the thumbnail fetch
                    // then reads currentUser from the client.
                    saveAccountData(user)
                    loginStatus.postValue(LoginResponse(user))
                    fetchUserThumbnail()
                }
            }
        })
        return loginStatus
    }

    fun forgotPassword(email: String): LiveData<ForgotPasswordResponse> {
        val status = MutableLiveData<ForgotPasswordResponse>()
        if (email.isEmpty()) {
            // Thrown synchronously before any request, so callers must catch it; a blank string
            // such as " " is not empty and passes.
            throw IllegalArgumentException("Email cannot be empty")
        }

        axon.cortex.requestPasswordReset(email, FaultCallback { fault ->
            if (fault == null) {
                status.postValue(ForgotPasswordResponse(true))
            } else {
                status.postValue(ForgotPasswordResponse(fault))
            }
        })
        return status
    }

    fun reset() {
        // Clears preferences and then the study repository's state; clearUserData also ends here.
        preferences.clearAll()
        studyRepository.reset()
    }

    fun wasUserEmailVerified(wasVerified: Boolean) {
        preferences.emailVerified = wasVerified
    }

    fun resendVerificationPin(email: String, callback: SuccessOrFaultCallback) {
        axon.resendVerificationPin(email, callback)
    }

    fun verifyToken(token: String?): LiveData<StudyResponse<Boolean>> {
        val status = MutableLiveData<StudyResponse<Boolean>>()
        // A null token is only logged, and the returned LiveData never receives a value.
        if (token != null) {
            axon.verifyToken(
                token,
                object : SuccessOrFaultCallback {
                    override fun onSuccess() {
                        // The verified flag is stored before posting, so an observer reacting to
                        // true can already read wasUserEmailVerified() as true.
                        wasUserEmailVerified(true)

                        status.postValue(StudyResponse(true))
                    }

                    override fun onFault(fault: Fault) {
                        status.postValue(StudyResponse(fault))
                    }
                })
        } else {
            MDLog.e(TAG, "Invitation token cannot be null")
        }

        return status
    }

    fun uploadNewThumbnail(image: File): LiveData<SuccessFaultResponse> {
        val saveImageStatus = MutableLiveData<SuccessFaultResponse>()
        // THUMBNAIL_MAX is passed as both bounds, so one resized bitmap is used for the local copy
        // and the upload.
        val bitmap = AppUtils.resizeBitmap(
            image,
            THUMBNAIL_MAX, THUMBNAIL_MAX
        )

        try {
            // A failed local save is only printed; the upload below still goes ahead.
            AppUtils.saveThumbnailToDevice(context, bitmap)
        } catch (fse: FileStorageException) {
            fse.printStackTrace()
        }

        // success is true exactly when fault is null, so a response carries either success or a
        // fault.
        val callback = ObjectFaultCallback<Account> { user, fault ->
            saveImageStatus.postValue(
                SuccessFaultResponse(
                    success = fault == null,
                    fault = fault
                )
            )
        }

        // With no current user or no id, no update is sent and saveImageStatus never posts.
        currentUser?.let { user ->
            user.id?.let { id ->
                axon.cortex.updateAccount(id, null, null, null, bitmap, null, callback)
            }
        }

        return saveImageStatus
    }

    val currentUser: Account?
        get() {
            // Read from the client on every access rather than cached, so it reflects logins and
            // logouts made elsewhere.
            return axon.cortex.currentUser
        }

    var publicUser: PublicUser?
        get() {
            // The cast throws ClassCastException if axon is not an MDAxonInternal.
            return (axon as MDAxonInternal).getPublicUser()
        }
        set(value) = axon.setPublicUser(value)

    val publicUserId: String?
        get() {
            return axonPrefs.getPublicUserId()
        }

    fun hasBeenIntroduced(hasBeenIntroduced: Boolean) {
        preferences.hasBeenIntroduced = hasBeenIntroduced
    }

    fun isUserLoggedIn(): Boolean {
        return currentUser != null
    }

    val accountLogoutEvents: LiveData<Unit>
        get() = SingleMediatorEvent<Unit>().apply {
            addSource(accountAuthStatusEvents, object : Observer<UserAccountStatusEvent> {
                override fun onChanged(e: UserAccountStatusEvent?) {
                    // Fires only on a change away from LOGGED_IN: LOGGED_IN to PUBLIC_USER fires,
                    // PUBLIC_USER to UNAUTHENTICATED does not, and a null event does not.
                    if (e?.newValue != UserAccountStatus.LOGGED_IN && e?.oldValue == UserAccountStatus.LOGGED_IN) {
                        setValue(Unit)
                    }
                }
            })
        }

    /**
     * Lazy, so the receiver is registered once, on the first access, with this repository as the
     * owner key.
     */
    private val accountAuthStatusEvents: LiveData<UserAccountStatusEvent> by lazy {
        MutableLiveData<UserAccountStatusEvent>().apply {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        "kAuthEntityChangedNotification" -> {
                            // The "new" and "old" extras must both be present; each string goes
                            // through UserAccountStatus.from.
                            val userInfo = intent.info("new")!!
                            val oldValueString = intent.info("old")!!
                            setValue(
                                UserAccountStatusEvent(
                                    UserAccountStatus.from(userInfo),
                                    UserAccountStatus.from(oldValueString)
                                )
                            )
                        }
                    }
                }
            }
            NotificationCenter.defaultCenter().registerObserver(
                this@UserRepository,
                "kAuthEntityChangedNotification",
                receiver
            )
        }
    }

    data class UserAccountStatusEvent(val newValue: UserAccountStatus, val oldValue: UserAccountStatus)

    private fun fetchUserThumbnail() {
        /**
         * Returns early when there is no user, no image, or no "content" facet.
         */
        val imageRef = currentUser?.image?.getFacet("content") ?: return
        launch {
            val entityStatus = axon.cortex.downloadImage(imageRef)

            // With no downloaded data the local thumbnail is deleted, so the previous account's
            // picture is not kept.
            if (entityStatus.data != null) {
                try {
                    AppUtils.saveThumbnailToDevice(context, entityStatus.data)
                } catch (fse: FileStorageException) {
                    MDLog.e(TAG, "Unexpected exception while saving user thumbnail", fse)
                }
            } else {
                try {
                    AppUtils.deleteThumbnailFromDevice(context)
                } catch (fse: FileStorageException) {
                    MDLog.e(TAG, "Unexpected exception while deleting user thumbnail", fse)
                }
            }
        }
    }

    fun saveAccountData(user: Account) {
        // Sets three login flags together; hasBeenLoggedIn stays set until preferences are
        // cleared.
        preferences.isAuthorized = true
        preferences.wasLoggedIn = true
        preferences.hasBeenLoggedIn = true
        preferences.userId = user.id.stringRepresentation()
        // A different email, for example another account logging in on the same device, resets the
        // notification warning flag.
        if (!preferences.email.equals(user.email)) {
            preferences.notificationWarningIsChecked = false
        }
        preferences.email = user.email
        preferences.dob = AppUtils.reformatDateForClient(context, user.dob)
        // Gender and mobile are written only when non-null, so earlier stored values remain
        // otherwise.
        user.gender?.let { preferences.gender=it.toString() }
        user.mobile?.let { preferences.phoneNumber=it }
    }

    fun saveEncryptedPassword(password: String, isFingerprintSwitchChecked: Boolean) {
        // Nothing is stored on devices without a fingerprint sensor.
        if (CryptUtils.isFingerprintSensorAvailable(context)) {
            // Fingerprint use is switched on only when no password was stored before and the
            // switch is checked; this method never switches it off.
            if (preferences.userPassword == null || preferences.userPassword?.isEmpty()!!) {
                if (isFingerprintSwitchChecked)
                    preferences.isUsingFingerprint = true
            }
            // The password is encrypted and stored again on every call when the sensor exists.
            preferences.userPassword = CryptUtils.encryptString(password)
        }
    }

    fun wasUserEmailVerified(): Boolean {
        return preferences.emailVerified
    }

    // Removes any user-session related data
    fun clearUserData() {
        // Clears the invitation token before preferences, so a later login does not reuse it.
        axon.setInvitationToken(null)
        preferences.clearAll()
        // Each deletion has its own try, so one failure does not skip the deletions after it.
        try {
            AppUtils.deleteConsentPDF(context)
        } catch (fse: FileStorageException) {
            fse.printStackTrace()
        }

        try {
            AppUtils.deleteConfigurationFile(context, "studyLogo.png")
        } catch (fse: FileStorageException) {
            fse.printStackTrace()
        }

        try {
            AppUtils.deleteConfigurationFile(context, "orgLogo.png")
        } catch (fse: FileStorageException) {
            fse.printStackTrace()
        }

        try {
            AppUtils.deleteThumbnailFromDevice(context)
        } catch (fse: FileStorageException) {
            fse.printStackTrace()
        }

        // reset() clears preferences again and also resets the study repository.
        reset()
    }

    fun logout(): LiveData<SuccessFaultResponse> {
        val logoutStatus = MutableLiveData<SuccessFaultResponse>()

        // Only signs out on the server side; local data stays until clearUserData is called.
        axon.cortex.logout(FaultCallback { fault ->
            logoutStatus.postValue(
                SuccessFaultResponse(
                    fault == null,
                    fault
                )
            )
        })

        return logoutStatus
    }

    fun hasJoinedStudy(hasJoinedStudy: Boolean) {
        preferences.hasJoinedStudy = hasJoinedStudy
    }

    fun hasBeenIntroduced(): Boolean = preferences.hasBeenIntroduced

    fun hasBeenLoggedIn(hasBeenLoggedIn: Boolean) {
        preferences.hasBeenLoggedIn = hasBeenLoggedIn
    }

    fun hasBeenLoggedIn(): Boolean = preferences.hasBeenLoggedIn

    fun hasJoinedStudy(): Boolean = preferences.hasJoinedStudy

    /**
     * The secondary constructors set exactly one of account and fault.
     */
    class LoginResponse(
        val account: Account?,
        val fault: Fault?
    ) {
        constructor(account: Account) : this(account, null)
        constructor(fault: Fault) : this(null, fault)
    }

    class ForgotPasswordResponse(
        val success: Boolean,
        val fault: Fault? = null
    ) {
        constructor(success: Boolean) : this(success, null)
        /**
         * A fault-only response always reports success as false.
         */
        constructor(fault: Fault) : this(false, fault)
    }

    class SuccessFaultResponse(
        val success: Boolean = false,
        val fault: Fault? = null
    )

    enum class UserAccountStatus {
        LOGGED_IN, PUBLIC_USER, UNAUTHENTICATED;

        companion object {
            /**
             * Maps the status strings sent with the auth change broadcast; any other string, such
             * as "guest", is logged and becomes UNAUTHENTICATED.
             */
            fun from(status: String): UserAccountStatus {
                return when (status) {
                    "publicUser" -> PUBLIC_USER
                    "account" -> LOGGED_IN
                    "noAuthEntity" -> UNAUTHENTICATED
                    else -> {
                        Log.w(TAG, "Invalid status: $status defaulting to UNAUTHENTICATED")
                        UNAUTHENTICATED
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "LoginViewModel"
        /**
         * Used as both the width and the height limit when resizing the thumbnail.
         */
        const val THUMBNAIL_MAX = 400
    }
}
