/*
 * Shows an incoming televisit call screen that can appear over the lock screen, lets the patient
 * accept or decline, and hands off to the ongoing-call screen once a call is accepted. The
 * activity starts without a layout, and view model events drive it from there: continue-loading
 * inflates the layout and starts the ringing animation, while stop-loading, call-ended and the
 * missed-call dialog finish it, and call-accepted launches OngoingCallActivity. Accepting, whether
 * from the button or from an intent extra, first needs camera and microphone permission, and
 * viewModel.callAccepted() runs only once both are granted. A button state that arrives before the
 * layout exists is held in areButtonsEnabled and applied when the layout is inflated.
 */
package com.lorvirix.axon.flask.ui.televisit.incomingcall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.showOnPhoneScreenLocked
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class IncomingCallActivity : StyledAppCompatActivity() {

    companion object {
        /**
         * Passing isCallAccept = true makes the activity start the permission-then-accept path as
         * soon as it reads the intent. SINGLE_TOP sends a repeat intent to onNewIntent when this
         * activity is already on top, and NEW_TASK allows starting it from a non-activity context.
         */
        fun createIntent(context: Context, isCallAccept: Boolean = false): Intent {
            return Intent(context, IncomingCallActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_START_CALL, isCallAccept)
            }
        }

        const val EXTRA_START_CALL = "start_call"
    }
    /**
     * Only ever set to false in this class; retrieveIntentData skips the accept path while it is
     * true.
     */
    var callAccepted = false
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1
    var areButtonsEnabled = true

    internal val viewModel: IncomingCallViewModel by viewModel()
    private val preferences: PatientAppPreferences by inject()


    /**
     * Lazy, so it is built on first use; onResume and onDestroy both read isShowing, which builds
     * it even when no error occurred.
     */
    private val errorOnCallDialog: MaterialDialog by lazy {
        buildErrorDialog { viewModel.onCallError() }
    }

    private val missingCallDialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this)
            .cancelable(false)
            .title(getLocalizedString(R.string.missed_call_event_title))
            .content(getLocalizedString(R.string.missed_call_event_content))
            .positiveText(getLocalizedString(R.string.okay_button_text))
            .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                destroyActivity()
            })
            .build()
    }

    internal fun buildErrorDialog(onPositiveButtonClick: () -> Unit): MaterialDialog {
        return MaterialDialog.Builder(this)
            .cancelable(false)
            .title(getLocalizedString(R.string.error_event_title))
            .content(getLocalizedString(R.string.error_event_content))
            .theme(Theme.LIGHT)
            .positiveText(getLocalizedString(R.string.error_event_positive))
            .onPositive { _, _ -> onPositiveButtonClick() }
            .build()
    }

    /**
     * When both buttons exist, the state is applied directly and areButtonsEnabled is left
     * untouched.
     */
    private fun enableOrDisableButton(areEnabled: Boolean) {
        if (findViewById<Button>(R.id.acceptCall) != null && findViewById<Button>(R.id.declineCall) != null) {
            if (areEnabled) {
                findViewById<Button>(R.id.acceptCall).isEnabled = true
                findViewById<Button>(R.id.declineCall).isEnabled = true
            } else {
                findViewById<Button>(R.id.acceptCall).isEnabled = false
                findViewById<Button>(R.id.declineCall).isEnabled = false
            }
        } else {
            // Layout not inflated yet; remember the state for continueLoading()
            areButtonsEnabled = areEnabled
        }
    }


    /**
     * Resolves text in the patient's preferred locale from preferences rather than the device
     * locale.
     */
    internal fun getLocalizedString(stringId: Int): String =
        getLocalizedString(preferences.preferredLocale, stringId)

    /**
     * If a rationale is due for either permission, nothing is requested: a toast asks for consent
     * and callAccepted is reset. Otherwise, if both permissions are already granted, the call is
     * accepted at once; if not, both are requested together and the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun requestPermissionForCameraAndMicrophone() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            ) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.callAccepted()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE
                )
            }
        } else {
            Toast.makeText(
                this,
                getLocalizedString(R.string.consent_required_text),
                Toast.LENGTH_LONG
            )
                .show()
            callAccepted = false
        }
    }

    /**
     * getBoolean returns false when the extra is absent, so a plain launch never auto-accepts.
     */
    private fun retrieveIntentData() {
        intent?.extras?.apply {
            if (getBoolean(EXTRA_START_CALL) && !callAccepted) {
                requestPermissionForCameraAndMicrophone()
            }
        }
    }

    fun addObservers() {
        observe(viewModel.callErrorEvent) {
            errorOnCallDialog.show()
        }

        observe(viewModel.callAcceptedEvent) {
            startCallActivity()
        }

        observe(viewModel.callEndedEvent) {
            destroyActivity()
        }

        observe(viewModel.callStopLoadingEvent) {
            stopLoading()
        }

        observe(viewModel.callContinueLoadingEvent) {
            continueLoading()
        }

        // The event value means the call is starting, so it is inverted: true gives
        // enableOrDisableButton(false) and disables both buttons.
        observe(viewModel.callIsStartingEvent) { isDisabled ->

            enableOrDisableButton(!isDisabled)

        }
        observe(viewModel.callHasBeenMissedEvent) {
            showHasBeenMissedPopup()
        }
    }

    /**
     * enableOrDisableButton must come after setContentView so it finds the buttons and applies any
     * stored state. The cast assumes the layout gives the image an AnimationDrawable background;
     * any other background throws ClassCastException.
     */
    fun continueLoading(){
        setContentView(R.layout.activity_incoming_call)
        enableOrDisableButton(areButtonsEnabled)
        setupUiWidgets()
        val imageView = findViewById<ImageView>(R.id.incomingCallAnimation)
        val background = imageView.background as AnimationDrawable
        background.start()
    }

    fun destroyActivity(){
        finish()
    }


    /**
     * retrieveIntentData runs before the observers and viewModel.onCreate, so a permission request
     * can start before any layout is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOnPhoneScreenLocked()
        retrieveIntentData()
        addObservers()
        viewModel.onCreate()
    }

    /**
     * Dismisses the error dialog so its window does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (errorOnCallDialog.isShowing) {
            errorOnCallDialog.dismiss()
        }
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so retrieveIntentData and later getIntent calls read the new
        // extras, not the launch ones.
        intent = newIntent
        retrieveIntentData()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results for other request codes are ignored.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // An empty result means the request was cancelled; all() alone is true on it, so it
            // is checked apart and goes the denied path.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                viewModel.callAccepted()
            } else {
                Toast.makeText(
                    this,
                    getLocalizedString(R.string.consent_required_text),
                    Toast.LENGTH_LONG
                )
                    .show()
                callAccepted = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // While the error dialog is still unacknowledged, returning to the screen does not notify
        // the view model again.
        if (!errorOnCallDialog.isShowing) {
            viewModel.onResume()
        }
    }

    override fun onBackPressed() {
        // Back is ignored while a call is incoming
    }

    /**
     * Must run after setContentView; before that, findViewById returns null and these non-null
     * accesses throw.
     */
    fun setupUiWidgets(){
        findViewById<TextView>(R.id.incomingCall).text = getLocalizedString(R.string.fragment_incoming_call_text)
        findViewById<Button>(R.id.acceptCall).text = getLocalizedString(R.string.fragment_incoming_call_accept_button)
        findViewById<Button>(R.id.declineCall).text = getLocalizedString(R.string.fragment_incoming_call_decline_button)

        findViewById<Button>(R.id.acceptCall).setOnClickListener {
            requestPermissionForCameraAndMicrophone()
        }

        findViewById<Button>(R.id.declineCall).setOnClickListener {
            viewModel.callDeclined()
        }
    }

    fun showHasBeenMissedPopup(){
        missingCallDialog.show()
    }

    /**
     * Safe calls are used because acceptance can arrive before the layout is inflated.
     */
    fun startCallActivity(){

        findViewById<Button>(R.id.acceptCall)?.isEnabled = false
        findViewById<Button>(R.id.declineCall)?.isEnabled = false
        // Inside apply, this is the Application used to start the next screen, while finish()
        // resolves to this activity, so the incoming screen closes once the handoff starts.
        application?.apply {
            startActivity(OngoingCallActivity.createIntent(this))

            finish()
        }

    }

    /**
     * Behaves the same as destroyActivity: it simply finishes the activity.
     */
    fun stopLoading(){
        finish()
    }
}
