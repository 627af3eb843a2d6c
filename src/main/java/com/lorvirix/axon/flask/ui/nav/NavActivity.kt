/*
 * Hosts the app's navigation graph under a toolbar and turns intents, broadcasts and view-model
 * events into navigation and progress-dialog changes. Invite tokens from a deep link go to
 * InitialConfigurationViewModel, in onCreate or onNewIntent. The opening tab from intent extras is
 * stored on NavViewModel. Both view models post events that this activity observes, sharing one
 * fullscreen progress dialog. The in-app notification receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.lorvirix.axon.flask.ui.nav

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskFullscreenProgressDialog
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.utils.observe
import com.prolificinteractive.parallaxpager.ParallaxContextWrapper

import org.koin.android.viewmodel.ext.android.viewModel

class NavActivity : StyledAppCompatActivity() {
    private val initialConfigurationViewModel: InitialConfigurationViewModel by viewModel()
    private val navViewModel: NavViewModel by viewModel()
    /**
     * Built on first access; onPause calls hideProgress, which reads isShowing, so the dialog
     * exists by the first pause at the latest.
     */
    private val fullscreenProgress by lazy { FlaskFullscreenProgressDialog(this) }

    companion object {
        /**
         * The int stored under this extra key picks the target in onNewIntent: LOGIN or MAIN, and
         * any other value is ignored.
         */
        const val NAVIGATE_TO_FRAGMENT = "nav"
        const val LOGIN = 1001
        const val MAIN = 1002
    }

    // Register for broadcasts for notifications displayed inside the app
    val notificationReceiver = object : BroadcastReceiver() {
        // A dialog appears only when both extras are present and non-blank, so a broadcast missing
        // either is silently dropped. A DialogException from building or showing is logged rather
        // than rethrown.
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val title = intent.getStringExtra("foreground_notification_title")
                val message = intent.getStringExtra("foreground_notification_message")
                if (!title.isNullOrBlank() && !message.isNullOrBlank()) {
                    MaterialDialog.Builder(this@NavActivity).title(title)
                        .content(message)
                        .theme(Theme.LIGHT)
                        .positiveText(R.string.okay_button_text)
                        .build()
                        .show()
                }
            } catch (e: MaterialDialog.DialogException) {
                Log.e("MainActivity", "MaterialDialog: ${e.message}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the early-finish check below, so onDestroy's unregister always has a
        // matching registration.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                notificationReceiver,
                IntentFilter("foreground_notification")
            )

        // A launcher MAIN intent landing on a non-root instance means the task already exists;
        // finishing here avoids stacking a second copy of the flow on top of it.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action.equals(
                Intent.ACTION_MAIN,
                ignoreCase = false
            )
        ) {
            finish()
            return
        }

        setContentView(R.layout.activity_initial_configuration)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Invite token from the deep link's c_invite_token query parameter; with no URI or no
        // parameter the view model is left untouched.
        val uri = intent?.data
        val token = uri?.getQueryParameter("c_invite_token")
        if (token != null) {
            initialConfigurationViewModel.setInviteToken(token)
        }

        this.findNavController(R.id.nav_host_fragment).apply {
            // The toolbar title and up arrow follow the controller's current destination.
            NavigationUI.setupActionBarWithNavController(this@NavActivity, this)
        }

        // Events from both view models drive the same dialog, so whichever arrives last sets its
        // text or dismisses it.
        observe(navViewModel.showProgress) { showProgress(it) }
        observe(navViewModel.hideProgress) { hideProgress() }
        observe(navViewModel.navigateToLogin) { navigateToLogin() }
        observe(navViewModel.relaunchInitialConfiguration) { relaunchInitialConfiguration() }

        observe(initialConfigurationViewModel.showProgress) { showProgress(it) }
        observe(initialConfigurationViewModel.hideProgress) { hideProgress() }

        // Bundle.getInt defaults to 0, so the value is null only when there are no extras at all;
        // extras without this key give 0.
        navViewModel.mainFragmentOpeningTab = intent?.extras?.getInt("main_activity_opening_tab")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister errors are logged so teardown continues.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
            Log.e("NavActivity", "Failed to unregister receiver: ${e.message}")
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // An invite link opened while the activity is running hands the new token to the configuration flow
        val uri = intent?.data
        val token = uri?.getQueryParameter("c_invite_token")

        if (token != null) {
            // Pops the current destination before handing over the token, and returns early so
            // this intent's tab and navigation extras are ignored.
            findNavController(R.id.nav_host_fragment).popBackStack()
            initialConfigurationViewModel.invitationTokenReceivedFromNewIntent(token)

            return
        }

        navViewModel.mainFragmentOpeningTab = intent?.extras?.getInt("main_activity_opening_tab")

        // Extras lacking the key give 0, which matches neither constant, so no navigation happens.
        when (intent?.extras?.getInt(NAVIGATE_TO_FRAGMENT)) {
            LOGIN -> navigateToLogin()
            MAIN -> navigateToMainFragment()
        }
    }

    /**
     * Inclusive popUpTo on the initial-configuration graph clears it from the back stack, so Back
     * from login does not return into configuration.
     */
    private fun navigateToLogin() {
        this.findNavController(R.id.nav_host_fragment).apply {
            navigate(
                R.id.loginFragment, null,
                NavOptions.Builder()
                    .setPopUpTo(R.id.nav_graph_initial_configuration, true)
                    .build()
            )
        }
    }

    private fun navigateToMainFragment() {
        this.findNavController(R.id.nav_host_fragment).apply {
            val currentDestination = this.currentDestination?.id
            // Already on mainFragment means nothing is done, avoiding a duplicate copy on the
            // stack.
            if (currentDestination != R.id.mainFragment) {
                // True only when mainFragment is already on the back stack; everything above it is
                // popped and it becomes current. If it is absent, a fresh instance is pushed.
                if (!this.popBackStack(R.id.mainFragment, false)) {
                    this.navigate(R.id.mainFragment)
                }
            }
        }
    }

    private fun relaunchInitialConfiguration() {
        // postValue applies the reset on a later main-thread pass, so the configuration fragment
        // reached below observes INITIAL_LOAD.
        initialConfigurationViewModel.configState.postValue(ConfigState.INITIAL_LOAD)
        this.findNavController(R.id.nav_host_fragment).apply {
            navigate(
                R.id.initialConfigurationFragment, null,
                NavOptions.Builder()
                    .setPopUpTo(R.id.nav_graph_initial_configuration, true)
                    .build()
            )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default up handling only when the nav back stack has nothing to pop.
        return this.findNavController(R.id.nav_host_fragment).popBackStack() || super.onSupportNavigateUp()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            ParallaxContextWrapper(
                newBase
            )
        )
    }

    fun showProgress(msg: String?) {
        if (!fullscreenProgress.isShowing) {
            // A null message shows as empty text; an already-visible dialog only has its text
            // replaced, so repeated events never stack dialogs.
            fullscreenProgress.createDetailOnly(msg ?: "", false)
        } else {
            fullscreenProgress.updateProgressDetail(msg ?: "")
        }
    }

    fun hideProgress() {
        if (fullscreenProgress.isShowing) {
            fullscreenProgress.dismiss()
        }
    }

    override fun onPause() {
        // Every pause dismisses the dialog; a later showProgress event recreates its content.
        hideProgress()
        super.onPause()
    }

    interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }
}
