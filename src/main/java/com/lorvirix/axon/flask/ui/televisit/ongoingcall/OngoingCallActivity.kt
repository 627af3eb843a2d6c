/*
 * Runs the screen for a video visit that is in progress, driven by events from
 * OnGoingCallViewModel. onCreate blocks screen capture, lets the window show over the lock screen,
 * passes the end-call flag from the intent to the view model, subscribes to its events and only
 * then calls viewModel.onCreate. No layout is set at creation: a continue-loading event inflates
 * the layout and wires the controls, while a stop-loading event closes the screen. A
 * permission-check event leads, once camera and microphone are both granted, to handing the self
 * and participant VideoViews to the view model. Navigation events open NavActivity on a chosen
 * tab.
 */
package com.lorvirix.axon.flask.ui.televisit.ongoingcall

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.disableScreenCapture
import com.lorvirix.axon.flask.ui.extensions.showOnPhoneScreenLocked
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.twilio.video.VideoView

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

class OngoingCallActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches so it handles only the combined
         * camera and microphone request.
         */
        const val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1
        /**
         * Extra key for the end-call flag; a missing or null value reads back as false through
         * Bundle.getBoolean.
         */
        const val END_CALL_FROM_NOTIFICATION = "main_activity_end_call"
        /**
         * Key whose value retrieveIntentData only logs; createIntent puts no extra under it.
         */
        const val TOGGLE_AUDIO_FROM_NOTIFICATION = "ongoing_activity_toggle_audio"
        /**
         * Key for the tab index passed to NavActivity by each launch helper.
         */
        const val MAIN_ACTIVITY_OPENING_TAB = "main_activity_opening_tab"

        /**
         * NEW_TASK allows starting from a non-activity context such as a notification, CLEAR_TOP
         * removes activities above an existing instance, and EXCLUDE_FROM_RECENTS keeps the task
         * out of the recents list. Only endCallFromNotification is stored;
         * toggleAudioFromNotification is only printed.
         */
        fun createIntent(
            context: Context,
            endCallFromNotification: Boolean? = false,
            toggleAudioFromNotification: Boolean? = false
        ): Intent {
            println("*** createIntent: endCallFromNotification: $endCallFromNotification")
            println("*** createIntent: toggleAudioFromNotification: $toggleAudioFromNotification")

            val intent = Intent(context, OngoingCallActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(END_CALL_FROM_NOTIFICATION, endCallFromNotification)
            return intent
        }
    }

    /**
     * Koin view model tied to this activity, so its state outlives configuration changes while the
     * activity is recreated.
     */
    private val viewModel: OnGoingCallViewModel by viewModel()
    /**
     * Source of preferredLocale, which every user-visible string on this screen is resolved
     * against.
     */
    private val preferences: PatientAppPreferences by inject()

    /**
     * Each handler looks views up by id when its event fires, so handlers that touch views rely on
     * the layout set in onCallContinueLoading.
     */
    private fun addObservers() {
        observe(viewModel.launchLoginEvent) { launchLogin(it) }
        observe(viewModel.launchMainActivityEvent) { launchMainActivty(it) }
        observe(viewModel.launchInitialConfigurationEvent) { launchInitialConfiguration(it) }
        observe(viewModel.callEndedEvent) { destroyActivity() }
        observe(viewModel.participantConnectEvent) { findViewById<VideoView>(R.id.participantVideoView).visibility = View.VISIBLE }
        // INVISIBLE rather than GONE keeps the participant view's space in the layout while nobody
        // is connected.
        observe(viewModel.participantDisconnectEvent) { findViewById<VideoView>(R.id.participantVideoView).visibility = View.INVISIBLE }
        observe(viewModel.callStopLoadingEvent) { onCallStopLoading() }
        observe(viewModel.callContinueLoadingEvent) { onCallContinueLoading() }
        observe(viewModel.checkPermissionsEvent) { onCheckPermissions() }
        // Same confirmation dialog as the end-call buttons; the call ends only on the positive
        // button.
        observe(viewModel.showEndCallWarningEvent) { showWarningDialog { viewModel.callEnded() } }

        observe(viewModel.participantConnectEvent) { findViewById<VideoView>(R.id.participantVideoView).visibility = View.VISIBLE }
        observe(viewModel.participantDisconnectEvent) { findViewById<VideoView>(R.id.participantVideoView).visibility = View.INVISIBLE }
        // true means the local mic is live: white icon, no background, mute overlay GONE. false
        // swaps in the black icon on the white_radius background and shows the overlay.
        observe(viewModel.toggleAudioEvent) {
            if (it) {
                findViewById<ImageView>(R.id.ongoingcallMuteImg).setImageResource(R.drawable.ic_mic_off_white_24dp)
                findViewById<ImageView>(R.id.ongoingcallMuteImg).setBackgroundResource(0)
                findViewById<ConstraintLayout>(R.id.ongoingcallMuteLayer).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.ongoingcallMuteImg).setImageResource(R.drawable.ic_mic_off_black87_24dp)
                findViewById<ImageView>(R.id.ongoingcallMuteImg).setBackgroundResource(R.drawable.white_radius)
                findViewById<ConstraintLayout>(R.id.ongoingcallMuteLayer).visibility = View.VISIBLE
            }
        }

        // Same pattern for local video: true hides the pause overlay with a plain white icon,
        // false shows it with the black icon on a white rounded background.
        observe(viewModel.videoEnableEvent) {
            if (it) {
                findViewById<ImageView>(R.id.ongoingcallPauseImg).setImageResource(R.drawable.ic_videocam_off_white_24dp)
                findViewById<ImageView>(R.id.ongoingcallPauseImg).setBackgroundResource(0)
                findViewById<ImageView>(R.id.ongoingcallPauseLayer).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.ongoingcallPauseImg).setImageResource(R.drawable.ic_videocam_off_black87_24dp)
                findViewById<ImageView>(R.id.ongoingcallPauseImg).setBackgroundResource(R.drawable.white_radius)
                findViewById<ImageView>(R.id.ongoingcallPauseLayer).visibility = View.VISIBLE
            }
        }

        // When the remote camera is off, the participant's name is shown instead; with no
        // currentCall the text is set to null and the view shows nothing.
        observe(viewModel.otherParticipantCameraEnableEvent) {
            if (it) {
                findViewById<TextView>(R.id.participantName).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.participantName).text = viewModel.currentCall?.participantName
                findViewById<TextView>(R.id.participantName).visibility = View.VISIBLE
            }
        }

    }

    private fun destroyActivity() {
        finish()
    }

    /**
     * Unlike the other launch helpers, puts no NAVIGATE_TO_FRAGMENT extra, so NavActivity receives
     * only the tab. This activity is not finished here.
     */
    private fun launchInitialConfiguration(openingTab: Int) {
        val intent = Intent(this, NavActivity::class.java)
        intent.putExtra(MAIN_ACTIVITY_OPENING_TAB, openingTab)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * launchLogin and launchMainActivty differ only in the fragment requested from NavActivity;
     * both pass the tab index and start a new task.
     */
    private fun launchLogin(openingTab: Int) {
        val intent = Intent(this, NavActivity::class.java)
        intent.putExtra(NavActivity.NAVIGATE_TO_FRAGMENT, NavActivity.LOGIN)
        intent.putExtra(MAIN_ACTIVITY_OPENING_TAB, openingTab)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun launchMainActivty(openingTab: Int) {
        val intent = Intent(this, NavActivity::class.java)
        intent.putExtra(NavActivity.NAVIGATE_TO_FRAGMENT, NavActivity.MAIN)
        intent.putExtra(MAIN_ACTIVITY_OPENING_TAB, openingTab)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * The first point where the layout exists; views are looked up only after this.
     */
    private fun onCallContinueLoading() {
        setContentView(R.layout.activity_ongoing_call)
        setupUiWidgets()
    }

    private fun onCallStopLoading() {
        finish()
    }

    private fun onCheckPermissions() {
        requestPermissionForCameraAndMicrophone()
    }

    /*
    * Check permissions for camera and microphone
    */
    private fun requestPermissionForCameraAndMicrophone() {
        // If the system says a rationale is due because the user refused before, only a toast is
        // shown: no new request is made and no video is attached.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
        ) {
            Toast.makeText(
                this,
                getLocalizedString(preferences.preferredLocale, R.string.consent_required_text),
                Toast.LENGTH_LONG
            ).show()
        } else {
            // Both granted: attach at once. Otherwise both permissions are asked in one dialog and
            // the answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                viewModel.attachVideo(findViewById<VideoView>(R.id.selfVideoView), findViewById<VideoView>(R.id.participantVideoView))
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Called from onCreate and onNewIntent; with no extras the view model is not told anything. A
     * missing end-call key yields false.
     */
    private fun retrieveIntentData() {
        intent.extras?.let { it ->

            println("***  it.getBoolean(END_CALL_FROM_NOTIFICATION): ${it.getBoolean(END_CALL_FROM_NOTIFICATION)}")
            println("***  it.getBoolean(TOGGLE_AUDIO_FROM_NOTIFICATION): ${it.getBoolean(TOGGLE_AUDIO_FROM_NOTIFICATION)}")

            viewModel.onIntentLoad(it.getBoolean(END_CALL_FROM_NOTIFICATION))
        }
    }

    /**
     * Sets localized labels, then gives each control's text and image the same view-model action,
     * so a tap on either does the same thing.
     */
    private fun setupUiWidgets() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let { it.title = getLocalizedString(preferences.preferredLocale, R.string.ongoingcall_title) }
        findViewById<TextView>(R.id.ongoingcallPauseTextView).text = getLocalizedString(preferences.preferredLocale, R.string.tab_item_pause_title)
        findViewById<TextView>(R.id.ongoingcallMuteTextView).text = getLocalizedString(preferences.preferredLocale, R.string.tab_item_mute_title)
        findViewById<TextView>(R.id.ongoingcallFlipTextView).text = getLocalizedString(preferences.preferredLocale, R.string.tab_item_flip_title)
        findViewById<TextView>(R.id.ongoingcallEndCallTextView).text = getLocalizedString(preferences.preferredLocale, R.string.tab_item_end_call_title)
        findViewById<Button>(R.id.ongoingcallShowActivitiesButton).text = getLocalizedString(preferences.preferredLocale, R.string.ongoingcall_view_activities)

        findViewById<TextView>(R.id.ongoingcallPauseTextView).setOnClickListener { viewModel.pauseOrResumeVideo() }
        findViewById<ImageView>(R.id.ongoingcallPauseImg).setOnClickListener { viewModel.pauseOrResumeVideo() }

        findViewById<TextView>(R.id.ongoingcallMuteTextView).setOnClickListener { viewModel.enableOrDisableLocalMic() }
        findViewById<ImageView>(R.id.ongoingcallMuteImg).setOnClickListener { viewModel.enableOrDisableLocalMic() }

        findViewById<TextView>(R.id.ongoingcallFlipTextView).setOnClickListener { viewModel.switchCamera() }
        findViewById<ImageView>(R.id.ongoingcallFlipImg).setOnClickListener { viewModel.switchCamera() }

        // Ending the call from the controls always goes through the confirmation dialog.
        findViewById<TextView>(R.id.ongoingcallEndCallTextView).setOnClickListener { showWarningDialog { viewModel.callEnded() } }
        findViewById<ImageView>(R.id.ongoingcallEndCallImg).setOnClickListener { showWarningDialog { viewModel.callEnded() } }

        // The activities button starts hidden; when tapped it asks for a redirect to the tasks
        // tab.
        findViewById<Button>(R.id.ongoingcallShowActivitiesButton).visibility = View.GONE
        findViewById<Button>(R.id.ongoingcallShowActivitiesButton).setOnClickListener { viewModel.redirectToActivity(R.string.tab_item_tasks_title) }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

    }

    /**
     * Title, body and both button labels are resolved in the preferred locale. Only the positive
     * button runs the callback; the negative button simply closes the dialog and the call
     * continues.
     */
    internal fun showWarningDialog(
        onPositiveButtonClick: () -> Unit
    ) {
        MaterialDialog.Builder(this)
            .title(getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_title))
            .content(getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_content))
            .theme(Theme.LIGHT)
            .positiveText(getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_end_visit))
            .negativeText(getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_continue_visit))
            .onPositive { _, _ -> onPositiveButtonClick() }
            .show()
    }

    /**
     * The default back handling runs first and finishes the screen, then the view model is
     * informed.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.onBackPressed()
    }

    /**
     * Observers are registered before viewModel.onCreate so that events it raises already have
     * handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableScreenCapture()
        showOnPhoneScreenLocked()
        retrieveIntentData()
        addObservers()
        viewModel.onCreate()
    }

    /**
     * setIntent replaces the stored intent, so retrieveIntentData reads the new extras. For
     * example, an end-call action from a notification reaching a running instance is passed on
     * with true.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        retrieveIntentData()
    }

    /**
     * Each menu item asks for a redirect, passing the string resource of the target tab's title;
     * unknown ids fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_tasks -> {
                viewModel.redirectToActivity(R.string.tab_item_tasks_title)
                true
            }
            R.id.menu_profile -> {
                viewModel.redirectToActivity(R.string.tab_item_profile_title)
                true
            }
            R.id.menu_resources -> {
                viewModel.redirectToActivity(R.string.tab_item_resources_title)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Results carrying any other request code are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // Camera and microphone must both be granted. Denial of either, or an empty (cancelled)
            // result, closes the screen.
            val cameraAndMicPermissionGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (cameraAndMicPermissionGranted) {
                viewModel.attachVideo(findViewById<VideoView>(R.id.selfVideoView), findViewById<VideoView>(R.id.participantVideoView))
            } else {
                destroyActivity()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
        // Forces the options menu to be rebuilt on every return to the foreground.
        invalidateOptionsMenu()
    }

    /**
     * Called when the user leaves the screen on purpose, for example with the home button; only
     * the view model is informed.
     */
    override fun onUserLeaveHint() {
        viewModel.onUserLeaveHint()
    }
}
